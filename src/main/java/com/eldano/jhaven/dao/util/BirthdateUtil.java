package com.eldano.jhaven.dao.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Birth dates (M0066). A patient stores the date as MM-dd-yyyy text plus a submit code telling
 * which parts were entered: FULL "MDY" (e.g. 04-15-1950), MONTH_YEAR "MY" (display "04-  -1950",
 * stored 04-01-1950), YEAR "Y" (display "  -  -1950", stored 01-01-1950) and UNKNOWN "-"
 * (display "--------", no date stored).
 */
public class BirthdateUtil {

	public static final String FULL = "MDY";
	public static final String MONTH_YEAR = "MY";
	public static final String YEAR = "Y";
	public static final String UNKNOWN = "-";
	public static final String UNKNOWN_DISPLAY = "--------";
	public static final String STORED_PATTERN = "MM-dd-yyyy";

	private String birthDate;
	private String birthdateSubmitCode;

	/** Converts a date text from one SimpleDateFormat pattern to another. */
	public static String getFormattedDateString(String value, String fromPattern, String toPattern)
			throws ParseException {
		return new SimpleDateFormat(toPattern).format(new SimpleDateFormat(fromPattern).parse(value));
	}

	/** The display pattern of a submit code; a full date for null. */
	public static String getDisplayDatePattern(String submitCode) {
		if (MONTH_YEAR.equals(submitCode)) {
			return "MM-  -yyyy";
		}
		if (YEAR.equals(submitCode)) {
			return "  -  -yyyy";
		}
		if (UNKNOWN.equals(submitCode)) {
			return UNKNOWN_DISPLAY;
		}
		return STORED_PATTERN;
	}

	/**
	 * The M0066 field text of a stored birth date, e.g. "1-01-2004" with "MDY" gives
	 * "01-01-2004", with "Y" "  -  -2004"; "" when no date is stored.
	 */
	public static String getDisplayFormattedDateString(String birthDate, String submitCode)
			throws ParseException {
		if (UNKNOWN.equals(submitCode)) {
			return UNKNOWN_DISPLAY;
		}
		if (birthDate == null) {
			return "";
		}
		return getFormattedDateString(birthDate, STORED_PATTERN, getDisplayDatePattern(submitCode));
	}

	/**
	 * Reads an M0066 field text (trimmed or not): "04-15-1950", "04-  -1950", "  -  -1950" or
	 * "--------". Any other text leaves the date and the code null.
	 */
	public void calcBirthDate(String displayText) {
		birthDate = null;
		birthdateSubmitCode = null;
		String t = displayText == null ? "" : displayText.trim();
		if (t.equals(UNKNOWN_DISPLAY)) {
			birthdateSubmitCode = UNKNOWN;
			return;
		}
		if (t.startsWith("-")) {
			t = "  " + t;
		}
		if (t.length() != 10 || t.charAt(2) != '-' || t.charAt(5) != '-' || !digits(t.substring(6))) {
			return;
		}
		String month = t.substring(0, 2);
		String day = t.substring(3, 5);
		if (month.trim().isEmpty() && day.trim().isEmpty()) {
			birthdateSubmitCode = YEAR;
			birthDate = "01-01-" + t.substring(6);
		}
		else if (digits(month) && day.trim().isEmpty()) {
			birthdateSubmitCode = MONTH_YEAR;
			birthDate = month + "-01-" + t.substring(6);
		}
		else if (digits(month) && digits(day)) {
			birthdateSubmitCode = FULL;
			birthDate = t;
		}
	}

	/** The stored MM-dd-yyyy form of the text given to calcBirthDate, or null. */
	public String getBirthDate() {
		return birthDate;
	}

	/** The submit code of the text given to calcBirthDate, or null. */
	public String getBirthdateSubmitCode() {
		return birthdateSubmitCode;
	}

	private static boolean digits(String s) {
		return s.matches("[0-9]+");
	}
}
