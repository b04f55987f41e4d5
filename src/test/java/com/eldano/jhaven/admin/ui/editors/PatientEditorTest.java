/*
 * Tests for the Patient editor, run against the test database. Four shared agencies are stored
 * once per class. Each test gets a freshly opened editor, which is disposed afterwards together
 * with any queued dialog answers. Tests store their own patients and assessments through the DAOs,
 * drive the editor through its field editors, buttons, search listener and doSave, and then check
 * both the widgets and the stored rows. The helpers at the end hide the widget lookups and the
 * pumping of pending UI events. Dialogs are answered by queuing a button label with
 * TestSupport.answer before the step that opens them; their texts are read back from
 * TestSupport.dialogs.
 */
package com.eldano.jhaven.admin.ui.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.hibernate.criterion.Restrictions;
import org.ifmc.qms.datamodel.Category;
import org.ifmc.qms.datamodel.Question;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;
import org.ifmc.qms.search.ui.util.SearchEvent;
import org.ifmc.qms.search.util.Operator;
import org.ifmc.qms.search.util.SearchCriteria;
import org.ifmc.qms.ui.model.attribute.editor.MultipleChoiceFieldEditor2d;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.eldano.jhaven.admin.ui.Messages;
import com.eldano.jhaven.admin.util.AdminUtil;
import com.eldano.jhaven.app.PluginResourceManager;
import com.eldano.jhaven.dao.AuditTableDAO;
import com.eldano.jhaven.dao.PatientDAO;
import com.eldano.jhaven.dao.ProviderDAO;
import com.eldano.jhaven.dao.TopicDAO;
import com.eldano.jhaven.dao.dt.Patient;
import com.eldano.jhaven.dao.dt.Provider;
import com.eldano.jhaven.dao.dt.Topic;
import com.eldano.jhaven.dao.util.BirthdateUtil;
import com.eldano.jhaven.test.TestSupport;
import com.eldano.qutf.ui.model.attribute.editor.AbstractChoiceItem;

/** What the Patient editor does and the rules it rests on, on the test database. */
public class PatientEditorTest {

	/**
	 * Agencies shared by all tests: closed carries a termination date for the terminated-facility
	 * check, and renamed is the only one whose facility ID a test changes, so the others keep
	 * their IDs.
	 */
	private static Provider agency, other, closed, renamed;

	/**
	 * Counter shared by agency() and last(); each call of either advances it, so every facility ID
	 * and last name made in one run differs from the earlier ones.
	 */
	private static int count;

	private PatientEditor editor;

	@BeforeClass
	public static void agencies() throws Exception {
		TestSupport.workbench();
		TestSupport.signIn();
		agency = agency(null);
		other = agency(null);
		// 86400000 ms is 24 hours, so this agency's termination date lies one day in the past.
		closed = agency(new Date(System.currentTimeMillis() - 86400000L));
		renamed = agency(null);
	}

	@Before
	public void open() throws Exception {
		// A new editor per test keeps the form and table state from one test away from the next.
		editor = TestSupport.open(new PatientEditor(), "Patient");
	}

	@After
	public void close() {
		// Dropped answers here keep a test that opened fewer dialogs than expected from passing
		// its leftover answers to the next test.
		TestSupport.clearAnswers();
		editor.dispose();
	}

	/** A field for every question of the "Patient" model, one form per category, the Actions box. */
	@Test
	public void opensWithFormsAndActions() throws Exception {
		// Collects the texts of every Group in the editor's shell, nested groups included.
		List<String> forms = groups(editor.getTableViewer().getTable().getShell(), new ArrayList<String>());
		for (Category c : new PluginResourceManager().loadModelResources("Patient").getModel().getCategory()) {
			assertTrue(forms.contains(c.getDescription()));
			for (Question q : c.getQuestion()) {
				// A question with no display type gets no field, so only questions that have one
				// must have an editor.
				assertTrue(q.getName(), q.getDisplayType() == null || editor.getEditor(q.getName()) != null);
			}
		}
		assertTrue(forms.contains("Actions"));
		assertTrue(button("AddPatient").isEnabled());
		String last = last();
		// The patient is stored but not yet searched for, so no row is selected and View
		// Assessments stays disabled.
		patient(last, agency);
		assertFalse(button("ViewAssessments").isEnabled());
		show(last);
		assertTrue(button("AddAbstraction").isEnabled() && button("DeletePatient").isEnabled()
				&& button("ViewAssessments").isEnabled());
	}

