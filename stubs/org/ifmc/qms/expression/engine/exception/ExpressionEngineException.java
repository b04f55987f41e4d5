/*
 * Stand-in for the outside framework's ExpressionEngineException: a validation rule set cannot be loaded.
 */
package org.ifmc.qms.expression.engine.exception;

public class ExpressionEngineException extends Exception {

	private static final long serialVersionUID = 1L;

	public ExpressionEngineException(String message, Throwable cause) {
		super(message, cause);
	}
}
