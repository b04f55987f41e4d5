/*
 * Stand-in for the outside framework's PasswordRotator: resets a user's password to the
 * encrypted user id (the first-sign-in password) and unlocks the account. It changes only the
 * User object passed in; the caller saves it.
 */
package org.ifmc.qms.security.actions;

import org.ifmc.qms.security.manager.SecurityManager;

import com.eldano.jhaven.dao.dt.User;

public class PasswordRotator {

	public void rotatePassword(String userId, User user) {
		user.setPassword(SecurityManager.newInstance().encrypt(userId));
		user.setLockCounter(0);
		user.setSecurityQuestionLockCounter(0);
	}
}