	/** A search lists the matches 100 a page, hidden patients left out; no match gives the no-data message. */
	@Test
	public void searchPagesMatchesWithoutHidden() throws Exception {
		Provider own = agency(null);
		// The bounds 0 and 100 are both inclusive, so 101 visible patients are stored, one more
		// than a page holds.
		for (int i = 0; i <= 100; i++) {
			patient("Many", own);
		}
		// The 102nd patient with this agency is hidden, so the search must still find exactly 101
		// matches.
		Patient hidden = patient("Many", own);
		hidden.setHideResident(1);
		new PatientDAO().save(hidden);
		Table table = editor.getTableViewer().getTable();
		search(by("provider", own), by("hideResident", Boolean.TRUE));
		assertEquals(100, table.getItemCount());
		// The second page holds the one match left over.
		TestSupport.click(TestSupport.find(table.getShell(), b -> "Next >".equals(b.getText())));
		assertEquals(1, table.getItemCount());
		// After a page change the editor shows the patient in the first row of the new page.
		assertEquals(((Patient) editor.getTableViewer().getElementAt(0)).getId(), editor.getPatient().getId());
		// Queued before the search, because a search with no match raises the no-data dialog.
		TestSupport.answer("OK");
		search(by("lastName", last()));
		assertEquals(0, table.getItemCount());
		assertTrue(TestSupport.dialogs.get(0).contains("No data was found.  Please refine your search."));
	}

	/** Selecting a row shows that patient's stored values. */
	@Test
	public void selectingShowsStoredPatient() throws Exception {
		// Two names, so that a later select can prove the form follows the selection.
		String first = last(), second = last();
		patient(first, agency);
		patient(second, agency);
		search(by("provider", agency));
		select(first);
		assertEquals(first, value("M0040_LNAME"));
		// The stored values come from patient(): birth date 04-15-1950 and payer codes "1,3".
		assertEquals("04-15-1950", value("M0066"));
		assertEquals(AdminUtil.getSingleDisplayProviderName(agency), value("P_AGENCY"));
		// M0150 is stored as "1,3", so choices 1 and 3 are selected and 2 is not.
		assertTrue(choice("1 - ").isSelected() && choice("3 - ").isSelected() && !choice("2 - ").isSelected());
		select(second);
		assertEquals(second, value("M0040_LNAME"));
	}

	/** Add Patient, fill, Save stores the patient and lists it, selected. */
	@Test
	public void addPatientStoresAndListsIt() throws Exception {
		String last = last();
		TestSupport.click(button("AddPatient"));
		fill(agency, last);
		// The form shows "2 - Female", while the stored gender is the bare code "2".
		assertTrue(save());
		Patient stored = stored(last).get(0);
		assertEquals("04-15-1950", stored.getBirthDate());
		assertEquals("2", stored.getGenderCode());
		assertEquals(agency.getId(), stored.getProvider().getId());
		// The new patient must be the viewer's selected row once the save completes.
		Object row = ((IStructuredSelection) editor.getTableViewer().getSelection()).getFirstElement();
		assertEquals(stored.getId(), ((Patient) row).getId());
	}

