/*
 * Stand-in for the outside framework's SingleData: one value and its type (a String for String and Date,
 * "MM-DD-YYYY" for a date; a List or array for List).
 */
package org.ifmc.qms.expression.engine.data;

public class SingleData {

	private final Object value;

	public SingleData(Object value, DataTypes.Type type) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}
}
