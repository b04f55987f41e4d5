/*
 * Stand-in for the outside framework's data-model Question: one field of a data model.
 */
package org.ifmc.qms.datamodel;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;

public class Question {

	private final String name;
	private final String description;
	private final Display displayType;
	private final Decision required;
	private final Decision enable;
	private final String maxLength;
	private final EList<Answer> answer = new BasicEList<Answer>();

	/**
	 * displayType null means the question gets no field; maxLength is integer text or null.
	 */
	public Question(String name, String description, Display displayType, Decision required, Decision enable,
			String maxLength) {
		this.name = name;
		this.description = description;
		this.displayType = displayType;
		this.required = required;
		this.enable = enable;
		this.maxLength = maxLength;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public Display getDisplayType() {
		return displayType;
	}

	public Decision getRequired() {
		return required;
	}

	public Decision getEnable() {
		return enable;
	}

	public String getMaxLength() {
		return maxLength;
	}

	public EList<Answer> getAnswer() {
		return answer;
	}
}