	/** The save checks refuse the mistakes with their messages; nothing is stored. */
	@Test
	public void addRefusesMistakes() throws Exception {
		String last = last();
		fill(agency, last);
		set("M0066", "00-15-1950");
		// Month 00 fails the birth-date check. The same unsaved form is reused for each check,
		// with one field changed each time.
		refused(msg("PatientEditor.BirthDate.InvalidDate"));
		fill(closed, last);
		// fill sets every field again, so here only the agency differs: it is the terminated one.
		refused(msg("PatientEditor.TerminatedFacility.errorMessage"));
		fill(agency, last);
		set("M0063", "   ");
		// Blanks alone are refused as a Medicare number.
		refused(msg("PatientEditor.MedicareNumberInvalid.errorMessage"));
		set("M0063", "");
		set("M0040_FNAME", "");
		// The Medicare number is cleared first so that only the empty first name is wrong.
		refused("First Name is required");
		// None of the refused saves may store a row.
		assertTrue(stored(last).isEmpty());
		fill(agency, last);
		assertTrue(save());
		TestSupport.click(button("AddPatient"));
		fill(agency, last);
		// A second patient with the same values is reported as a duplicate, and the message names
		// the existing patient.
		refused(msg("PatientEditor_DuplicatePatient_message"));
		assertTrue(TestSupport.dialogs.get(0).contains("Ann " + last));
		assertEquals(1, stored(last).size());
	}

	/** A changed field is stored, shown in the row, and shown again after another row. */
	@Test
	public void updateStoresChange() throws Exception {
		String first = last(), second = last();
		patient(first, agency);
		patient(second, agency);
		search(by("provider", agency));
		select(first);
		set("M0063", "A12345");
		assertTrue(save());
		assertEquals("A12345", stored(first).get(0).getM0063());
		// Column 6 of the patient table shows M0063.
		assertEquals("A12345", table().getItem(row(first)).getText(6));
		select(second);
		// The second patient never had a Medicare number, so selecting it must clear the value
		// left from the first.
		assertEquals("", value("M0063"));
		select(first);
		assertEquals("A12345", value("M0063"));
	}

	/** Another agency for a patient without assessments moves the patient. */
	@Test
	public void agencyChangeMovesPatient() throws Exception {
		String last = last();
		// The patient has no assessments, so the agency change moves the stored patient itself.
		Patient p = patient(last, agency);
		show(last);
		set("P_AGENCY", AdminUtil.getSingleDisplayProviderName(other));
		assertTrue(save());
		assertEquals(other.getId(), new PatientDAO().find(p.getId()).getProvider().getId());
	}

	/**
	 * Move decision: an unfinished assessment refuses the move; finished ones are listed in the
	 * confirmation wizard, where Cancel keeps the patient and Finish stores a copy under the new agency.
	 */
	@Test
	public void moveWithAssessments() throws Exception {
		String last = last();
		Patient p = patient(last, agency);
		// An IN_PROGRESS assessment blocks the move; the same unsaved change is then retried after
		// the status changes.
		Topic t = assessment(p, "IN_PROGRESS");
		show(last);
		set("P_AGENCY", AdminUtil.getSingleDisplayProviderName(other));
		refused(msg("PatientEditor.PatientHasExportedAssessments.message"));
		t.setStatus("OUTDATED");
		new TopicDAO().save(t);
		// With only finished assessments the save opens the confirmation wizard; Cancel makes the
		// save report failure.
		TestSupport.answer("Cancel");
		assertFalse(save());
		assertTrue(TestSupport.dialogs.get(0).contains("Ann " + last));
		assertEquals(1, stored(last).size());
		// Finish closes the wizard and OK closes the success message that follows it.
		TestSupport.answer("Finish", "OK");
		assertTrue(save());
		assertTrue(TestSupport.dialogs.get(1).contains("has been moved successfully"));
		// The original patient keeps the old agency, and a copy with the same last name is stored
		// for the new one, giving two rows.
		assertEquals(agency.getId(), new PatientDAO().find(p.getId()).getProvider().getId());
		assertEquals(2, stored(last).size());
	}

	/** Hide Patient checked and saved hides the patient from searches. */
	@Test
	public void hidePatientHidesIt() throws Exception {
		String last = last();
		Patient p = patient(last, agency);
		show(last);
		set("HIDE_PT", "1");
		assertTrue(save());
		assertEquals(1, new PatientDAO().find(p.getId()).getHideResident());
		// The search below finds nothing, so its no-data dialog needs an answer.
		TestSupport.answer("OK");
		// The hideResident criterion leaves hidden patients out, so the just-hidden patient is not
		// listed.
		search(by("lastName", last), by("hideResident", Boolean.TRUE));
		assertEquals(0, table().getItemCount());
	}

