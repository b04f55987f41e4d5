package com.eldano.jhaven.dao.util;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.hibernate.criterion.Restrictions;
import org.ifmc.qms.hibernate.SearchException;
import org.ifmc.qms.hibernate.dao.Alias;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;

import com.eldano.jhaven.dao.PatientDAO;
import com.eldano.jhaven.dao.dt.Patient;

/**
 * The duplicate-patient check: a patient is compared with the patients of an agency. The match
 * rules, tried in this order (texts compared ignoring case; identifiers also ignoring blanks and
 * dashes; an empty value never matches):
 * <ul>
 * <li>1: same patient ID (M0020);</li>
 * <li>3: same SSN (M0064), enhanced when first and last name are the same too;</li>
 * <li>4: same Medicare number (M0063), enhanced likewise;</li>
 * <li>5: same Medicaid number (M0065), enhanced likewise;</li>
 * <li>6: same last name, first name, birth date and gender;</li>
 * <li>9: same last name, first name and birth date, other gender; enhanced when the middle initial
 * is the same too;</li>
 * <li>10: same last name, first name, gender and birth year where one birth date has only the year
 * or month and year; enhanced when the middle initial is the same too;</li>
 * <li>11: same first name, middle initial, birth date and gender, other last name.</li>
 * </ul>
 */
public class PatientUtil {

	private static final int[] RULES = { 1, 3, 4, 5, 6, 9, 10, 11 };

	private List<Patient> candidates = new ArrayList<Patient>();

	/** Reads the patients of the agency that residentMatchCriteria compares with. */
	public void cacheLastNames(String providerId) throws SearchException {
		CriteriaQuery query = new CriteriaQuery();
		query.add(new Alias("provider", "prov"));
		query.add(Restrictions.eq("prov.id", providerId));
		candidates = new PatientDAO().find(query);
	}

	/**
	 * The first match of the patient among the read patients (an existing patient is not
	 * compared with itself): [matching Patient, Integer rule, Boolean enhanced], or null.
	 */
	public ArrayList<Object> residentMatchCriteria(Patient p, boolean isExisting) {
		for (int rule : RULES) {
			for (Patient other : candidates) {
				if (isExisting && p.getId() != null && p.getId().equalsIgnoreCase(other.getId())) {
					continue;
				}
				Boolean enhanced = match(rule, p, other);
				if (enhanced != null) {
					return new ArrayList<Object>(Arrays.asList(other, Integer.valueOf(rule), enhanced));
				}
			}
		}
		return null;
	}

	/** Null when the rule does not match, else whether it is an enhanced match. */
	private static Boolean match(int rule, Patient a, Patient b) {
		boolean names = same(text(a.getLastName()), text(b.getLastName()))
				&& same(text(a.getFirstName()), text(b.getFirstName()));
		boolean initial = same(text(a.getMiddleInitial()), text(b.getMiddleInitial()));
		boolean gender = same(text(a.getGenderCode()), text(b.getGenderCode()));
		String birthA = birth(a);
		String birthB = birth(b);
		boolean birth = same(birthA, birthB);
		boolean matched;
		boolean enhanced = false;
		switch (rule) {
			case 1:
				matched = same(id(a.getM0020()), id(b.getM0020()));
				break;
			case 3:
				matched = same(id(a.getM0064()), id(b.getM0064()));
				enhanced = names;
				break;
			case 4:
				matched = same(id(a.getM0063()), id(b.getM0063()));
				enhanced = names;
				break;
			case 5:
				matched = same(id(a.getM0065()), id(b.getM0065()));
				enhanced = names;
				break;
			case 6:
				matched = names && birth && gender;
				break;
			case 9:
				matched = names && birth && !gender;
				enhanced = initial;
				break;
			case 10:
				matched = names && gender && !birth && birthA.length() > 0 && birthB.length() > 0
						&& birthA.substring(6).equals(birthB.substring(6))
						&& (partial(a) || partial(b));
				enhanced = initial;
				break;
			default:
				matched = same(text(a.getFirstName()), text(b.getFirstName())) && initial && birth && gender
						&& !same(text(a.getLastName()), text(b.getLastName()));
		}
		return matched ? Boolean.valueOf(enhanced) : null;
	}

	private static boolean same(String a, String b) {
		return a.length() > 0 && a.equals(b);
	}

	private static String text(String s) {
		return s == null ? "" : s.trim().toUpperCase();
	}

	private static String id(String s) {
		return s == null ? "" : s.replaceAll("[\\s-]", "").toUpperCase();
	}

	private static boolean partial(Patient p) {
		return BirthdateUtil.MONTH_YEAR.equals(p.getBirthDateSubmitCode())
				|| BirthdateUtil.YEAR.equals(p.getBirthDateSubmitCode());
	}

	/** The birth date as shown (e.g. "04-  -1950"), "" when unknown or unreadable. */
	private static String birth(Patient p) {
		try {
			String shown = BirthdateUtil.getDisplayFormattedDateString(p.getBirthDate(), p.getBirthDateSubmitCode());
			return shown.length() == 10 ? shown : "";
		}
		catch (ParseException e) {
			return "";
		}
	}
}
