/*
 * Stand-in for the outside framework's FormValidator: checks form values against one rule set (made by
 * FormValidatorFactory). A rule checks one field: required, maxLength, pattern (the whole value must match
 * the regular expression) or date (MM-DD-YYYY, a real date). Only required looks at a blank value (null,
 * empty list, or text without letters and digits such as the empty date mask "  -  -    ").
 */
package org.ifmc.qms.form.validation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.ifmc.qms.edit.engine.data.ValidationError;

public class FormValidator {

	/** One rule of a rule set. */
	static class Rule {
		private static final List<String> CHECKS = Arrays.asList("required", "maxLength", "pattern", "date");
		final String code;
		final String field;
		final String check;
		final String message;
		private int limit;
		private Pattern pattern;

		Rule(String code, String field, String check, String value, String message) {
			if (!CHECKS.contains(check)) {
				throw new IllegalArgumentException("Unknown check " + check + " in rule " + code);
			}
			this.code = code;
			this.field = field;
			this.check = check;
			this.message = message;
			if (check.equals("maxLength")) {
				limit = Integer.parseInt(value);
			} else if (check.equals("pattern")) {
				pattern = Pattern.compile(value);
			}
		}

		boolean accepts(Object value) {
			boolean blank = isBlank(value);
			if (check.equals("required")) {
				return !blank;
			}
			if (blank) {
				return true;
			}
			String text = value.toString();
			if (check.equals("maxLength")) {
				return text.length() <= limit;
			}
			if (check.equals("pattern")) {
				return pattern.matcher(text).matches();
			}
			return isDate(text);
		}
	}

	private final List<Rule> rules;

	FormValidator(List<Rule> rules) {
		this.rules = rules;
	}

	/** Checks every rule, as for a save: validate(fields, true). */
	public List<ValidationError> validate(Map<String, FormData> fields) {
		return validate(fields, true);
	}

	/**
	 * Checks the rules of the fields in the map (by field name) that are handed over for validation
	 * (FormData.isValidate()); the rules of fields not in the map are not checked. With saving false (the
	 * check on leaving a field with Tab) the required rules are left out. Returns a new, modifiable list of
	 * the failed rules in rule-set order; empty when all pass.
	 */
	public List<ValidationError> validate(Map<String, FormData> fields, boolean saving) {
		List<ValidationError> errors = new ArrayList<ValidationError>();
		for (Rule rule : rules) {
			FormData data = fields.get(rule.field);
			if (data == null || !data.isValidate() || (!saving && rule.check.equals("required"))) {
				continue;
			}
			if (!rule.accepts(data.getSingleData().getValue())) {
				errors.add(new ValidationError(rule.code, rule.field, rule.message));
			}
		}
		return errors;
	}

	private static boolean isBlank(Object value) {
		if (value instanceof Collection) {
			return ((Collection<?>) value).isEmpty();
		}
		if (value instanceof Object[]) {
			return ((Object[]) value).length == 0;
		}
		return value == null || value.toString().chars().noneMatch(Character::isLetterOrDigit);
	}

	private static boolean isDate(String text) {
		if (!text.matches("\\d{2}-\\d{2}-\\d{4}")) {
			return false;
		}
		SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy");
		format.setLenient(false);
		try {
			format.parse(text);
			return true;
		} catch (ParseException e) {
			return false;
		}
	}
}
