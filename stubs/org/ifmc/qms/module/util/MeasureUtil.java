/*
 * Stand-in for the outside framework's MeasureUtil: the measures of a topic in a time period of the
 * project definition.
 */
package org.ifmc.qms.module.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.ifmc.qms.project.TimePeriod;
import org.ifmc.qms.project.Topic;
import org.ifmc.qms.util.ProjectUtils;

public class MeasureUtil {

	/**
	 * The measures of the topic named topicName in the time period from start to end; an empty list when
	 * there is no such period or topic. The project has one application and perspective, so
	 * perspectiveId and appName select nothing.
	 */
	public static List<TopicRule> getMeasureList(Date start, Date end, String topicName, String perspectiveId,
			String appName) {
		List<TopicRule> measures = new ArrayList<TopicRule>();
		for (TimePeriod tp : ProjectUtils.getProject().getTimePeriod()) {
			if (tp.getStartDate().getDate().equals(start) && tp.getEndDate().getDate().equals(end)) {
				for (Topic topic : tp.getTopic()) {
					if (topic.getName().equals(topicName)) {
						measures.addAll(topic.getMeasure());
					}
				}
			}
		}
		return measures;
	}
}