	/** Hide check: refused while an assessment is not exported; then each assessment gets a "U" audit row. */
	@Test
	public void hideRefusedUntilAssessmentsExported() throws Exception {
		String last = last();
		Patient p = patient(last, agency);
		// One assessment not yet exported blocks hiding; the exported one alone would not.
		Topic complete = assessment(p, "COMPLETE");
		Topic exported = assessment(p, "EXPORTED");
		show(last);
		set("HIDE_PT", "1");
		refused(msg("PatientEditor.HideResidentInvalid.errorMessage"));
		complete.setStatus("EXPORTED");
		new TopicDAO().save(complete);
		assertTrue(save());
		assertEquals(1, new PatientDAO().find(p.getId()).getHideResident());
		// The successful save writes one "U" audit row for each of the patient's assessments.
		assertEquals(1, audits(complete.getId(), "U"));
		assertEquals(1, audits(exported.getId(), "U"));
	}

	/** Delete lists a patient's assessments and keeps it; else No keeps, Yes deletes with audit "D". */
	@Test
	public void deleteAsksAndDeletes() throws Exception {
		String kept = last(), gone = last();
		// This patient has an exported assessment, so Delete lists it and keeps the patient
		// instead of offering the yes/no question.
		Patient withAssessment = patient(kept, agency);
		assessment(withAssessment, "EXPORTED");
		Patient p = patient(gone, agency);
		show(kept);
		TestSupport.answer("Cancel");
		TestSupport.click(button("DeletePatient"));
		// The message is the formatted delete_single_patient text with first and last name.
		assertTrue(TestSupport.dialogs.get(0).contains(MessageFormat.format(msg("PatientEditor.delete_single_patient"), "Ann", kept)));
		assertNotNull(new PatientDAO().find(withAssessment.getId()));
		show(gone);
		TestSupport.answer("No");
		TestSupport.click(button("DeletePatient"));
		assertNotNull(new PatientDAO().find(p.getId()));
		TestSupport.answer("Yes");
		TestSupport.click(button("DeletePatient"));
		assertNull(new PatientDAO().find(p.getId()));
		assertEquals(1, audits(p.getId(), "D"));
		// After the delete no row is left in the search result, and the form is blanked.
		assertEquals(0, table().getItemCount());
		assertEquals("", value("M0040_LNAME"));
	}

	/** Add Abstraction opens the new-assessment wizard; Finish stores the chosen type for the selected patient. */
	@Test
	public void addAbstractionStoresAssessmentForSelectedPatient() throws Exception {
		String last = last();
		Patient p = patient(last, agency);
		show(last);
		List<String> chosen = new ArrayList<String>();
		// Filter that reacts when any shell is shown. Only the wizard titled New Assessment gets a
		// type picked: index 1 of its first Combo. A Selection event is sent because Combo.select
		// fires no listeners itself. The chosen text is kept for the assertion below.
		Listener choose = e -> {
			if (e.widget instanceof Shell && "New Assessment".equals(((Shell) e.widget).getText())) {
				Combo type = TestSupport.find((Shell) e.widget, Combo.class, c -> true);
				type.select(1);
				type.notifyListeners(SWT.Selection, new Event());
				chosen.add(type.getText());
			}
		};
		// The filter is on the shared Display, so it is removed in finally; otherwise it would
		// stay for later tests.
		TestSupport.display().addFilter(SWT.Show, choose);
		try {
			TestSupport.answer("Finish");
			TestSupport.click(button("AddAbstraction"));
		} finally {
			TestSupport.display().removeFilter(SWT.Show, choose);
		}
		// Assessments are looked up by patient id, so only this patient's new one counts.
		CriteriaQuery q = new CriteriaQuery();
		q.add(Restrictions.eq("patient.id", p.getId()));
		List<Topic> stored = new TopicDAO().find(q);
		assertEquals(1, stored.size());
		assertEquals(chosen.get(0), stored.get(0).getName());
		assertEquals("IN_PROGRESS", stored.get(0).getStatus());
	}

