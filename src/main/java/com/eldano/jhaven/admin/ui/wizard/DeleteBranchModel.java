package com.eldano.jhaven.admin.ui.wizard;

import java.util.List;

import com.eldano.jhaven.dao.dt.Branch;
import com.eldano.jhaven.dao.dt.User;

/**
 * A branch that cannot be deleted and the users or assessments that keep it. setTopicLT and
 * getTopics are the same list.
 */
public class DeleteBranchModel {

	private Branch branch;

	private List<User> users;

	private List<?> topics;

	private boolean confirmed = false;

	public Branch getBranch() {
		return branch;
	}

	public void setBranch(Branch branch) {
		this.branch = branch;
	}

	public List<User> getUsers() {
		return users;
	}

	public void setUsers(List<User> users) {
		this.users = users;
	}

	public List<?> getTopics() {
		return topics;
	}

	public void setTopicLT(List<?> topicLT) {
		this.topics = topicLT;
	}

	public boolean isConfirmed() {
		return confirmed;
	}

	public void setConfirmed(boolean confirmed) {
		this.confirmed = confirmed;
	}
}
