package com.eldano.jhaven.dao.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Whole years between today and a date.
 */
public class AgeCalculation {

	/**
	 * The age in whole years today of someone born on month/day/year (month 1-12; 13 is January of
	 * the next year, as for a month-and-year birth date taken on the first of the next month).
	 * Null for a year that cannot be a birth year: before year 1 or after this year.
	 */
	public static Integer getAge(int month, int day, int year) {
		Calendar today = Calendar.getInstance();
		if (year < 1 || year > today.get(Calendar.YEAR)) {
			return null;
		}
		Calendar birth = Calendar.getInstance();
		birth.clear();
		birth.set(year, month - 1, day);
		return Integer.valueOf(wholeYears(birth, today));
	}

	/**
	 * Whole years from today until the date (negative for a past date); 0 for null.
	 */
	public static float getFutureYearDiff(Date date) {
		if (date == null) {
			return 0;
		}
		Calendar until = Calendar.getInstance();
		until.setTime(date);
		return wholeYears(Calendar.getInstance(), until);
	}

	private static int wholeYears(Calendar from, Calendar to) {
		int years = to.get(Calendar.YEAR) - from.get(Calendar.YEAR);
		if (to.get(Calendar.MONTH) < from.get(Calendar.MONTH)
				|| (to.get(Calendar.MONTH) == from.get(Calendar.MONTH)
						&& to.get(Calendar.DAY_OF_MONTH) < from.get(Calendar.DAY_OF_MONTH))) {
			years--;
		}
		return years;
	}
}
