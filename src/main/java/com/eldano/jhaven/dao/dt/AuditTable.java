/*
 * JPA entity mapped to AUDIT_TABLE; each row records one change to a row of another table and is
 * compared by id through EntityIds.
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
 * One audit row: who (atUpdatedUser) changed which row (atTable, atTableKey), when and how
 * (atEvent: "D" deleted, "U" updated).
 */
@Entity
@Table(name = "AUDIT_TABLE")
public class AuditTable implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Filled with a UUID string by Hibernate's uuid2 generator on the first save; null before
	 * that.
	 */
	@Id
	@GeneratedValue(generator = "uuid")
	@GenericGenerator(name = "uuid", strategy = "uuid2")
	private String id;

	private String atUpdatedUser;

	/**
	 * atTable and atTableKey are plain strings, not foreign keys, so an audit row can name a row
	 * that has since been deleted.
	 */
	private String atTable;

	private String atTableKey;

	/**
	 * TIMESTAMP keeps the time of day of the change.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date atUpdatedDate;

	private String atEvent;

	public void setId(String id) {
		this.id = id;
	}

	public String getAtUpdatedUser() {
		return atUpdatedUser;
	}

	public void setAtUpdatedUser(String atUpdatedUser) {
		this.atUpdatedUser = atUpdatedUser;
	}

	public String getAtTable() {
		return atTable;
	}

	public void setAtTable(String atTable) {
		this.atTable = atTable;
	}

	public String getAtTableKey() {
		return atTableKey;
	}

	public void setAtTableKey(String atTableKey) {
		this.atTableKey = atTableKey;
	}

	public void setAtUpdatedDate(Date atUpdatedDate) {
		this.atUpdatedDate = atUpdatedDate;
	}

	public String getAtEvent() {
		return atEvent;
	}

	public void setAtEvent(String atEvent) {
		this.atEvent = atEvent;
	}

	@Override
	public boolean equals(Object o) {
		return EntityIds.equal(this, id, o, o instanceof AuditTable ? ((AuditTable) o).id : null);
	}

	@Override
	public int hashCode() {
		// Uses the identity hash while id is null and the id's hash afterwards, so the value
		// changes at the first save.
		return EntityIds.hash(this, id);
	}
}
