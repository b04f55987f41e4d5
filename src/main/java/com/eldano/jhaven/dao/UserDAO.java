package com.eldano.jhaven.dao;

import java.util.Date;

import org.ifmc.qms.hibernate.PersistenceException;
import org.ifmc.qms.hibernate.SearchException;

import com.eldano.jhaven.dao.dt.User;
import com.eldano.jhaven.dao.dt.UserHistory;

/**
 * Users. Deleting a user keeps its id in the user history, so the id is not given out again.
 */
public class UserDAO extends GenericDAO<User> {

	public UserDAO() {
		super(User.class);
	}

	public User getUser(String id) throws SearchException {
		return find(id);
	}

	@Override
	public void delete(User... users) throws PersistenceException {
		change(s -> {
			for (User u : users) {
				UserHistory h = new UserHistory();
				h.setId(u.getId());
				h.setFirstName(u.getFirstName());
				h.setLastName(u.getLastName());
				h.setDeleteDate(new Date());
				s.saveOrUpdate(h);
				s.delete(u);
			}
			return null;
		});
	}
}
