/*
 * Stores one chosen measure code in SELECTED_MEASURE under its own generated UUID, and compares
 * instances by that UUID rather than by code.
 */
package com.eldano.jhaven.dao.dt;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;

/**
 * One measure (TopicRule name) chosen in an agency preference.
 */
@Entity
@Table(name = "SELECTED_MEASURE")
public class SelectedMeasure implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(generator = "uuid")
	@GenericGenerator(name = "uuid", strategy = "uuid2")
	private String id;

	/**
	 * The code is not the key, so two rows may hold the same code and still differ under equals.
	 */
	private String code;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	@Override
	public boolean equals(Object o) {
		// Null or any object that is not a SelectedMeasure gives EntityIds a null other id.
		return EntityIds.equal(this, id, o, o instanceof SelectedMeasure ? ((SelectedMeasure) o).id : null);
	}

	@Override
	public int hashCode() {
		return EntityIds.hash(this, id);
	}
}
