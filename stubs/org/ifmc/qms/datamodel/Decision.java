/*
 * Stand-in for the outside framework's data-model Decision: a yes/no setting of a question.
 */
package org.ifmc.qms.datamodel;

public enum Decision {
	TRUE, FALSE
}
