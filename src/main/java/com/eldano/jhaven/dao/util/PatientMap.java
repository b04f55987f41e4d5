package com.eldano.jhaven.dao.util;

import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.ifmc.qms.search.util.Operator;
import org.ifmc.qms.search.util.SearchCriteria;
import org.ifmc.qms.ui.model.attribute.editor.PropertyEditor;

import com.eldano.jhaven.admin.util.AdminUtil;
import com.eldano.jhaven.admin.util.ProviderContentAndLabelProvider;
import com.eldano.jhaven.dao.dt.Patient;
import com.eldano.jhaven.dao.dt.Provider;

/**
 * Maps the questions of the "Patient" data model to Patient properties: form fields, the
 * patient search and the patient table.
 */
public class PatientMap {

	private static final Operator[] TEXT_OPS = { Operator.EQ, Operator.NE, Operator.CONTAINS };
	private static final Operator[] CODE_OPS = { Operator.EQ, Operator.NE };

	/** Question name to the Patient property (getter name without "get"). */
	private static final Map<String, String> METHODS = new LinkedHashMap<String, String>();
	/** Searchable property to its label. */
	private static final Map<String, String> DESCRIPTIONS = new LinkedHashMap<String, String>();

	static {
		METHODS.put("P_AGENCY", "Provider");
		METHODS.put("M0020", "M0020");
		METHODS.put("M0040_FNAME", "FirstName");
		METHODS.put("M0040_MI", "MiddleInitial");
		METHODS.put("M0040_LNAME", "LastName");
		METHODS.put("M0040_SUFFIX", "Suffix");
		METHODS.put("M0066", "BirthDate");
		METHODS.put("M0069", "GenderCode");
		METHODS.put("M0050", "State");
		METHODS.put("M0060", "M0060");
		METHODS.put("HIDE_PT", "HideResident");
		METHODS.put("M0063", "M0063");
		METHODS.put("M0063_NA", "M0063Na");
		METHODS.put("M0064", "M0064");
		METHODS.put("M0064_UK", "M0064Uk");
		METHODS.put("M0065", "M0065");
		METHODS.put("M0065_NA", "M0065Na");
		METHODS.put("M0018", "M0018");
		METHODS.put("M0018_UK", "M0018Uk");
		METHODS.put("M0140", "M0140");
		METHODS.put("M0150", "M0150");
		METHODS.put("M0150_O", "M0150O");

		DESCRIPTIONS.put("provider", "Agency");
		DESCRIPTIONS.put("lastName", "Last Name");
		DESCRIPTIONS.put("firstName", "First Name");
		DESCRIPTIONS.put("m0020", "Patient ID");
		DESCRIPTIONS.put("birthDate", "Birth Date");
		DESCRIPTIONS.put("genderCode", "Gender");
		DESCRIPTIONS.put("state", "State");
		DESCRIPTIONS.put("m0063", "Medicare Number");
		DESCRIPTIONS.put("m0065", "Medicaid Number");
		DESCRIPTIONS.put("m0064", "SSN");
		DESCRIPTIONS.put("hideResident", "Hide hidden patients");
	}

	private static final String[] COLUMNS = { "Agency ID", "First Name", "MI", "Last Name", "Suffix", "Patient ID",
			"Medicare Number", "Medicaid Number", "SSN", "Gender", "Birth Date", "State", "Hidden" };

	/**
	 * The patient search area: agency (listed by provider; none when null), names, identifiers,
	 * birth date (MM-DD-YYYY), gender, state, and the "Hide hidden patients" box (checked).
	 * Builds no widgets until its createControl.
	 */
	public static SearchArea loadSearchArea(ProviderContentAndLabelProvider provider) {
		SearchCriteria hidden = new SearchCriteria("hideResident", "HIDE_PT", DESCRIPTIONS.get("hideResident"),
				CODE_OPS, SearchCriteria.CHECK);
		hidden.setValue(Boolean.TRUE);
		return new SearchArea(new SearchCriteria[] {
				new SearchCriteria("provider", DESCRIPTIONS.get("provider"), CODE_OPS, provider, provider,
						SearchCriteria.COMBO),
				text("lastName", "M0040_LNAME", TEXT_OPS), text("firstName", "M0040_FNAME", TEXT_OPS),
				text("m0020", "M0020", TEXT_OPS), text("birthDate", "M0066", CODE_OPS),
				text("genderCode", "M0069", CODE_OPS), text("state", "M0050", CODE_OPS),
				text("m0063", "M0063", TEXT_OPS), text("m0065", "M0065", TEXT_OPS), text("m0064", "M0064", TEXT_OPS),
				hidden });
	}

