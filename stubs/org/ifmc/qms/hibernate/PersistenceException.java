/*
 * Stand-in for the outside framework's PersistenceException: a failed save or delete.
 */
package org.ifmc.qms.hibernate;

public class PersistenceException extends HibernateException {

	private static final long serialVersionUID = 1L;

	public PersistenceException(String message, Throwable cause) {
		super(message, cause);
	}
}
