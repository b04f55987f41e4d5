package com.eldano.jhaven.admin;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Date;

import org.ifmc.qms.hibernate.HibernateException;

import com.eldano.jhaven.dao.BranchDAO;
import com.eldano.jhaven.dao.dt.Branch;

/**
 * Saves branches. Its listeners are told of each save: old value = the key the branch was saved
 * under (null for a new branch), new value = the Branch. AdminManager's listeners get "BRANCH" with
 * the branch's id.
 */
public class BranchManager {

	private final PropertyChangeSupport support = new PropertyChangeSupport(this);

	public void addListener(PropertyChangeListener listener) {
		support.addPropertyChangeListener(listener);
	}

	public void removeListener(PropertyChangeListener listener) {
		support.removePropertyChangeListener(listener);
	}

	/**
	 * Stores the branch under oldKey (null: as a new row, whose id is then set on it) and fills the
	 * create and update user and date.
	 */
	public Branch save(Branch branch, String oldKey) throws HibernateException {
		Date now = new Date();
		String user = AdminManager.currentUserId();
		branch.setId(oldKey);
		if (branch.getCreateUser() == null) {
			branch.setCreateUser(user);
		}
		if (branch.getCreateDate() == null) {
			branch.setCreateDate(now);
		}
		branch.setUpdateUser(user);
		branch.setUpdateDate(now);
		new BranchDAO().save(branch);
		support.firePropertyChange("BRANCH", oldKey, branch);
		AdminManager.getInstance().fire("BRANCH", branch.getId(), branch);
		return branch;
	}
}
