package com.eldano.jhaven.dao.dt;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.ifmc.qms.security.dao.IUser;

/**
 * A user of the program; id is the sign-in id. password is SecurityManager.encrypt of the
 * password; lockCounter and securityQuestionLockCounter count failed sign-ins (3 or more =
 * locked). The security role, agency and branch are loaded with the user.
 */
@Entity
@Table(name = "USERS")
public class User implements Serializable, IUser {

	private static final long serialVersionUID = 1L;

	@Id
	private String id;

	private String password;

	private String firstName;

	private String middleName;

	private String lastName;

	private String phoneNumber;

	private String phoneExtension;

	private String email;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "securityRoleId")
	private SecurityRole securityRole;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "providerId")
	private Provider provider;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "branchRef")
	private Branch branch;

	@Temporal(TemporalType.DATE)
	private Date activationDate;

	@Temporal(TemporalType.DATE)
	private Date terminationDate;

	private int lockCounter;

	private int securityQuestionLockCounter;

	private String showHomeScreen;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getMiddleName() {
		return middleName;
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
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

	public SecurityRole getSecurityRole() {
		return securityRole;
	}

	public void setSecurityRole(SecurityRole securityRole) {
		this.securityRole = securityRole;
	}

	public Provider getProvider() {
		return provider;
	}

	public void setProvider(Provider provider) {
		this.provider = provider;
	}

	public Branch getBranch() {
		return branch;
	}

	public void setBranch(Branch branch) {
		this.branch = branch;
	}

	public Date getActivationDate() {
		return activationDate;
	}

	public void setActivationDate(Date activationDate) {
		this.activationDate = activationDate;
	}

	public Date getTerminationDate() {
		return terminationDate;
	}

	public void setTerminationDate(Date terminationDate) {
		this.terminationDate = terminationDate;
	}

	public int getLockCounter() {
		return lockCounter;
	}

	public void setLockCounter(int lockCounter) {
		this.lockCounter = lockCounter;
	}

	public int getSecurityQuestionLockCounter() {
		return securityQuestionLockCounter;
	}

	public void setSecurityQuestionLockCounter(int securityQuestionLockCounter) {
		this.securityQuestionLockCounter = securityQuestionLockCounter;
	}

	public String getShowHomeScreen() {
		return showHomeScreen;
	}

	public void setShowHomeScreen(String showHomeScreen) {
		this.showHomeScreen = showHomeScreen;
	}

	@Override
	public boolean equals(Object o) {
		return EntityIds.equal(this, id, o, o instanceof User ? ((User) o).id : null);
	}

	@Override
	public int hashCode() {
		return EntityIds.hash(this, id);
	}
}
