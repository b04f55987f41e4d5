package com.eldano.jhaven.admin.ui.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.eldano.jhaven.admin.ui.model.ProviderPreferencesModel.SelectedMeasures;
import com.eldano.jhaven.test.TestSupport;

/** The rules of the preferences page: period order and label, and how measure selections merge. */
public class ProviderPreferencesModelTest {

	private final ProviderPreferencesModel model = new ProviderPreferencesModel();

	@BeforeClass
	public static void useTheTestDatabase() {
		TestSupport.signIn();
	}

	/** The project's periods, newest start first, as "MM/dd/yyyy - MM/dd/yyyy (version)". */
	@Test
	public void periodsAreListedNewestFirstWithDatesAndVersion() {
		assertEquals(Arrays.asList("01/01/2015 - 12/31/2019 (2.10)", "01/01/2010 - 12/31/2014 (2.00)"),
				model.getTimePeriodDisplay());
		assertEquals("2.10", model.getNTimePeriods(true).iterator().next().getVersion().toString());
	}

	/** A topic that the period's map does not hold has no rule (a saved topic of another period). */
	@Test
	public void aTopicOutsideThePeriodHasNoRule() {
		model.getTopicMeasuresMap(model.getNTimePeriods(true).iterator().next());
		assertEquals("ADL", model.getTopicRule("Discharge", "ADL").getName());
		assertNull(model.getTopicRule("No such topic", "ADL"));
	}

	/**
	 * A selection merges into an entry of the same topic and version only while that entry is
	 * empty; another version is an entry of its own.
	 */
	@Test
	public void selectionsMergeOnlyIntoAnEmptyEntryOfTheSameTopicAndVersion() {
		model.initializeSelectedMeasures(null);
		model.addSelectedMeasures(selection("Discharge", "2.10"));
		model.addSelectedMeasures(selection("Discharge", "2.10", "TRACK", "EMRG"));
		model.addSelectedMeasures(selection("Discharge", "2.10", "ADL"));
		model.addSelectedMeasures(selection("Discharge", "2.00", "ADL"));
		List<SelectedMeasures> merged = model.getSelectedMeasures();
		assertEquals(2, merged.size());
		assertEquals(Arrays.asList("TRACK", "EMRG"), merged.get(0).getTopicRules());
		assertEquals(Arrays.asList("ADL"), merged.get(1).getTopicRules());
	}

	private SelectedMeasures selection(String topic, String version, String... codes) {
		return model.new SelectedMeasures(topic, new ArrayList<String>(Arrays.asList(codes)), version);
	}
}
