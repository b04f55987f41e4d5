/*
 * Stand-in for the outside framework's ProjectUtils: the project definition (/project.xml, format described
 * there), read once.
 */
package org.ifmc.qms.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.emf.ecore.xml.type.internal.XMLCalendar;
import org.ifmc.qms.module.util.TopicRule;
import org.ifmc.qms.project.Model;
import org.ifmc.qms.project.Project;
import org.ifmc.qms.project.TimePeriod;
import org.ifmc.qms.project.Topic;
import org.ifmc.qms.resource.manager.QMSProjectResources;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ProjectUtils {

	private static Project project;

	/** The project; throws IllegalStateException when /project.xml is missing or unreadable. */
	public static synchronized Project getProject() {
		if (project == null) {
			project = readProject();
		}
		return project;
	}

	/** The time periods of the project (the program has one project, whatever appName says). */
	public static Collection<TimePeriod> getTimePeriodsForCurrentProject(String appName) {
		return getProject().getTimePeriod();
	}

	/** The names of the topics of the time period. */
	public static Collection<String> getTopicsNamesForSelTimePer(TimePeriod tp) {
		List<String> names = new ArrayList<String>();
		for (Topic topic : tp.getTopic()) {
			names.add(topic.getName());
		}
		return names;
	}

	private static Project readProject() {
		try {
			Element root = QMSProjectResources.readXml("/project.xml");
			Project p = new Project();
			NodeList models = root.getElementsByTagName("model");
			for (int i = 0; i < models.getLength(); i++) {
				p.getModel().add(new Model(((Element) models.item(i)).getAttribute("name")));
			}
			NodeList periods = root.getElementsByTagName("timePeriod");
			for (int i = 0; i < periods.getLength(); i++) {
				Element period = (Element) periods.item(i);
				TimePeriod tp = new TimePeriod(new XMLCalendar(period.getAttribute("startDate"), XMLCalendar.DATE),
						new XMLCalendar(period.getAttribute("endDate"), XMLCalendar.DATE), period.getAttribute("version"));
				NodeList topics = period.getElementsByTagName("topic");
				for (int t = 0; t < topics.getLength(); t++) {
					Element topicElement = (Element) topics.item(t);
					Topic topic = new Topic(topicElement.getAttribute("name"));
					NodeList measures = topicElement.getElementsByTagName("measure");
					for (int m = 0; m < measures.getLength(); m++) {
						Element measure = (Element) measures.item(m);
						topic.getMeasure().add(new TopicRule(measure.getAttribute("name"), measure.getAttribute("description"),
								"true".equals(measure.getAttribute("required"))));
					}
					tp.getTopic().add(topic);
				}
				p.getTimePeriod().add(tp);
			}
			return p;
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read the project definition /project.xml", e);
		}
	}
}
