/*
 * Stand-in for the outside framework's project TimePeriod: the dates a version of the topics is used in.
 */
package org.ifmc.qms.project;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.xml.type.internal.XMLCalendar;

public class TimePeriod {

	private final XMLCalendar startDate;
	private final XMLCalendar endDate;
	private final String version;
	private final EList<Topic> topic = new BasicEList<Topic>();

	public TimePeriod(XMLCalendar startDate, XMLCalendar endDate, String version) {
		this.startDate = startDate;
		this.endDate = endDate;
		this.version = version;
	}

	public XMLCalendar getStartDate() {
		return startDate;
	}

	public XMLCalendar getEndDate() {
		return endDate;
	}

	public String getVersion() {
		return version;
	}

	public EList<Topic> getTopic() {
		return topic;
	}
}
