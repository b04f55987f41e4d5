/*
 * Holds the assessment columns shared by the two entities mapped onto the ASSESSMENT table, so
 * each subclass declares only its id and equality. As a mapped superclass it has no table of its
 * own. Patient and branch are joined eagerly, so loading any row also loads both.
 */
package com.eldano.jhaven.dao.dt;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * The columns of the assessment table that the assessment and its list row (Topic, TopicLT) both
 * map.
 */
@MappedSuperclass
public abstract class TopicColumns implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	private String status;

	private String correctionNumber;

	/**
	 * Keeps the day only, while exportDate below keeps the full timestamp.
	 */
	@Temporal(TemporalType.DATE)
	private Date effectiveDate;

	/**
	 * There is no setter, so here the value comes only from the loaded row.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date exportDate;

	private String abstractor;

	/**
	 * The foreign-key column is patientId; the branch below joins through branchRef, the same
	 * column name the user table uses for its branch.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "patientId")
	private Patient patient;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "branchRef")
	private Branch branch;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getCorrectionNumber() {
		return correctionNumber;
	}

	public void setCorrectionNumber(String correctionNumber) {
		this.correctionNumber = correctionNumber;
	}

	public Date getEffectiveDate() {
		return effectiveDate;
	}

	public void setEffectiveDate(Date effectiveDate) {
		this.effectiveDate = effectiveDate;
	}

	public Date getExportDate() {
		return exportDate;
	}

	public String getAbstractor() {
		return abstractor;
	}

	public void setAbstractor(String abstractor) {
		this.abstractor = abstractor;
	}

	public Patient getPatient() {
		return patient;
	}

	public void setPatient(Patient patient) {
		this.patient = patient;
	}

	public Branch getBranch() {
		return branch;
	}

	public void setBranch(Branch branch) {
		this.branch = branch;
	}
}
