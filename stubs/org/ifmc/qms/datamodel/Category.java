/*
 * Stand-in for the outside framework's data-model Category: a group of questions shown as one form.
 */
package org.ifmc.qms.datamodel;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;

public class Category {

	private final String description;
	private final EList<Question> question = new BasicEList<Question>();

	public Category(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public EList<Question> getQuestion() {
		return question;
	}
}
