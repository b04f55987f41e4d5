/*
 * JPA entity mapped to LOCK_TABLE that holds a lock on one record, compared by id through
 * EntityIds.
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
 * A row lock (client mode): the id of the locked record, the table it belongs to and the user
 * holding the lock.
 */
@Entity
@Table(name = "LOCK_TABLE")
public class LockTable implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Not generated: the caller sets it to the locked record's id before saving. As the primary
	 * key, it allows one lock row per record id, whatever tableName says.
	 */
	@Id
	private String id;

	private String tableName;

	private String userId;

	/**
	 * TIMESTAMP keeps when the lock was taken, down to the time of day.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date lockDate;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setLockDate(Date lockDate) {
		this.lockDate = lockDate;
	}

	@Override
	public boolean equals(Object o) {
		return EntityIds.equal(this, id, o, o instanceof LockTable ? ((LockTable) o).id : null);
	}

	@Override
	public int hashCode() {
		return EntityIds.hash(this, id);
	}
}
