package com.eldano.jhaven.formvalidation;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The data-model questions whose values the editors copy between the form and the stored record (through
 * PatientMap and BranchMap) or lock in view-only mode (agency). The agency combos (P_AGENCY, B_AGENCY) are
 * handled by the editors themselves.
 */
public class FormFields {

	public static final List<String> patientFormFields = Collections.unmodifiableList(Arrays.asList(
			"M0020", "M0040_FNAME", "M0040_MI", "M0040_LNAME", "M0040_SUFFIX", "M0066", "M0069", "M0050", "M0060",
			"HIDE_PT", "M0063", "M0063_NA", "M0064", "M0064_UK", "M0065", "M0065_NA", "M0018", "M0018_UK", "M0140",
			"M0150", "M0150_O"));

	public static final List<String> branchFormFields = Collections.unmodifiableList(Arrays.asList(
			"M0016", "B_STATE"));

	public static final List<String> agencyFormFields = Collections.unmodifiableList(Arrays.asList(
			"HHA_ACY_ID", "ACY_NAME", "ACY_ADDR_1", "ACY_ADDR_2", "ACY_CITY", "ACY_ST", "ACY_ZIP", "ACY_NATL_PRVDR_ID",
			"M0010", "ST_PROV_NUM", "ACY_CNTCT", "ACY_PHONE", "ACY_EXTEN", "AGT_ID", "AGT_NAME", "AGT_ADDR_1",
			"AGT_ADDR_2", "AGT_CITY", "AGT_ST", "AGT_ZIP", "AGT_CNTCT", "AGT_PHONE", "AGT_EXTEN"));
}
