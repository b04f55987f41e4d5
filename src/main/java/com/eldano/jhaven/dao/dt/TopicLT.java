/*
 * A read-only entity on the ASSESSMENT table: Hibernate does not write changes made to it, and
 * equality is by the row's id.
 */
package com.eldano.jhaven.dao.dt;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Immutable;

/**
 * The assessments list row: a read-only view of the assessment table (see Topic).
 */
@Entity
@Immutable
@Table(name = "ASSESSMENT")
public class TopicLT extends TopicColumns {

	private static final long serialVersionUID = 1L;

	/**
	 * No generator, so the id is whatever the row already holds.
	 */
	@Id
	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object o) {
		// A Topic with the same id is not a TopicLT, so it never equals this row.
		return EntityIds.equal(this, id, o, o instanceof TopicLT ? ((TopicLT) o).id : null);
	}

	@Override
	public int hashCode() {
		return EntityIds.hash(this, id);
	}
}
