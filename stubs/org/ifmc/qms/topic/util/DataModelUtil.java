/*
 * Stand-in for the outside framework's DataModelUtil.
 */
package org.ifmc.qms.topic.util;

import com.eldano.jhaven.admin.util.AdminUtil;

public class DataModelUtil {

	/** True when the signed-in user may only look at the data (the View Only role). */
	public static boolean isUserViewOnly() {
		return AdminUtil.isTheUserViewOnly(AdminUtil.getLoggedInUser());
	}
}