	/** View Assessments lists the assessments of the selected patient only. */
	@Test
	public void viewAssessmentsListsThePatientsAssessments() throws Exception {
		String last = last();
		// The second patient's EXPORTED assessment must not show in this patient's list.
		assessment(patient(last, agency), "COMPLETE");
		assessment(patient(last(), agency), "EXPORTED");
		show(last);
		TestSupport.answer("Close");
		TestSupport.click(button("ViewAssessments"));
		String listed = TestSupport.dialogs.get(0);
		// The list text starts with a header line, then one line per assessment: name, correction
		// number and status.
		assertTrue(listed, listed.startsWith("Assessments of Ann " + last + "\nStart of Care 00 COMPLETE "));
		// Header plus one assessment line makes 2 lines, so the other patient's assessment is
		// absent.
		assertEquals(listed, 2, listed.split("\n").length);
	}

	/** Tab out of the birth date checks it: 00-15-1950 gives its message and the focus stays. */
	@Test
	public void tabChecksBirthDate() {
		set("M0066", "00-15-1950");
		TestSupport.answer("OK");
		// False means the Tab left the focus in the birth-date field.
		assertFalse(tab("M0066"));
		assertTrue(TestSupport.dialogs.get(0).contains(msg("PatientEditor.BirthDate.InvalidDate")));
	}

	/** Birth-date validation: errors keep the focus, warnings and partial dates let it go. */
	@Test
	public void birthDateRules() {
		// Each case is the typed value, the suffix of its PatientEditor.BirthDate message key
		// (null when no dialog is expected), and whether Tab may leave the field. For example,
		// 01-01 of the current year raises the Under18 warning and lets the focus go, while
		// 12-31-2099 raises Today and keeps it.
		String[][] cases = { { "", "Blank", "stay" }, { "12-31-2099", "Today", "stay" }, { "01-01-1850", "Y140", "stay" },
				{ "-  -1850", "Y140", "stay" }, { "--  -", "InvalidDash", "stay" },
				{ "--------", "RequiredWarning", "go" }, { "01-01-" + Calendar.getInstance().get(Calendar.YEAR), "Under18", "go" },
				{ "05-  -1950", null, "go" } };
		for (String[] c : cases) {
			set("M0066", c[0]);
			TestSupport.answer("OK");
			// The typed value is the failure message, so a failing case names itself.
			assertEquals(c[0], "go".equals(c[2]), tab("M0066"));
			if (c[1] == null) {
				assertTrue(c[0], TestSupport.dialogs.isEmpty());
			}
			else {
				assertTrue(c[0], TestSupport.dialogs.get(0).contains(msg("PatientEditor.BirthDate." + c[1])));
			}
		}
	}

	/** UK and 0 exclude the other payers, 11 enables M0150_O, NA blanks and locks the Medicare number. */
	@Test
	public void dependentFields() {
		// Choices are toggled one after another on the same unsaved form, and each one is undone
		// before the next rule is checked.
		choice("1 - ").setSelected(true);
		choice("UK - ").setSelected(true);
		// Selecting UK both clears and disables choice 1.
		assertFalse(choice("1 - ").isSelected() || choice("1 - ").isEnabled());
		choice("UK - ").setSelected(false);
		assertTrue(choice("1 - ").isEnabled());
		choice("0 - ").setSelected(true);
		assertFalse(choice("11 - ").isEnabled());
		choice("0 - ").setSelected(false);
		choice("11 - ").setSelected(true);
		assertTrue(editor.getEditor("M0150_O").getFieldEditor(null).isEnabled());
		choice("11 - ").setSelected(false);
		assertFalse(editor.getEditor("M0150_O").getFieldEditor(null).isEnabled());
		set("M0063", "A1");
		// A typed Medicare number disables the NA box.
		assertFalse(editor.getEditor("M0063_NA").getFieldEditor(null).isEnabled());
		set("M0063", "");
		set("M0063_NA", "NA");
		assertEquals("", value("M0063"));
		// NA blanks M0063, disables it, and also disables payer choice 1.
		assertFalse(editor.getEditor("M0063").getFieldEditor(null).isEnabled() || choice("1 - ").isEnabled());
	}

