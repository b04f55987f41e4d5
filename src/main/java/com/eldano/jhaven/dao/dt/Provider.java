/*
 * Maps one row of the PROVIDER table to an agency's facility and agent details, held as plain
 * strings plus one date. Hibernate fills the id with a generated UUID on first save, so a new
 * Provider has a null id until then. equals and hashCode both pass that id to EntityIds, which
 * keeps the two methods on one key. Users point at a row through its id via their providerId join
 * column.
 */
package com.eldano.jhaven.dao.dt;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.GenericGenerator;

/**
 * An agency (home health provider). The facility and agent properties are the fields of the
 * "Agency" data model (HHA_ACY_ID = facilityId, ACY_NAME = facilityName, ..., AGT_EXTEN =
 * agentContactPhoneExt).
 */
@Entity
@Table(name = "PROVIDER")
public class Provider implements Serializable {

	/**
	 * Fixed, so the serialized form keeps the same version id when the class is recompiled with
	 * compatible fields.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Primary key: Hibernate's uuid2 generator assigns a UUID string when the entity is first
	 * persisted.
	 */
	@Id
	@GeneratedValue(generator = "uuid")
	@GenericGenerator(name = "uuid", strategy = "uuid2")
	private String id;

	/**
	 * Facility block: every value is kept as text, so ZIP codes and phone numbers keep leading
	 * zeros, e.g. "02134".
	 */
	private String facilityId;
	private String facilityName;
	private String facilityAddress1;
	private String facilityAddress2;
	private String facilityCity;
	private String facilityStateCode;
	private String facilityZipCode;
	private String facilityNationalProviderId;
	private String facilityCmsCertificationNumber;
	private String stateProvNum;
	private String facilityContactPersonName;
	private String facilityContactPersonPhoneNumber;
	private String facilityContactPersonPhoneExtension;
	/**
	 * Agent block, parallel to the facility block but with shorter property names; its columns are
	 * separate from the facility ones.
	 */
	private String agentId;
	private String agentName;
	private String agentAddr1;
	private String agentAddr2;
	private String agentCity;
	private String agentState;
	private String agentZip;
	private String agentContactName;
	private String agentContactPhone;
	private String agentContactPhoneExt;

	/**
	 * Mapped as a calendar date only, so any time of day set on the Date is dropped when the row
	 * is stored.
	 */
	@Temporal(TemporalType.DATE)
	private Date terminationDate;

	public String getId() {
		return id;
	}

	/**
	 * Replaces the key that equals and hashCode use; changing it while the object sits in a
	 * HashSet or HashMap leaves it filed under the old hash.
	 */
	public void setId(String id) {
		this.id = id;
	}

	public String getFacilityId() {
		return facilityId;
	}

	public void setFacilityId(String facilityId) {
		this.facilityId = facilityId;
	}

	public String getFacilityName() {
		return facilityName;
	}

	public void setFacilityName(String facilityName) {
		this.facilityName = facilityName;
	}

	public String getFacilityAddress1() {
		return facilityAddress1;
	}

	public void setFacilityAddress1(String facilityAddress1) {
		this.facilityAddress1 = facilityAddress1;
	}

	public String getFacilityAddress2() {
		return facilityAddress2;
	}

	public void setFacilityAddress2(String facilityAddress2) {
		this.facilityAddress2 = facilityAddress2;
	}

	public String getFacilityCity() {
		return facilityCity;
	}

	public void setFacilityCity(String facilityCity) {
		this.facilityCity = facilityCity;
	}

	public String getFacilityStateCode() {
		return facilityStateCode;
	}

	public void setFacilityStateCode(String facilityStateCode) {
		this.facilityStateCode = facilityStateCode;
	}

	public String getFacilityZipCode() {
		return facilityZipCode;
	}

	public void setFacilityZipCode(String facilityZipCode) {
		this.facilityZipCode = facilityZipCode;
	}

