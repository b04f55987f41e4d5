/*
 * DAO for branches; every operation comes unchanged from GenericDAO.
 */
package com.eldano.jhaven.dao;

import com.eldano.jhaven.dao.dt.Branch;

/**
 * Branches.
 */
public class BranchDAO extends GenericDAO<Branch> {

	public BranchDAO() {
		super(Branch.class);
	}
}
