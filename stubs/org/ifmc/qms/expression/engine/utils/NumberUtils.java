/*
 * Stand-in for the outside framework's NumberUtils.
 */
package org.ifmc.qms.expression.engine.utils;

public class NumberUtils {

	/** True when the text is a whole number that fits an int, e.g. "40"; false for null, "" or "4a". */
	public static boolean isNumericInteger(String text) {
		try {
			Integer.parseInt(text);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
