/*
 * Maps the SECURITY_ROLE table as an assigned string id and a description, and compares roles by
 * id through EntityIds.
 */
package com.eldano.jhaven.dao.dt;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A user type. Id "7" is the System Administrator.
 */
@Entity
@Table(name = "SECURITY_ROLE")
public class SecurityRole implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * No generator, so a role's id is chosen by whoever inserts it, and setId must run before a
	 * new role is saved.
	 */
	@Id
	private String id;

	private String description;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public boolean equals(Object o) {
		return EntityIds.equal(this, id, o, o instanceof SecurityRole ? ((SecurityRole) o).id : null);
	}

	@Override
	public int hashCode() {
		return EntityIds.hash(this, id);
	}
}
