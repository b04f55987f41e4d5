/*
 * Stand-in for the outside framework's DateUtils: formats a date with a SimpleDateFormat pattern.
 */
package org.ifmc.qms.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

	public static String getDate(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}
}
