/*
 * Stand-in for the outside framework's IQuery: a query that the DAOs run on their entity class.
 */
package org.ifmc.qms.hibernate.dao;

import org.hibernate.Criteria;
import org.hibernate.Session;

public interface IQuery {

	/** A Hibernate Criteria on the entity class, in the session, with this query's conditions. */
	Criteria createCriteria(Session session, Class<?> entityClass);
}
