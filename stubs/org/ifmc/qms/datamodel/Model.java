/*
 * Stand-in for the outside framework's data-model Model: a named data model made of categories.
 */
package org.ifmc.qms.datamodel;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;

public class Model {

	private final EList<Category> category = new BasicEList<Category>();

	public Model(String name) {
	}

	public EList<Category> getCategory() {
		return category;
	}
}
