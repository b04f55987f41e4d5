/*
 * Checks PatientUtil's duplicate-patient rules against one stored patient of a new agency.
 * cacheLastNames loads that agency's patients once, and residentMatchCriteria then grades each
 * candidate. Element 1 of the result is the rule number and element 2 the enhanced flag. A null
 * result means no rule matched.
 */
package com.eldano.jhaven.dao.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.eldano.jhaven.dao.PatientDAO;
import com.eldano.jhaven.dao.ProviderDAO;
import com.eldano.jhaven.dao.dt.Patient;
import com.eldano.jhaven.dao.dt.Provider;
import com.eldano.jhaven.test.TestSupport;

/** The duplicate-patient match rules, compared with the patients of one agency. */
public class PatientUtilTest {

	@Test
	public void matchRules() throws Exception {
		TestSupport.signIn();
		Provider agency = new Provider();
		agency.setFacilityId("PU1");
		agency.setFacilityName("Match Agency");
		new ProviderDAO().save(agency);
		Patient stored = patient("P-1", "Ann", "B", "Lee", "04-15-1950", "2");
		stored.setM0064("123-45-6789");
		stored.setM0063("A1");
		stored.setProvider(agency);
		new PatientDAO().save(stored);
		PatientUtil util = new PatientUtil();
		// Must come after the stored patient is saved, or the cache has nothing to match against.
		util.cacheLastNames(agency.getId());

		// " p1" still matches "P-1" under rule 1, although the case, spacing and dash differ and
		// every other field differs too.
		assertMatch(util, patient(" p1", "Zoe", "", "Kay", "01-01-1960", "1"), 1, false);
		Patient ssn = patient("P2", "Ann", "", "Lee", "01-01-1960", "1");
		ssn.setM0064("123456789");
		// The SSN without dashes matches the stored dashed form, giving rule 3, enhanced.
		assertMatch(util, ssn, 3, true);
		Patient medicare = patient("P2", "Zoe", "", "Kay", "01-01-1960", "1");
		medicare.setM0063("a-1");
		// "a-1" matches the stored Medicare number "A1", giving rule 4.
		assertMatch(util, medicare, 4, false);
		// Names that differ only in case, with the same birth date and gender, give rule 6.
		assertMatch(util, patient("P2", "ann", "", "LEE", "04-15-1950", "2"), 6, false);
		// Everything matches except gender, giving rule 9, enhanced.
		assertMatch(util, patient("P2", "Ann", "B", "Lee", "04-15-1950", "1"), 9, true);
		Patient year = patient("P2", "Ann", "B", "Lee", "01-01-1950", "2");
		// With a year-only birth date, 01-01-1950 agrees with 04-15-1950 by year, giving rule 10.
		year.setBirthDateSubmitCode(BirthdateUtil.YEAR);
		assertMatch(util, year, 10, true);
		assertMatch(util, patient("P2", "Ann", "B", "Ray", "04-15-1950", "2"), 11, false);
		assertNull(util.residentMatchCriteria(patient("P2", "Zoe", "", "Kay", "04-15-1950", "2"), false));
		// The stored patient compared with the flag set to true gives no match.
		assertNull(util.residentMatchCriteria(stored, true));
	}

	private static void assertMatch(PatientUtil util, Patient p, int rule, boolean enhanced) {
		List<Object> match = util.residentMatchCriteria(p, false);
		// Element 0 of the result is not checked, only the rule and the enhanced flag.
		assertEquals(Arrays.asList(rule, enhanced), match.subList(1, 3));
	}

	private static Patient patient(String id, String first, String initial, String last, String birth, String gender) {
		Patient p = new Patient();
		p.setM0020(id);
		p.setFirstName(first);
		p.setMiddleInitial(initial);
		p.setLastName(last);
		p.setBirthDate(birth);
		p.setBirthDateSubmitCode(BirthdateUtil.FULL);
		p.setGenderCode(gender);
		return p;
	}
}
