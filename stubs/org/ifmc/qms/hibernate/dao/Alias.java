/*
 * Stand-in for the outside framework's Alias: a join of a CriteriaQuery (e.g. "provider" as
 * "prov", so conditions can name "prov.id").
 */
package org.ifmc.qms.hibernate.dao;

public class Alias {

	private final String path;

	private final String alias;

	public Alias(String path, String alias) {
		this.path = path;
		this.alias = alias;
	}

	public String getPath() {
		return path;
	}

	public String getAlias() {
		return alias;
	}
}
