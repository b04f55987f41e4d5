/*
 * Stand-in for the outside framework's LoginTimeOutManager: this program has no session timeout,
 * so a sign-in lasts until the program exits and no save or delete is ever cut off by a timeout.
 */
package org.ifmc.qms.security.ui.timeout;

public class LoginTimeOutManager {

	public static boolean isSessionTimedOut() {
		return false;
	}
}
