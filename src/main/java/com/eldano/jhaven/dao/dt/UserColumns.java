/*
 * Holds the USERS columns shared by the full user entity and its list row, including the id and
 * equality, so each subclass adds only extra columns. Role, agency and branch are joined eagerly.
 * The two lock counters change only through their setters, and nothing here increments them.
 */
package com.eldano.jhaven.dao.dt;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * The columns of the user table that the user and its list row (User, UserLT) both map.
 */
@MappedSuperclass
public abstract class UserColumns implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Assigned, not generated: the id is the sign-in id and must be set before saving.
	 */
	@Id
	private String id;

	private String firstName;

	private String lastName;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "securityRoleId")
	private SecurityRole securityRole;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "providerId")
	private Provider provider;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "branchRef")
	private Branch branch;

	/**
	 * Both this date and terminationDate keep the day only.
	 */
	@Temporal(TemporalType.DATE)
	private Date activationDate;

	@Temporal(TemporalType.DATE)
	private Date terminationDate;

	/**
	 * A primitive int, so a new user object starts at 0.
	 */
	private int lockCounter;

	private int securityQuestionLockCounter;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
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

	@Override
	public boolean equals(Object o) {
		// getClass().isInstance keeps a User from matching a UserLT: for a User with id "u1", a
		// UserLT with id "u1" fails the check, so EntityIds gets null as the other id.
		return EntityIds.equal(this, id, o, getClass().isInstance(o) ? ((UserColumns) o).id : null);
	}

	@Override
	public int hashCode() {
		// Hashes the same id that equals compares.
		return EntityIds.hash(this, id);
	}
}
