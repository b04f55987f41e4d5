/*
 * JPA entity mapped to ASSESSMENT_HISTORY, written by AssessmentHistoryDAO and compared by id
 * through EntityIds.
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
 * One history entry of an assessment: the event (e.g. "PROVIDER"), when, by whom and the
 * assessment's status then.
 */
@Entity
@Table(name = "ASSESSMENT_HISTORY")
public class AssessmentHistory implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Hibernate's uuid2 generator fills this with a UUID string on the first save; until then it
	 * is null, and the entry equals only itself.
	 */
	@Id
	@GeneratedValue(generator = "uuid")
	@GenericGenerator(name = "uuid", strategy = "uuid2")
	private String id;

	/**
	 * Eager: loading an entry also loads its assessment through the topicId column.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "topicId")
	private Topic topic;

	private String eventCode;

	/**
	 * TIMESTAMP keeps the time of day, not only the date.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date eventDate;

	/**
	 * A plain user id, not a link to User, so the entry keeps the id after that user's row is
	 * deleted.
	 */
	private String userId;

	private String status;

	public void setId(String id) {
		this.id = id;
	}

	public void setTopic(Topic topic) {
		this.topic = topic;
	}

	public String getEventCode() {
		return eventCode;
	}

	public void setEventCode(String eventCode) {
		this.eventCode = eventCode;
	}

	public void setEventDate(Date eventDate) {
		this.eventDate = eventDate;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	@Override
	public boolean equals(Object o) {
		return EntityIds.equal(this, id, o, o instanceof AssessmentHistory ? ((AssessmentHistory) o).id : null);
	}

	@Override
	public int hashCode() {
		// The hash changes from the identity hash to the id's hash once an id is assigned, so an
		// instance added to a HashSet while unsaved is looked up under a different hash after
		// saving.
		return EntityIds.hash(this, id);
	}
}
