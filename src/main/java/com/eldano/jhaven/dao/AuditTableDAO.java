/*
 * DAO for audit rows, using only the inherited GenericDAO operations.
 */
package com.eldano.jhaven.dao;

import com.eldano.jhaven.dao.dt.AuditTable;

/**
 * Audit rows (AuditTable).
 */
public class AuditTableDAO extends GenericDAO<AuditTable> {

	public AuditTableDAO() {
		super(AuditTable.class);
	}
}