	/** An agency saved in the Agency editor shows in the listed patients and the agency field. */
	@Test
	public void agencyChangeShowsWithoutSearch() throws Exception {
		String last = last();
		patient(last, renamed);
		show(last);
		// Only the shared renamed agency gets a new facility ID, so the other agencies keep
		// theirs.
		renamed.setFacilityId(renamed.getFacilityId() + "X");
		AdminUtil.getProviderManager().save(renamed, renamed.getId());
		// The pump lets the editor react to the save made outside it before the checks run.
		TestSupport.pump();
		// Column 0 of the patient row shows the agency's facility ID, refreshed without a new
		// search.
		assertEquals(renamed.getFacilityId(), table().getItem(row(last)).getText(0));
		assertEquals(AdminUtil.getSingleDisplayProviderName(renamed), value("P_AGENCY"));
		// A refresh triggered from outside must not mark the form as changed.
		assertFalse(editor.isDirty());
	}

	// ---- helpers

	private static Provider agency(Date terminated) throws Exception {
		Provider p = new Provider();
		// Pre-increment, so the first agency is "PE1" and every later one differs.
		p.setFacilityId("PE" + ++count);
		p.setFacilityName("Patient Test Agency");
		p.setFacilityStateCode("IA");
		p.setTerminationDate(terminated);
		new ProviderDAO().save(p);
		return p;
	}

	/** A new last name (letters only, as the validator wants). */
	private static String last() {
		count++;
		// Two letters from the counter. For example, count 27 gives 27/26%26 = 1 and 27%26 = 1, so
		// "Patbb". Names repeat after 676 values.
		return "Pat" + (char) ('a' + count / 26 % 26) + (char) ('a' + count % 26);
	}

	private static Patient patient(String last, Provider p) throws Exception {
		Patient patient = new Patient();
		patient.setProvider(p);
		// M0020 is "ID" plus the last name; fill() types the same value, so a filled form matches
		// a stored patient.
		patient.setM0020("ID" + last);
		patient.setFirstName("Ann");
		patient.setLastName(last);
		patient.setBirthDate("04-15-1950");
		// The birth date is stored as a full date, the form in which selectingShowsStoredPatient
		// expects it back.
		patient.setBirthDateSubmitCode(BirthdateUtil.FULL);
		patient.setGenderCode("2");
		patient.setState("IA");
		// The payer codes are stored comma-separated; the form shows them as choices 1 and 3.
		patient.setM0150("1,3");
		new PatientDAO().save(patient);
		return patient;
	}

	private static Topic assessment(Patient p, String status) throws Exception {
		Topic t = new Topic();
		t.setPatient(p);
		t.setName("Start of Care");
		t.setStatus(status);
		// The correction number "00" is the one viewAssessments expects in the listed line.
		t.setCorrectionNumber("00");
		t.setEffectiveDate(new Date());
		new TopicDAO().save(t);
		return t;
	}

	/**
	 * Patients matched by exact last name; last() makes each name unique to its test.
	 */
	private static List<Patient> stored(String last) throws Exception {
		CriteriaQuery q = new CriteriaQuery();
		q.add(Restrictions.eq("lastName", last));
		return new PatientDAO().find(q);
	}

	/**
	 * Counts the audit rows for one row key and one event code such as "U" or "D".
	 */
	private static int audits(String key, String event) throws Exception {
		CriteriaQuery q = new CriteriaQuery();
		q.add(Restrictions.eq("atTableKey", key), Restrictions.eq("atEvent", event));
		return new AuditTableDAO().find(q).size();
	}

	private static String msg(String key) {
		return Messages.getString(key);
	}

