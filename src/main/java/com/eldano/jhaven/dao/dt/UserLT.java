package com.eldano.jhaven.dao.dt;

import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Immutable;

/**
 * The users list row: a read-only view of the user table with the columns the list shows.
 */
@Entity
@Immutable
@Table(name = "USERS")
public class UserLT extends UserColumns {

	private static final long serialVersionUID = 1L;
}