	public String getFacilityNationalProviderId() {
		return facilityNationalProviderId;
	}

	public void setFacilityNationalProviderId(String facilityNationalProviderId) {
		this.facilityNationalProviderId = facilityNationalProviderId;
	}

	public String getFacilityCmsCertificationNumber() {
		return facilityCmsCertificationNumber;
	}

	public void setFacilityCmsCertificationNumber(String facilityCmsCertificationNumber) {
		this.facilityCmsCertificationNumber = facilityCmsCertificationNumber;
	}

	public String getStateProvNum() {
		return stateProvNum;
	}

	public void setStateProvNum(String stateProvNum) {
		this.stateProvNum = stateProvNum;
	}

	public String getFacilityContactPersonName() {
		return facilityContactPersonName;
	}

	public void setFacilityContactPersonName(String facilityContactPersonName) {
		this.facilityContactPersonName = facilityContactPersonName;
	}

	public String getFacilityContactPersonPhoneNumber() {
		return facilityContactPersonPhoneNumber;
	}

	public void setFacilityContactPersonPhoneNumber(String facilityContactPersonPhoneNumber) {
		this.facilityContactPersonPhoneNumber = facilityContactPersonPhoneNumber;
	}

	public String getFacilityContactPersonPhoneExtension() {
		return facilityContactPersonPhoneExtension;
	}

	public void setFacilityContactPersonPhoneExtension(String facilityContactPersonPhoneExtension) {
		this.facilityContactPersonPhoneExtension = facilityContactPersonPhoneExtension;
	}

	public String getAgentId() {
		return agentId;
	}

	public void setAgentId(String agentId) {
		this.agentId = agentId;
	}

	public String getAgentName() {
		return agentName;
	}

	public void setAgentName(String agentName) {
		this.agentName = agentName;
	}

	public String getAgentAddr1() {
		return agentAddr1;
	}

	public void setAgentAddr1(String agentAddr1) {
		this.agentAddr1 = agentAddr1;
	}

	public String getAgentAddr2() {
		return agentAddr2;
	}

	public void setAgentAddr2(String agentAddr2) {
		this.agentAddr2 = agentAddr2;
	}

	public String getAgentCity() {
		return agentCity;
	}

	public void setAgentCity(String agentCity) {
		this.agentCity = agentCity;
	}

	public String getAgentState() {
		return agentState;
	}

	public void setAgentState(String agentState) {
		this.agentState = agentState;
	}

	public String getAgentZip() {
		return agentZip;
	}

	public void setAgentZip(String agentZip) {
		this.agentZip = agentZip;
	}

	public String getAgentContactName() {
		return agentContactName;
	}

	public void setAgentContactName(String agentContactName) {
		this.agentContactName = agentContactName;
	}

	public String getAgentContactPhone() {
		return agentContactPhone;
	}

	public void setAgentContactPhone(String agentContactPhone) {
		this.agentContactPhone = agentContactPhone;
	}

	public String getAgentContactPhoneExt() {
		return agentContactPhoneExt;
	}

	public void setAgentContactPhoneExt(String agentContactPhoneExt) {
		this.agentContactPhoneExt = agentContactPhoneExt;
	}

	public Date getTerminationDate() {
		return terminationDate;
	}

	/**
	 * Stored at day precision (see the field), so a value set with a time of day differs from the
	 * same entity after a reload.
	 */
	public void setTerminationDate(Date terminationDate) {
		this.terminationDate = terminationDate;
	}

	@Override
	public boolean equals(Object o) {
		// The other id is taken only from a Provider, subclasses included; for null or any other
		// type, EntityIds receives null as the other id.
		return EntityIds.equal(this, id, o, o instanceof Provider ? ((Provider) o).id : null);
	}

	@Override
	public int hashCode() {
		// Passes the same id that equals compares, so the two methods rest on one key.
		return EntityIds.hash(this, id);
	}
}
