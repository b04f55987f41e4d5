// Stand-in for the outside framework's search operator: how a search criterion compares a
// record's value with the value the user entered.
package org.ifmc.qms.search.util;

public enum Operator {
	EQ("equals"), NE("not equals"), CONTAINS("contains");

	private final String label;

	Operator(String label) {
		this.label = label;
	}

	/** The text shown in the operator combo of the search area. */
	public String getLabel() {
		return label;
	}
}
