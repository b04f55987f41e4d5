package com.eldano.jhaven.dao.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.ifmc.qms.search.util.Operator;
import org.ifmc.qms.search.util.SearchCriteria;
import org.ifmc.qms.ui.model.attribute.editor.PropertyEditor;

import com.eldano.jhaven.admin.util.AdminUtil;
import com.eldano.jhaven.admin.util.ProviderContentAndLabelProvider;
import com.eldano.jhaven.dao.dt.Branch;
import com.eldano.jhaven.dao.dt.Provider;

/**
 * Maps the questions of the "Branch" data model to Branch properties: form fields, the branch
 * search and the branch table.
 */
public class BranchMap {

	private static final Operator[] CODE_OPS = { Operator.EQ, Operator.NE };

	/** Question name to the Branch property (getter name without "get"). */
	private static final Map<String, String> METHODS = new LinkedHashMap<String, String>();
	/** Searchable property to its label. */
	private static final Map<String, String> DESCRIPTIONS = new LinkedHashMap<String, String>();

	static {
		METHODS.put("B_AGENCY", "Provider");
		METHODS.put("M0016", "BranchId");
		METHODS.put("B_STATE", "StateCode");

		DESCRIPTIONS.put("provider", "Agency");
		DESCRIPTIONS.put("branchId", "Branch ID");
		DESCRIPTIONS.put("stateCode", "Branch State");
	}

	private static final String[] COLUMNS = { "Agency ID", "Agency Name", "Branch ID", "Branch State" };

	private static SearchCriteria branchSC;

	/** The Branch ID criterion (its list names the branches) that loadSearchArea offers. */
	public static void setBranchSC(SearchCriteria sc) {
		branchSC = sc;
	}

	public static SearchCriteria getBranchSC() {
		return branchSC;
	}

	/**
	 * The branch search area: the Branch ID criterion set with setBranchSC, the agency (listed by
	 * provider) and the branch state. Builds no widgets until its createControl.
	 */
	public static SearchArea loadSearchArea(ProviderContentAndLabelProvider provider) {
		return new SearchArea(new SearchCriteria[] { branchSC,
				new SearchCriteria("provider", DESCRIPTIONS.get("provider"), CODE_OPS, provider, provider,
						SearchCriteria.COMBO),
				new SearchCriteria("stateCode", "B_STATE", DESCRIPTIONS.get("stateCode"), CODE_OPS,
						SearchCriteria.TEXT) });
	}

	public static Map<String, String> getDescriptions() {
		return DESCRIPTIONS;
	}

	public static Map<String, String> getMethodHashMap() {
		return METHODS;
	}

	/** The Branch getter name, without "get", of a question. */
	public static String getMethodNameFromFormName(String formName) {
		return METHODS.get(formName);
	}

	public static String[] getTableColumnNames() {
		return COLUMNS.clone();
	}

	/** The cell of a column (see getTableColumnNames), never null. */
	public static Object getDesc(Branch b, int column, boolean display) {
		Provider p = b.getProvider();
		Object value;
		switch (column) {
			case 0:
				value = p == null ? null : p.getFacilityId();
				break;
			case 1:
				value = p == null ? null : p.getFacilityName();
				break;
			case 2:
				value = b.getBranchId();
				break;
			default:
				value = b.getStateCode();
		}
		return value == null ? "" : value;
	}

	/**
	 * Shows the branch's stored value of one question in its form editor: the state by its
	 * answer description, the agency (B_AGENCY) by its display name.
	 */
	public static void refreshFieldWithSavedData(Branch b, Map<String, ?> validationMap, String field) {
		PropertyEditor editor = (PropertyEditor) validationMap.get(field);
		if (editor == null) {
			return;
		}
		if (field.equals("B_AGENCY")) {
			Provider provider = b.getProvider();
			editor.setValue(provider == null ? null : AdminUtil.getSingleDisplayProviderName(provider));
		}
		else {
			MapSupport.show(editor, MapSupport.read(b, METHODS.get(field)));
		}
	}

	/**
	 * Copies the form value of one question into the branch; an empty field gives "". B_AGENCY is
	 * left to the editor, which resolves the agency itself.
	 */
	public static void collectUserEnteredData(Branch b, Map<String, ?> validationMap, String field) {
		PropertyEditor editor = (PropertyEditor) validationMap.get(field);
		if (editor != null && !field.equals("B_AGENCY")) {
			MapSupport.write(b, METHODS.get(field), MapSupport.entered(editor));
		}
	}
}
