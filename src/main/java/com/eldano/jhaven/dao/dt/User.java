package com.eldano.jhaven.dao.dt;

import javax.persistence.Entity;
import javax.persistence.Table;

import org.ifmc.qms.security.dao.IUser;

/**
 * A user of the program; id is the sign-in id. password is SecurityManager.encrypt of the
 * password; lockCounter and securityQuestionLockCounter count failed sign-ins (3 or more =
 * locked). The security role, agency and branch are loaded with the user.
 */
@Entity
@Table(name = "USERS")
public class User extends UserColumns implements IUser {

	private static final long serialVersionUID = 1L;

	private String password;

	private String middleName;

	private String phoneNumber;

	private String phoneExtension;

	private String email;

	private String showHomeScreen;

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getMiddleName() {
		return middleName;
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getPhoneExtension() {
		return phoneExtension;
	}

	public void setPhoneExtension(String phoneExtension) {
		this.phoneExtension = phoneExtension;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getShowHomeScreen() {
		return showHomeScreen;
	}

	public void setShowHomeScreen(String showHomeScreen) {
		this.showHomeScreen = showHomeScreen;
	}
}
