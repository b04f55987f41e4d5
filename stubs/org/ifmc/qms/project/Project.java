/*
 * Stand-in for the outside framework's Project: the data models and time periods of the application.
 */
package org.ifmc.qms.project;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;

public class Project {

	private final EList<Model> model = new BasicEList<Model>();
	private final EList<TimePeriod> timePeriod = new BasicEList<TimePeriod>();

	public EList<Model> getModel() {
		return model;
	}

	public EList<TimePeriod> getTimePeriod() {
		return timePeriod;
	}
}
