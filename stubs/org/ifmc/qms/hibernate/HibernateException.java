/*
 * Stand-in for the outside framework's HibernateException: a failure of the persistence layer (wraps Hibernate's own exceptions).
 */
package org.ifmc.qms.hibernate;

public class HibernateException extends Exception {

	private static final long serialVersionUID = 1L;

	public HibernateException(String message, Throwable cause) {
		super(message, cause);
	}
}
