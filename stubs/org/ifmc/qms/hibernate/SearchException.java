/*
 * Stand-in for the outside framework's SearchException: a failed query.
 */
package org.ifmc.qms.hibernate;

public class SearchException extends HibernateException {

	private static final long serialVersionUID = 1L;

	public SearchException(String message, Throwable cause) {
		super(message, cause);
	}
}
