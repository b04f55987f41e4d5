/*
 * Stand-in for the outside framework's Order: the sort order of a CriteriaQuery.
 */
package org.ifmc.qms.hibernate.dao;

public class Order {

	private final String property;

	private final boolean ascending;

	private Order(String property, boolean ascending) {
		this.property = property;
		this.ascending = ascending;
	}

	public static Order asc(String property) {
		return new Order(property, true);
	}

	public static Order desc(String property) {
		return new Order(property, false);
	}

	org.hibernate.criterion.Order toHibernateOrder() {
		return ascending ? org.hibernate.criterion.Order.asc(property) : org.hibernate.criterion.Order.desc(property);
	}
}
