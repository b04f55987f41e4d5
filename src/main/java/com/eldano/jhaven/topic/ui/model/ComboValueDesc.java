package com.eldano.jhaven.topic.ui.model;

/**
 * An answer in a combo box: the value stored (the answer name) and the text shown (its description).
 */
public class ComboValueDesc {

	private final String value;
	private final String description;

	public ComboValueDesc(String value, String description) {
		this.value = value;
		this.description = description;
	}

	public String getValue() {
		return value;
	}

	/** The text shown in the combo box. */
	@Override
	public String toString() {
		return description;
	}
}
