/*
 * Stand-in for the outside framework's data-model Display: the kind of field a question is shown with.
 */
package org.ifmc.qms.datamodel;

public enum Display {
	TEXT(0), MULTI_CHOICE(1), COMBO(2), DATE(3), SSN(4), PHONE(5), CHECKBOX(6), TABLE(7), MULTI_CHOICE_2D(15);

	private final int value;

	Display(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
