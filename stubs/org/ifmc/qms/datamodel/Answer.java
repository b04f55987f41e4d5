/*
 * Stand-in for the outside framework's data-model Answer: one answer of a question, its stored name and
 * the description shown for it.
 */
package org.ifmc.qms.datamodel;

public class Answer {

	private final String name;
	private final String description;

	public Answer(String name, String description) {
		this.name = name;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
}
