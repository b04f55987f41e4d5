/*
 * Stand-in for the outside framework's DataTypes: the type of a value handed to the validator.
 */
package org.ifmc.qms.expression.engine.data;

public class DataTypes {

	public enum Type {
		String, Date, List
	}
}
