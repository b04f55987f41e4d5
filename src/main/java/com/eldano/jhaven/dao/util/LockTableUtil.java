package com.eldano.jhaven.dao.util;

import java.util.List;

import org.hibernate.criterion.Restrictions;
import org.ifmc.qms.hibernate.SearchException;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.util.PerspectiveUtils;

import com.eldano.jhaven.dao.LockTableDAO;
import com.eldano.jhaven.dao.dt.LockTable;
import com.eldano.jhaven.dao.dt.User;

/**
 * Reads the row locks of client mode. A lock row is keyed by the id of the locked record and
 * names its table and the user holding it.
 */
public class LockTableUtil {

	/**
	 * The locks on the record with this id in the table (on every record of the table when id is
	 * null); with currentUserOnly, only those of the signed-in user.
	 */
	public static List<LockTable> getRowLocks(String id, String table, boolean currentUserOnly) {
		CriteriaQuery q = new CriteriaQuery();
		q.add(Restrictions.eq("tableName", table));
		if (id != null) {
			q.add(Restrictions.eq("id", id));
		}
		if (currentUserOnly) {
			q.add(Restrictions.eq("userId", getCurrentUserId()));
		}
		try {
			return new LockTableDAO().find(q);
		} catch (SearchException e) {
			throw new IllegalStateException("Cannot read the row locks", e);
		}
	}

	/** The id of the signed-in user (session attribute "USER"). */
	static String getCurrentUserId() {
		User user = (User) SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId())
				.getAttribute("USER");
		return user.getId();
	}
}