	private static SearchCriteria by(String field, Object value) {
		// A one-field criterion with only the EQ operator; copy returns the criterion that carries
		// the value to match.
		return new SearchCriteria(field, null, field, new Operator[] { Operator.EQ }, SearchCriteria.TEXT)
				.copy(Operator.EQ, value);
	}

	/** Runs a search as the search area's Search button does. */
	private void search(SearchCriteria... criteria) {
		// Calls the editor's search listener directly with the criteria; the pump then runs the UI
		// work the search leaves queued.
		editor.sl.searchPerformed(new SearchEvent(criteria, false));
		TestSupport.pump();
	}

	/** Searches the patient by last name; its row is loaded. */
	private void show(String last) {
		search(by("lastName", last));
	}

	private Table table() {
		return editor.getTableViewer().getTable();
	}

	private int row(String last) {
		for (int i = 0; i < table().getItemCount(); i++) {
			// The match is on the row element's last name, not on the cell text.
			if (last.equals(((Patient) editor.getTableViewer().getElementAt(i)).getLastName())) {
				return i;
			}
		}
		// fail throws, so the -1 after it is never returned.
		fail(last + " is not listed");
		return -1;
	}

	private void select(String last) {
		// true reveals the row; the pump then lets the selection listener load the form.
		editor.getTableViewer().setSelection(new StructuredSelection(editor.getTableViewer().getElementAt(row(last))), true);
		TestSupport.pump();
	}

	private void fill(Provider p, String last) {
		set("P_AGENCY", AdminUtil.getSingleDisplayProviderName(p));
		set("M0020", "ID" + last);
		set("M0040_FNAME", "Ann");
		set("M0040_LNAME", last);
		set("M0066", "04-15-1950");
		set("M0069", "2 - Female");
		set("M0050", "IA - Iowa");
	}

	private void set(String field, Object value) {
		editor.getEditor(field).setValue(value);
		// Pumps after each value so that dependent-field listeners have run before the next step.
		TestSupport.pump();
	}

	private Object value(String field) {
		return editor.getEditor(field).getValue();
	}

	private AbstractChoiceItem choice(String prefix) {
		// Searches the choices of the M0150 multiple-choice editor by label prefix.
		for (AbstractChoiceItem c : ((MultipleChoiceFieldEditor2d) editor.getEditor("M0150").getFieldEditor(null)).getChoices()) {
			// Prefixes end in " - ", so "1 - " matches choice 1 but not "11 - ".
			if (c.getName().startsWith(prefix)) {
				return c;
			}
		}
		// A missing choice fails the test with the prefix as its message.
		throw new AssertionError(prefix);
	}

	private boolean save() {
		IProgressMonitor monitor = new NullProgressMonitor();
		editor.doSave(monitor);
		TestSupport.pump();
		// doSave cancels the monitor when it refuses, so true means the save went through.
		return !monitor.isCanceled();
	}

	/** Save is refused with the message in an error dialog. */
	private void refused(String message) {
		TestSupport.answer("OK");
		assertFalse(save());
		// The whole dialog list is the failure message, which shows what was actually raised.
		assertTrue(TestSupport.dialogs.toString(), TestSupport.dialogs.get(0).contains(message));
	}

	/** A forward Tab out of the field; false when the field keeps the focus. */
	private boolean tab(String field) {
		// The Tab is sent to the field editor's focus control, the widget that holds the focus.
		return TestSupport.tab(editor.getEditor(field).getFieldEditor(null).getFocusControl());
	}

	private Button button(String key) {
		// Buttons are found by their localized label, read from the same message bundle the editor
		// uses.
		String label = msg("PatientEditor." + key + ".label");
		return TestSupport.find(table().getShell(), b -> label.equals(b.getText()));
	}

	private static List<String> groups(Composite parent, List<String> texts) {
		for (Control c : parent.getChildren()) {
			// Groups are Composites as well, so a group's text is added and its children are
			// searched too.
			if (c instanceof Group) {
				texts.add(((Group) c).getText());
			}
			if (c instanceof Composite) {
				groups((Composite) c, texts);
			}
		}
		return texts;
	}
}
