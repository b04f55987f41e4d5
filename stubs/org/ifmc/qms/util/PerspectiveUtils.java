/*
 * Stand-in for the outside framework's PerspectiveUtils. This program has one perspective, and
 * the session is looked up by its id, also where no workbench runs (worker threads, tests).
 */
package org.ifmc.qms.util;

public class PerspectiveUtils {

	public static final String ADMIN_PERSPECTIVE_ID = "com.eldano.jhaven.admin.perspective";

	public static String getCurrentPerspectiveId() {
		return ADMIN_PERSPECTIVE_ID;
	}
}
