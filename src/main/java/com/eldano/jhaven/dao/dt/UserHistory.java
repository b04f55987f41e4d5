/*
 * Records a user id in USER_HISTORY together with the name and the deletion time. The id is
 * assigned by the caller. The other fields have setters only, so code here writes them but never
 * reads them back.
 */
package com.eldano.jhaven.dao.dt;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A user id that existed once; kept when the user is deleted, so the id is not given out again.
 */
@Entity
@Table(name = "USER_HISTORY")
public class UserHistory implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The key is the former user id itself, so a second entry for the same id would clash with the
	 * first on save.
	 */
	@Id
	private String id;

	private String firstName;

	private String lastName;

	@Temporal(TemporalType.TIMESTAMP)
	private Date deleteDate;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setDeleteDate(Date deleteDate) {
		this.deleteDate = deleteDate;
	}

	@Override
	public boolean equals(Object o) {
		return EntityIds.equal(this, id, o, o instanceof UserHistory ? ((UserHistory) o).id : null);
	}

	@Override
	public int hashCode() {
		return EntityIds.hash(this, id);
	}
}