	private static SearchCriteria text(String property, String question, Operator[] ops) {
		return new SearchCriteria(property, question, DESCRIPTIONS.get(property), ops, SearchCriteria.TEXT);
	}

	public static Map<String, String> getDescriptions() {
		return DESCRIPTIONS;
	}

	public static Map<String, String> getMethodHashMap() {
		return METHODS;
	}

	public static String[] getTableColumnNames() {
		return COLUMNS.clone();
	}

	/**
	 * The cell of a column (see getTableColumnNames), never null; the birth date (column 10) as
	 * stored (MM-dd-yyyy). With display true the gender shows its answer description.
	 */
	public static Object getDesc(Patient p, int column, boolean display) {
		Object value;
		switch (column) {
			case 0:
				value = p.getProvider() == null ? null : p.getProvider().getFacilityId();
				break;
			case 1:
				value = p.getFirstName();
				break;
			case 2:
				value = p.getMiddleInitial();
				break;
			case 3:
				value = p.getLastName();
				break;
			case 4:
				value = p.getSuffix();
				break;
			case 5:
				value = p.getM0020();
				break;
			case 6:
				value = p.getM0063();
				break;
			case 7:
				value = p.getM0065();
				break;
			case 8:
				value = p.getM0064();
				break;
			case 9:
				value = display && p.getGenderCode() != null
						? MapSupport.answerDescription(MapSupport.question("Patient", "M0069"), p.getGenderCode())
						: p.getGenderCode();
				break;
			case 10:
				value = p.getBirthDate();
				break;
			case 11:
				value = p.getState();
				break;
			default:
				value = p.getHideResident() == 1 ? "Yes" : "";
		}
		return value == null ? "" : value;
	}

	/**
	 * Shows the patient's stored value of one question in its form editor: answer descriptions
	 * for combos, the birth date in its display form ("--------" for an unknown one), the agency
	 * by its display name.
	 */
	public static void refreshFieldWithSavedData(Patient p, Map<String, ?> validationMap, String field) {
		PropertyEditor editor = (PropertyEditor) validationMap.get(field);
		if (editor == null) {
			return;
		}
		if (field.equals("P_AGENCY")) {
			Provider provider = p.getProvider();
			editor.setValue(provider == null ? null : AdminUtil.getSingleDisplayProviderName(provider));
		}
		else if (field.equals("M0066")) {
			try {
				editor.setValue(BirthdateUtil.getDisplayFormattedDateString(p.getBirthDate(), p.getBirthDateSubmitCode()));
			}
			catch (ParseException e) {
				editor.setValue(p.getBirthDate());
			}
		}
		else {
			MapSupport.show(editor, MapSupport.read(p, METHODS.get(field)));
		}
	}

	/**
	 * Copies the form value of one question into the patient ("" for an empty field; the birth
	 * date in its stored MM-dd-yyyy form). P_AGENCY is left to the editor, which resolves the
	 * agency itself.
	 */
	public static void collectUserEnteredData(Patient p, Map<String, ?> validationMap, String field) {
		PropertyEditor editor = (PropertyEditor) validationMap.get(field);
		if (editor == null || field.equals("P_AGENCY")) {
			return;
		}
		if (field.equals("M0066")) {
			BirthdateUtil birthdate = new BirthdateUtil();
			birthdate.calcBirthDate(MapSupport.entered(editor));
			p.setBirthDate(birthdate.getBirthDate());
		}
		else {
			MapSupport.write(p, METHODS.get(field), MapSupport.entered(editor));
		}
	}

	/**
	 * The form value of a check box or choice list question as stored: "NA"/"UK" or "" for a box,
	 * the comma-separated answer names (e.g. "1,3") for a list; "" when the field is absent.
	 */
	public static Object checkBoxValue(String field, Map<String, ?> validationMap) {
		PropertyEditor editor = (PropertyEditor) validationMap.get(field);
		return editor == null ? "" : MapSupport.entered(editor);
	}
}
