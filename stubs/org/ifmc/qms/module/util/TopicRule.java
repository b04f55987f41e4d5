/*
 * Stand-in for the outside framework's TopicRule: a measure of a topic, its code (name), description and
 * whether it is required. Each measure of the project is one object, so identity equality is stable.
 */
package org.ifmc.qms.module.util;

public class TopicRule {

	private final String name;
	private final String description;
	private final boolean required;

	public TopicRule(String name, String description, boolean required) {
		this.name = name;
		this.description = description;
		this.required = required;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public boolean isRequired() {
		return required;
	}
}
