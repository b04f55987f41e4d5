/*
 * Stand-in for the outside framework's sign-in: no dialog and no password. It signs in as the
 * user that the setting jhaven.user.id names (default: the seeded System Administrator "admin")
 * and fills the session the editors read: "USER" and "enable508features" (jhaven.enable508).
 */
package org.ifmc.qms.security.ui.login;

import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.util.LogUtils;
import org.ifmc.qms.util.PerspectiveUtils;
import org.ifmc.qms.util.PropertiesUtil;

import com.eldano.jhaven.dao.UserDAO;
import com.eldano.jhaven.dao.dt.User;

public class LoginManager {

	/**
	 * Loads the user and puts it into the session. Returns null when the database has no such user.
	 */
	public static User login() {
		String userId = PropertiesUtil.getProperty("jhaven.user.id", "admin");
		User user;
		try {
			user = new UserDAO().getUser(userId);
		} catch (Exception e) {
			LogUtils.log("Cannot load user " + userId, "org.ifmc.qms.security", e);
			return null;
		}
		if (user == null) {
			LogUtils.log("No user with id " + userId, "org.ifmc.qms.security");
			return null;
		}
		ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
		session.setAttribute("USER", user);
		session.setAttribute("enable508features",
				String.valueOf(Boolean.parseBoolean(PropertiesUtil.getProperty("jhaven.enable508", "false"))));
		return user;
	}
}
