/*
 * Stand-in for the outside framework's CriteriaQuery: aliases, conditions (all must hold) and
 * sort orders, turned into a Hibernate Criteria on the entity class a DAO asks for.
 */
package org.ifmc.qms.hibernate.dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;

public class CriteriaQuery implements IQuery {

	private final List<Alias> aliases = new ArrayList<Alias>();

	private final List<Criterion> criteria = new ArrayList<Criterion>();

	private final List<Order> orders = new ArrayList<Order>();

	public void add(Alias... alias) {
		aliases.addAll(Arrays.asList(alias));
	}

	public void add(Criterion... criterion) {
		criteria.addAll(Arrays.asList(criterion));
	}

	public void add(Order... order) {
		orders.addAll(Arrays.asList(order));
	}

	public Criteria createCriteria(Session session, Class<?> entityClass) {
		Criteria c = session.createCriteria(entityClass);
		for (Alias a : aliases) {
			c.createAlias(a.getPath(), a.getAlias());
		}
		for (Criterion cr : criteria) {
			c.add(cr);
		}
		for (Order o : orders) {
			c.addOrder(o.toHibernateOrder());
		}
		return c;
	}
}
