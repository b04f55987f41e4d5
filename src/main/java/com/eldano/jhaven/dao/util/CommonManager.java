package com.eldano.jhaven.dao.util;

import java.util.List;

import org.hibernate.criterion.Restrictions;
import org.ifmc.qms.hibernate.HibernateException;
import org.ifmc.qms.hibernate.PersistenceException;
import org.ifmc.qms.hibernate.SearchException;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;
import org.ifmc.qms.hibernate.dao.Order;

import com.eldano.jhaven.dao.GenericDAO;
import com.eldano.jhaven.dao.UserDAO;
import com.eldano.jhaven.dao.dt.SecurityRole;
import com.eldano.jhaven.dao.dt.User;
import com.eldano.jhaven.dao.dt.UserHistory;
import com.eldano.jhaven.dao.dt.UserLT;

/**
 * Reads and saves users, their list rows, history and security roles.
 */
public class CommonManager {

	public static CommonManager newInstance() {
		return new CommonManager();
	}

	/** The user with this id, or null. */
	public User findUserByUserId(String id) throws SearchException {
		return new UserDAO().getUser(id);
	}

	/** The history entry of a user id used in the past, or null. */
	public UserHistory findUserHistoryByUserId(String id) throws SearchException {
		return new GenericDAO<UserHistory>(UserHistory.class) {
		}.find(id);
	}

	/** The security role with this description, or null. */
	public SecurityRole getSecurityRole(String description) throws SearchException {
		CriteriaQuery q = new CriteriaQuery();
		q.add(Restrictions.eq("description", description));
		List<SecurityRole> roles = new GenericDAO<SecurityRole>(SecurityRole.class) {
		}.find(q);
		return roles.isEmpty() ? null : roles.get(0);
	}

	/**
	 * Inserts or updates the user and returns it. oldKey names a former id; user ids never change,
	 * so callers pass null.
	 */
	public User saveUser(User user, String oldKey) throws PersistenceException {
		new UserDAO().save(user);
		return user;
	}

	/** The rows of the users list, by id. */
	public List<UserLT> findLT() throws HibernateException {
		CriteriaQuery q = new CriteriaQuery();
		q.add(Order.asc("id"));
		return new GenericDAO<UserLT>(UserLT.class) {
		}.find(q);
	}

	/** The users list row of the user with this id, or null. */
	public UserLT findLT(String id) throws SearchException {
		return new GenericDAO<UserLT>(UserLT.class) {
		}.find(id);
	}
}
