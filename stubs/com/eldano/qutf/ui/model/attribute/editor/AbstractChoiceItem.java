/*
 * Stand-in for the outside framework's AbstractChoiceItem: one choice of a choice list, with its label
 * (name), its value (the answer name), its checked state and whether it may be used.
 */
package com.eldano.qutf.ui.model.attribute.editor;

public abstract class AbstractChoiceItem {

	private final String name;

	private final String value;

	private boolean enabled = true;

	protected AbstractChoiceItem(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		enabledChanged();
	}

	public abstract boolean isSelected();

	/** Checks or unchecks the choice, changing the list's value. */
	public abstract void setSelected(boolean selected);

	/** Shows the enabled state. */
	protected abstract void enabledChanged();
}
