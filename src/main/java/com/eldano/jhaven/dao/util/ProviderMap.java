package com.eldano.jhaven.dao.util;

import java.text.SimpleDateFormat;

import org.ifmc.qms.search.util.Operator;
import org.ifmc.qms.search.util.SearchCriteria;

import com.eldano.jhaven.dao.dt.Provider;

/**
 * Maps the agency (Provider) to its search, its table columns and the descriptions of the
 * "Agency" data model's answers.
 */
public class ProviderMap {

	private static final Operator[] TEXT_OPS = { Operator.EQ, Operator.NE, Operator.CONTAINS };

	private static final String[] COLUMNS = { "Agency ID", "Agency Name", "City", "State", "CCN", "NPI",
			"Termination Date" };

	/** The agency search area (agency ID, name, state). Builds no widgets until its createControl. */
	public static SearchArea loadSearchArea() {
		return new SearchArea(new SearchCriteria[] {
				new SearchCriteria("facilityId", "HHA_ACY_ID", "Agency ID", TEXT_OPS, SearchCriteria.TEXT),
				new SearchCriteria("facilityName", "ACY_NAME", "Agency Name", TEXT_OPS, SearchCriteria.TEXT),
				new SearchCriteria("facilityStateCode", "ACY_ST", "State", TEXT_OPS, SearchCriteria.TEXT) });
	}

	public static String[] getTableColumnNames() {
		return COLUMNS.clone();
	}

	/**
	 * The cell of a column (see getTableColumnNames), never null. With display true the state
	 * shows its answer description.
	 */
	public static Object getDesc(Provider p, int column, boolean display) {
		Object value;
		switch (column) {
			case 0:
				value = p.getFacilityId();
				break;
			case 1:
				value = p.getFacilityName();
				break;
			case 2:
				value = p.getFacilityCity();
				break;
			case 3:
				value = display && p.getFacilityStateCode() != null ? getDesc("ACY_ST", p.getFacilityStateCode())
						: p.getFacilityStateCode();
				break;
			case 4:
				value = p.getFacilityCmsCertificationNumber();
				break;
			case 5:
				value = p.getFacilityNationalProviderId();
				break;
			default:
				value = p.getTerminationDate() == null ? null
						: new SimpleDateFormat("MM-dd-yyyy").format(p.getTerminationDate());
		}
		return value == null ? "" : value;
	}

	/**
	 * The description of the answer named code of an "Agency" question (e.g. ACY_ST "IA" gives
	 * the state's description), or code when no answer has that name.
	 */
	public static String getDesc(String questionName, String code) {
		return MapSupport.answerDescription(MapSupport.question("Agency", questionName), code);
	}
}
