/*
 * Stand-in for the outside framework's ChoiceLight: one chosen entry of a choice list, by answer name
 * (e.g. "1"), possibly marked not assessed.
 */
package org.ifmc.qms.ui.model.attribute.editor;

public class ChoiceLight {

	private final String name;

	private final boolean notAssessed;

	public ChoiceLight(String name, boolean notAssessed) {
		this.name = name;
		this.notAssessed = notAssessed;
	}

	public String getName() {
		return name;
	}

	public boolean isNotAssessed() {
		return notAssessed;
	}

	public boolean equals(Object o) {
		return o instanceof ChoiceLight && ((ChoiceLight) o).name.equals(name) && ((ChoiceLight) o).notAssessed == notAssessed;
	}

	public int hashCode() {
		return name.hashCode();
	}

	public String toString() {
		return name;
	}
}
