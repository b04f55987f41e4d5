/*
 * Stand-in for the outside framework's session: named attributes of the signed-in session.
 */
package org.ifmc.qms.session;

public interface ISession {

	Object getAttribute(String name);

	void setAttribute(String name, Object value);
}
