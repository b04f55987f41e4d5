/*
 * Stand-in for the outside framework's ValidationError: a failed validation rule.
 */
package org.ifmc.qms.edit.engine.data;

public class ValidationError {

	private final String code;
	private final String message;

	public ValidationError(String code, String field, String message) {
		this.code = code;
		this.message = message;
	}

	/** The rule code, e.g. "03980002". */
	public String getCode() {
		return code;
	}

	/** The text to show: the code, a space and the rule's message. */
	public String getMessage() {
		return code + " " + message;
	}

	@Override
	public String toString() {
		return getMessage();
	}
}
