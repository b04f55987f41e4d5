package com.eldano.jhaven.admin.ui.wizard;

import java.util.List;

import com.eldano.jhaven.dao.dt.User;

/**
 * A branch that cannot be moved to another agency and the users or assessments that keep it: the
 * same data as a delete refusal. setUsers and getUser are the same list.
 */
public class MoveBranchModel extends DeleteBranchModel {

	public List<User> getUser() {
		return getUsers();
	}
}
