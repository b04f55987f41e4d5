/*
 * JPA entity mapped to BRANCH: one branch of an agency, with its code, state, name and who created
 * or last updated it. It is compared by its generated id through EntityIds. Activator's seed
 * creates one such row for the seeded agency.
 */
package com.eldano.jhaven.dao.dt;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.GenericGenerator;

/**
 * A branch of an agency. branchId is the Branch ID (M0016); the rows with branchId "N" and "P" are
 * special rows the editors hide.
 */
@Entity
@Table(name = "BRANCH")
public class Branch implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A generated UUID surrogate key, separate from branchId, which is a code stored as an
	 * ordinary column.
	 */
	@Id
	@GeneratedValue(generator = "uuid")
	@GenericGenerator(name = "uuid", strategy = "uuid2")
	private String id;

	private String branchId;

	private String stateCode;

	private String name;

	/**
	 * Eager: the owning agency is loaded with the branch through the providerId column.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "providerId")
	private Provider provider;

	/**
	 * Set when the row is created; the seeded branch uses SYSTEM as its creator.
	 */
	private String createUser;

	@Temporal(TemporalType.TIMESTAMP)
	private Date createDate;

	/**
	 * The update fields have setters only; nothing in this class reads them back.
	 */
	private String updateUser;

	@Temporal(TemporalType.TIMESTAMP)
	private Date updateDate;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getBranchId() {
		return branchId;
	}

	public void setBranchId(String branchId) {
		this.branchId = branchId;
	}

	public String getStateCode() {
		return stateCode;
	}

	public void setStateCode(String stateCode) {
		this.stateCode = stateCode;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Provider getProvider() {
		return provider;
	}

	public void setProvider(Provider provider) {
		this.provider = provider;
	}

	public String getCreateUser() {
		return createUser;
	}

	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public void setUpdateUser(String updateUser) {
		this.updateUser = updateUser;
	}

	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}

	@Override
	public boolean equals(Object o) {
		return EntityIds.equal(this, id, o, o instanceof Branch ? ((Branch) o).id : null);
	}

	@Override
	public int hashCode() {
		// Uses the identity hash while id is null and the id's hash afterwards, so an unsaved
		// branch's hash changes when it is saved.
		return EntityIds.hash(this, id);
	}
}
