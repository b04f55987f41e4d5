/*
 * Stand-in for the outside framework's project Topic: an assessment type of a time period, with its
 * measures.
 */
package org.ifmc.qms.project;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.ifmc.qms.module.util.TopicRule;

public class Topic {

	private final String name;
	private final EList<TopicRule> measure = new BasicEList<TopicRule>();

	public Topic(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public EList<TopicRule> getMeasure() {
		return measure;
	}
}
