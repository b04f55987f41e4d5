package com.eldano.jhaven.dao;

import com.eldano.jhaven.dao.dt.LockTable;

/**
 * Row locks, found by the id of the locked record.
 */
public class LockTableDAO extends GenericDAO<LockTable> {

	public LockTableDAO() {
		super(LockTable.class);
	}
}
