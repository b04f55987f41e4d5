/*
 * JPA entity mapped to PATIENT that holds one patient of an agency: name parts, birth data,
 * gender, state and the answers to several assessment questions as text. It is compared by its
 * generated id through EntityIds. getFullName builds a display name, and getPatientComparator
 * gives a sort order by name.
 */
package com.eldano.jhaven.dao.dt;

import java.io.Serializable;
import java.util.Comparator;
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

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.GenericGenerator;

/**
 * A patient of an agency. The properties named after an OASIS question hold that question's answer
 * as text: m0063/m0065 Medicare/Medicaid number with their "NA" boxes, m0018 physician NPI with
 * its "UK" box, m0064 SSN with its "UK" box, m0140 race codes and m0150 payer codes (comma-
 * separated), m0150O the other payer. birthDate is "MM-dd-yyyy" (partial forms allowed, see
 * birthDateSubmitCode); hideResident is 1 for a hidden patient, else 0.
 */
@Entity
@Table(name = "PATIENT")
public class Patient implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Filled with a UUID string by Hibernate's uuid2 generator on the first save; until then it is
	 * null, and the patient equals only itself.
	 */
	@Id
	@GeneratedValue(generator = "uuid")
	@GenericGenerator(name = "uuid", strategy = "uuid2")
	private String id;

	/**
	 * Eager: the agency is loaded with the patient through the providerId column.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "providerId")
	private Provider provider;

	private String firstName;

	private String middleInitial;

	private String lastName;

	private String suffix;

	/**
	 * Kept as text, not as a Date, so the partial forms fit.
	 */
	private String birthDate;

	private String birthDateSubmitCode;

	private String genderCode;

	private String state;

	private String m0020;

	private String m0060;

	private String m0063;

	private String m0063Na;

	private String m0065;

	private String m0065Na;

	private String m0018;

	private String m0018Uk;

	private String m0064;

	private String m0064Uk;

	private String m0140;

	private String m0150;

	private String m0150O;

	/**
	 * A primitive int, so a new Patient starts at 0 (shown), and the column never holds null.
	 */
	private int hideResident;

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

	public Provider getProvider() {
		return provider;
	}

	public void setProvider(Provider provider) {
		this.provider = provider;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getMiddleInitial() {
		return middleInitial;
	}

	public void setMiddleInitial(String middleInitial) {
		this.middleInitial = middleInitial;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public String getBirthDate() {
		return birthDate;
	}

	public void setBirthDate(String birthDate) {
		this.birthDate = birthDate;
	}

	public String getBirthDateSubmitCode() {
		return birthDateSubmitCode;
	}

	public void setBirthDateSubmitCode(String birthDateSubmitCode) {
		this.birthDateSubmitCode = birthDateSubmitCode;
	}

	public String getGenderCode() {
		return genderCode;
	}

	public void setGenderCode(String genderCode) {
		this.genderCode = genderCode;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getM0020() {
		return m0020;
	}

	public void setM0020(String m0020) {
		this.m0020 = m0020;
	}

	public String getM0060() {
		return m0060;
	}

	public void setM0060(String m0060) {
		this.m0060 = m0060;
	}

	public String getM0063() {
		return m0063;
	}

	public void setM0063(String m0063) {
		this.m0063 = m0063;
	}

	public String getM0063Na() {
		return m0063Na;
	}

	public void setM0063Na(String m0063Na) {
		this.m0063Na = m0063Na;
	}

	public String getM0065() {
		return m0065;
	}

	public void setM0065(String m0065) {
		this.m0065 = m0065;
	}

	public String getM0065Na() {
		return m0065Na;
	}

	public void setM0065Na(String m0065Na) {
		this.m0065Na = m0065Na;
	}

	public String getM0018() {
		return m0018;
	}

	public void setM0018(String m0018) {
		this.m0018 = m0018;
	}

	public String getM0018Uk() {
		return m0018Uk;
	}

	public void setM0018Uk(String m0018Uk) {
		this.m0018Uk = m0018Uk;
	}

	public String getM0064() {
		return m0064;
	}

	public void setM0064(String m0064) {
		this.m0064 = m0064;
	}

	public String getM0064Uk() {
		return m0064Uk;
	}

	public void setM0064Uk(String m0064Uk) {
		this.m0064Uk = m0064Uk;
	}

	public String getM0140() {
		return m0140;
	}

	public void setM0140(String m0140) {
		this.m0140 = m0140;
	}

	public String getM0150() {
		return m0150;
	}

	public void setM0150(String m0150) {
		this.m0150 = m0150;
	}

	public String getM0150O() {
		return m0150O;
	}

	public void setM0150O(String m0150O) {
		this.m0150O = m0150O;
	}

	public int getHideResident() {
		return hideResident;
	}

	public void setHideResident(int hideResident) {
		this.hideResident = hideResident;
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

	/** "First Last"; a missing part is left out. */
	public String getFullName() {
		// defaultString turns null into an empty string before trim: first name Lee with a null
		// last name gives "Lee"; both null give an empty string, not null.
		return (StringUtils.defaultString(firstName) + " " + StringUtils.defaultString(lastName)).trim();
	}

	/** Orders patients by last name, then first name (ignoring case), then id. */
	public static Comparator<Patient> getPatientComparator() {
		// nullsFirst puts patients with a null name before named ones; CASE_INSENSITIVE_ORDER
		// makes "lee" and "Lee" tie, so the next key decides.
		Comparator<String> text = Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER);
		// Lee, Ann sorts before Lee, bob. Two saved patients with the same names are ordered by
		// id, so they never compare as 0; two unsaved ones with null ids do.
		return Comparator.comparing(Patient::getLastName, text).thenComparing(Patient::getFirstName, text)
				.thenComparing(Patient::getId, text);
	}

	@Override
	public boolean equals(Object o) {
		// True for the same instance, or for another Patient with the same non-null id.
		return EntityIds.equal(this, id, o, o instanceof Patient ? ((Patient) o).id : null);
	}

	@Override
	public int hashCode() {
		// Changes from the identity hash to the id's hash at the first save.
		return EntityIds.hash(this, id);
	}
}
