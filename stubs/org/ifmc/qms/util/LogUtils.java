/*
 * Stand-in for the outside framework's LogUtils: writes messages to standard error.
 */
package org.ifmc.qms.util;

public class LogUtils {

	public static void log(String message, String source) {
		System.err.println("[" + source + "] " + message);
	}

	public static void log(String message, String source, int level) {
		log(message, source);
	}

	public static void log(String message, String source, Throwable t) {
		log(message, source);
		if (t != null) {
			t.printStackTrace();
		}
	}
}
