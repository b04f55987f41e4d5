/*
 * Stand-in for the outside framework's SessionManager: one session per perspective id, kept for
 * the life of the program. The sign-in stand-in fills "USER" and "enable508features".
 */
package org.ifmc.qms.session;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionManager {

	private static final SessionManager INSTANCE = new SessionManager();

	private final Map<String, ISession> sessions = new ConcurrentHashMap<String, ISession>();

	public static SessionManager newInstance() {
		return INSTANCE;
	}

	public ISession getSession(String perspectiveId) {
		return sessions.computeIfAbsent(perspectiveId, id -> new ISession() {
			private final Map<String, Object> attributes = new HashMap<String, Object>();

			public synchronized Object getAttribute(String name) {
				return attributes.get(name);
			}

			public synchronized void setAttribute(String name, Object value) {
				attributes.put(name, value);
			}
		});
	}
}
