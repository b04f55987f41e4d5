/*
 * Tests for the Agency editor, run against the test database. Each test stores its own agencies
 * with a generated facility ID, then opens the editor itself. This lets the listing test switch
 * the signed-in user between two opens. The tests drive the form fields, the preference tree and
 * the save and delete actions, then check the stored rows, the dialogs and other editors open at
 * the same time. After each test the queued answers are dropped and the default user is signed in
 * again.
 */
package com.eldano.jhaven.admin.ui.editors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.hibernate.criterion.Restrictions;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;
import org.ifmc.qms.ui.model.attribute.editor.ComboBoxFieldEditor;
import org.ifmc.qms.ui.model.attribute.editor.TableFieldEditor;
import org.junit.After;
import org.junit.Test;

import com.eldano.jhaven.admin.impl.PreferencesManager;
import com.eldano.jhaven.admin.ui.model.ProviderPreferencesModel;
import com.eldano.jhaven.admin.util.AdminUtil;
import com.eldano.jhaven.app.AdminEditorInput;
import com.eldano.jhaven.dao.AuditTableDAO;
import com.eldano.jhaven.dao.BranchDAO;
import com.eldano.jhaven.dao.PatientDAO;
import com.eldano.jhaven.dao.ProviderDAO;
import com.eldano.jhaven.dao.UserDAO;
import com.eldano.jhaven.dao.dt.AuditTable;
import com.eldano.jhaven.dao.dt.Branch;
import com.eldano.jhaven.dao.dt.Patient;
import com.eldano.jhaven.dao.dt.Preference;
import com.eldano.jhaven.dao.dt.Provider;
import com.eldano.jhaven.dao.dt.User;
import com.eldano.jhaven.dao.util.CommonManager;
import com.eldano.jhaven.dao.util.ProviderMap;
import com.eldano.jhaven.test.TestSupport;

/** What the Agency editor does, run through its own code on the test database. */
public class ProviderEditorTest {

	/**
	 * Labels of the TIME_PERIOD choices; the number in parentheses is the preference version saved
	 * for that period, "2.10" or "2.00".
	 */
	private static final String NEW_PERIOD = "01/01/2015 - 12/31/2019 (2.10)";
	private static final String OLD_PERIOD = "01/01/2010 - 12/31/2014 (2.00)";


	private ProviderEditor editor;

	@After
	public void tearDown() {
		TestSupport.clearAnswers();
		// The user property is removed before signing in again, so the next test does not run as
		// the Data Entry user set by a listing test.
		System.clearProperty("jhaven.user.id");
		TestSupport.signIn();
	}

	/** An administrator sees every agency, a Data Entry user only the own one. */
	@Test
	public void listsAllAgenciesOrOnlyTheDataEntryUsersOwn() throws Exception {
		// Both agencies must appear for the administrator, along with whatever other agencies
		// earlier tests left stored.
		Provider own = agency("IA");
		Provider other = agency("IA");
		open();
		assertTrue(rows().containsAll(Arrays.asList(own.getId(), other.getId())));

		User user = new User();
		user.setId("de" + own.getFacilityId());
		user.setFirstName("Dana");
		user.setLastName("Entry");
		user.setActivationDate(new Date());
		user.setSecurityRole(CommonManager.newInstance().getSecurityRole("Data Entry"));
		user.setProvider(own);
		new UserDAO().save(user);
		// The editor is opened again after this property is set, so the second open lists agencies
		// for the Data Entry user.
		System.setProperty("jhaven.user.id", user.getId());
		open();
		// The Data Entry user belongs to own, so it is the single row.
		assertEquals(Collections.singletonList(own.getId()), rows());
	}

	/** Selecting a row fills the form, the branch list and the saved preference checks. */
	@Test
	public void selectingAnAgencyShowsItsFieldsBranchesAndPreferences() throws Exception {
		Provider p = agency("NE");
		branch(p, "B1" + p.getFacilityId());
		branch(p, "B2" + p.getFacilityId());
		ProviderPreferencesModel model = new ProviderPreferencesModel();
		// One saved preference: topic Discharge with measure TRACK, for version 2.10, the version
		// of NEW_PERIOD.
		PreferencesManager.savePreferences(p.getId(),
				Arrays.asList(model.new SelectedMeasures("Discharge", new ArrayList<String>(Arrays.asList("TRACK")), "2.10")));
		open();
		select(p);

		assertEquals(p.getFacilityId(), editor.getEditor("HHA_ACY_ID").getValue());
		assertEquals(p.getFacilityName(), editor.getEditor("ACY_NAME").getValue());
		assertEquals("NE", editor.getEditor("ACY_ST").getValue());
		// The stored state code NE is shown in the combo as its description.
		assertEquals("NE - Nebraska", ((ComboBoxFieldEditor) editor.getEditor("ACY_ST").getFieldEditor(null)).getComboField().getText());
		String[] branches = ((TableFieldEditor) editor.getEditor("ASSOC_BRANCHES").getFieldEditor(null)).getListField().getItems();
		assertEquals(2, branches.length);
		// The branches are listed in the order they were stored, each starting with its branch id.
		assertTrue(branches[0].startsWith("B1" + p.getFacilityId()) && branches[1].startsWith("B2" + p.getFacilityId()));
		assertTrue(shownWhole(((TableFieldEditor) editor.getEditor("ASSOC_BRANCHES").getFieldEditor(null)).getListField()));
		assertTrue(shownWhole(tree()));
		// The newest period is chosen on load, which is where the 2.10 preference shows.
		assertEquals(NEW_PERIOD, editor.getEditor("TIME_PERIOD").getValue());
		assertTrue(item("Discharge").getChecked() && item("Discharge", "TRACK").getChecked());
		assertFalse(item("Discharge", "ADL").getChecked() || item("Transfer").getChecked());
		// Loading a selected agency must not mark the form as changed.
		assertFalse(editor.isDirty());
	}

	/** New, fill, Save stores the agency, lists and selects it; a duplicate and a blank name are refused. */
	@Test
	public void newAgencyIsSavedOnceAndBadInputIsRefused() throws Exception {
		open();
		String facId = unique();
		editor.createNew();
		fill(facId, "Sunrise " + facId, "IA");
		// At least one assessment type must be checked, or the save is refused (see
		// preferenceChecksRunOnTabAndOnSave).
		check(item("Transfer"), true);
		editor.doSave(new NullProgressMonitor());
		TestSupport.pump();
		Provider saved = byFacilityId(facId).get(0);
		assertEquals("IA", saved.getFacilityStateCode());
		assertEquals(saved.getId(), selected().getId());
		assertFalse(editor.isDirty());

		editor.createNew();
		fill(facId, "Copy " + facId, "IA");
		check(item("Transfer"), true);
		TestSupport.answer("OK");
		NullProgressMonitor monitor = new NullProgressMonitor();
		editor.doSave(monitor);
		// A refused save cancels the monitor.
		assertTrue(monitor.isCanceled());
		assertTrue(TestSupport.dialogs.get(0).contains("56825 This Agency already exists"));

		// A new agency ID removes the duplicate, so only the blank name is left to be refused.
		editor.getEditor("HHA_ACY_ID").setValue(unique());
		editor.getEditor("ACY_NAME").setValue("");
		TestSupport.answer("OK");
		editor.doSave(new NullProgressMonitor());
		assertTrue(TestSupport.dialogs.get(0).contains("Agency Name is required."));
		// Neither refused save stored a second row for the facility ID.
		assertEquals(1, byFacilityId(facId).size());
	}

	/** The duplicate rule: the same agency ID and the same state. */
	@Test
	public void duplicateNeedsTheSameAgencyIdAndState() throws Exception {
		Provider p = agency("IA");
		open();
		// A match returns the existing agency.
		assertEquals(p.getId(), ((Provider) editor.duplicateAgencyCheck(p.getFacilityId(), "IA")).getId());
		// The same ID in another state, or another ID in the same state, is not a duplicate.
		assertNull(editor.duplicateAgencyCheck(p.getFacilityId(), "NE"));
		assertNull(editor.duplicateAgencyCheck(p.getFacilityId() + "X", "IA"));
	}

	/** A changed agency is stored and the Branch and Patient editors' agency lists show it. */
	@Test
	public void changedAgencyIsStoredAndTheOtherEditorsShowIt() throws Exception {
		Provider p = agency("IA");
		open();
		// A second shell holds a Branch and a Patient editor, so their agency combos can be
		// checked after the save.
		Shell others = new Shell(TestSupport.display());
		others.setLayout(new org.eclipse.swt.layout.FillLayout());
		BranchEditor branchEditor = new BranchEditor();
		branchEditor.init(TestSupport.site(others), new AdminEditorInput("Branch"));
		branchEditor.createPartControl(others);
		PatientEditor patientEditor = new PatientEditor();
		patientEditor.init(TestSupport.site(others), new AdminEditorInput("Patient"));
		patientEditor.createPartControl(others);
		TestSupport.pump();
		select(p);
		check(item("Transfer"), true);
		editor.getEditor("ACY_NAME").setValue("Renamed " + p.getFacilityId());
		editor.doSave(new NullProgressMonitor());
		TestSupport.pump();

		assertEquals("Renamed " + p.getFacilityId(), new ProviderDAO().find(p.getId()).getFacilityName());
		// Agency combos show "facility ID - name - state".
		String shown = p.getFacilityId() + " - Renamed " + p.getFacilityId() + " - IA";
		assertTrue(Arrays.asList(items(branchEditor.getEditor("B_AGENCY").getFieldEditor(null))).contains(shown));
		assertTrue(Arrays.asList(items(patientEditor.getEditor("P_AGENCY").getFieldEditor(null))).contains(shown));
		branchEditor.dispose();
		patientEditor.dispose();
		others.dispose();
	}

	/** Delete asks; No keeps the agency, Yes deletes it with an audit row "D". */
	@Test
	public void deleteAsksAndDeletesAnUnusedAgency() throws Exception {
		Provider p = agency("IA");
		open();
		select(p);
		// No keeps the agency; the same agency is then deleted with Yes.
		TestSupport.answer("No");
		editor.delete();
		TestSupport.pump();
		assertNotNull(new ProviderDAO().find(p.getId()));

		TestSupport.answer("Yes");
		editor.delete();
		TestSupport.pump();
		assertTrue(TestSupport.dialogs.get(0).contains("Are you sure you wish to delete this Agency?"));
		assertNull(new ProviderDAO().find(p.getId()));
		assertFalse(rows().contains(p.getId()));
		CriteriaQuery query = new CriteriaQuery();
		query.add(Restrictions.eq("atTableKey", p.getId()));
		AuditTable audit = new AuditTableDAO().find(query).get(0);
		assertEquals("D", audit.getAtEvent());
		assertEquals("provider", audit.getAtTable());
		// The audit row records the deleted row's table, the event "D" and the signed-in user,
		// admin.
		assertEquals("admin", audit.getAtUpdatedUser());
	}

	/** The delete refusals: an agency with a patient, a user or a branch stays, with its message. */
	@Test
	public void deleteIsRefusedWhilePatientsUsersOrBranchesUseTheAgency() throws Exception {
		Provider withPatient = agency("IA");
		Patient patient = new Patient();
		patient.setProvider(withPatient);
		patient.setFirstName("Ann");
		patient.setLastName("Smith");
		new PatientDAO().save(patient);
		Provider withUser = agency("IA");
		User user = new User();
		user.setId("u" + withUser.getFacilityId());
		user.setSecurityRole(AdminUtil.getLoggedInUser().getSecurityRole());
		user.setProvider(withUser);
		new UserDAO().save(user);
		Provider withBranch = agency("IA");
		branch(withBranch, "B" + withBranch.getFacilityId());
		open();

		// Each case is an agency used by one kind of row, paired with the end of its refusal
		// message.
		for (Object[] c : new Object[][] { { withPatient, "a Patient." }, { withUser, "an active User." },
				{ withBranch, "an active Branch." } }) {
			Provider p = (Provider) c[0];
			select(p);
			TestSupport.answer("OK");
			editor.delete();
			// The dialog text must match exactly, title line included.
			assertEquals("Delete Agency?\nCannot delete a agency that is assigned to " + c[1], TestSupport.dialogs.get(0));
			assertNotNull(new ProviderDAO().find(p.getId()));
		}
	}

	/**
	 * Preference periods newest first; a period rebuilds the tree; checks mark the editor changed, are
	 * saved per period version and shown again; another agency shows its own; a measure checked
	 * under an unchecked topic is taken back.
	 */
	@Test
	public void preferencesAreSavedPerPeriodAndShownAgain() throws Exception {
		Provider a = agency("IA");
		Provider b = agency("IA");
		open();
		select(a);
		// The periods are listed newest first; the new period offers the topic Other Follow-up.
		assertArrayEquals(new String[] { NEW_PERIOD, OLD_PERIOD }, items(editor.getEditor("TIME_PERIOD").getFieldEditor(null)));
		assertNotNull(item("Other Follow-up"));

		editor.getEditor("TIME_PERIOD").setValue(OLD_PERIOD);
		// The old period's tree has no Other Follow-up topic.
		assertNull(item("Other Follow-up"));
		check(item("Death at Home"), true);
		assertTrue(editor.isDirty());
		// A measure checked under an unchecked topic is taken back at once.
		check(item("Discharge", "ADL"), true);
		assertFalse(item("Discharge", "ADL").getChecked());
		editor.getEditor("TIME_PERIOD").setValue(NEW_PERIOD);
		// Checks belong to one period: the Death at Home check made under the old period is not
		// shown under the new one.
		assertFalse(item("Death at Home").getChecked());
		check(item("Discharge"), true);
		check(item("Discharge", "ADL"), false);
		editor.doSave(new NullProgressMonitor());
		TestSupport.pump();

		Collection<Preference> stored = PreferencesManager.getPreferences(a.getId());
		// One preference is stored per period version: 2.00 holds Death at Home with 1 measure;
		// 2.10 holds Discharge with 2 measures, ADL having been cleared.
		assertEquals(2, stored.size());
		for (Preference pref : stored) {
			assertEquals(pref.getVersion().equals("2.00") ? "Death at Home" : "Discharge", pref.getTopicName());
			assertEquals(pref.getVersion().equals("2.00") ? 1 : 2, pref.getSelectedMeasures().size());
		}
		select(b);
		// Agency b has no preferences, so the tree shows none of a's checks.
		assertFalse(item("Discharge").getChecked());
		select(a);
		// Reselecting a restores its saved checks, TRACK and EMRG under Discharge.
		assertTrue(item("Discharge", "TRACK").getChecked() && item("Discharge", "EMRG").getChecked());
		assertFalse(item("Discharge", "ADL").getChecked());
		editor.getEditor("TIME_PERIOD").setValue(OLD_PERIOD);
		assertTrue(item("Death at Home", "TRACK").getChecked());
	}

	/** Preferences: with no assessment type selected, Tab out of the tree and Save are refused with the rule's message. */
	@Test
	public void preferenceChecksRunOnTabAndOnSave() throws Exception {
		Provider p = agency("IA");
		open();
		select(p);
		TestSupport.answer("OK");
		// No assessment type is checked, so Tab keeps the focus in the tree.
		assertFalse(tab());
		assertTrue(TestSupport.dialogs.get(0).contains("Please select at least one assessment type."));

		editor.getEditor("ACY_CITY").setValue("Ames");
		TestSupport.answer("OK");
		editor.doSave(new NullProgressMonitor());
		assertTrue(TestSupport.dialogs.get(0).contains("Please select at least one assessment type."));
		// The refused save stored nothing, so the city is still empty.
		assertNull(new ProviderDAO().find(p.getId()).getFacilityCity());

		check(item("Transfer"), true);
		// With Transfer checked the rule holds, so Tab may leave and the save stores the city.
		assertTrue(tab());
		editor.doSave(new NullProgressMonitor());
		assertEquals("Ames", new ProviderDAO().find(p.getId()).getFacilityCity());
	}

	/** Saving an agency stored without a state stores the chosen state; a failed save leaves the editor changed. */
	@Test
	public void agencyWithoutStateIsSavedAndAFailedSaveStaysUnsaved() throws Exception {
		// An agency stored without a state code.
		Provider p = agency(null);
		Provider gone = agency("IA");
		open();
		select(p);
		editor.getEditor("ACY_ST").setValue(ProviderMap.getDesc("ACY_ST", "NE"));
		check(item("Transfer"), true);
		editor.doSave(new NullProgressMonitor());
		assertEquals("NE", new ProviderDAO().find(p.getId()).getFacilityStateCode());

		select(gone);
		// The selected agency is deleted behind the editor's back, so the next save fails.
		new ProviderDAO().delete(new ProviderDAO().find(gone.getId()));
		editor.getEditor("ACY_CITY").setValue("Ames");
		check(item("Transfer"), true);
		TestSupport.answer("OK");
		NullProgressMonitor monitor = new NullProgressMonitor();
		editor.doSave(monitor);
		TestSupport.pump();
		// A failed save cancels the monitor and leaves the editor marked as changed.
		assertTrue(editor.isDirty() && monitor.isCanceled());
	}

	/** A selection event with no row selected (the deleted row removed) loads nothing. */
	@Test
	public void emptySelectionLoadsNothing() throws Exception {
		Provider p = agency("IA");
		open();
		select(p);
		// Removing the selected element from the viewer leaves an empty selection; the handler is
		// then called directly with it.
		editor.getTableViewer().remove(selected());
		editor.refreshDataOnSelectionChanged(new SelectionChangedEvent(editor.getTableViewer(), editor.getTableViewer().getSelection()));
		assertNull(editor.getProvider());
	}

	/** Required measures are bold in one shared font, not a new one per label. */
	@Test
	public void requiredMeasuresShareOneBoldFont() throws Exception {
		Provider p = agency("IA");
		open();
		select(p);
		Object track = item("Discharge", "TRACK").getData();
		ProviderEditor.PreferenceTreeLabelProvider labels = editor.new PreferenceTreeLabelProvider();
		// Two calls return the same Font instance, so no new font is made per label.
		assertSame(labels.getFont(track), labels.getFont(track));
		assertTrue((labels.getFont(track).getFontData()[0].getStyle() & SWT.BOLD) != 0);
	}

	// ---- helpers

	private void open() throws Exception {
		editor = TestSupport.open(new ProviderEditor(), "Agency");
	}

	private static String unique() {
		// Time in nanoseconds, reduced below 100,000,000,000 and written in base 36 in upper case.
		// Since 36^8 exceeds that bound, the ID has at most 8 characters. For example, 35 gives
		// "Z".
		return Long.toString(System.nanoTime() % 100000000000L, 36).toUpperCase();
	}

	private static Provider agency(String state) throws Exception {
		Provider p = new Provider();
		p.setFacilityId(unique());
		p.setFacilityName("Agency " + p.getFacilityId());
		// A null state is allowed; agencyWithoutState... stores one that way.
		p.setFacilityStateCode(state);
		new ProviderDAO().save(p);
		return p;
	}

	private static void branch(Provider p, String branchId) throws Exception {
		Branch b = new Branch();
		b.setBranchId(branchId);
		// A branch takes its agency's state.
		b.setStateCode(p.getFacilityStateCode());
		b.setProvider(p);
		new BranchDAO().save(b);
	}

	private static List<Provider> byFacilityId(String facId) throws Exception {
		CriteriaQuery query = new CriteriaQuery();
		query.add(Restrictions.eq("facilityId", facId));
		return new ProviderDAO().find(query);
	}

	private void fill(String facId, String name, String state) {
		editor.getEditor("HHA_ACY_ID").setValue(facId);
		editor.getEditor("ACY_NAME").setValue(name);
		// The state is given as its code; ProviderMap.getDesc turns it into the combo's display
		// value.
		editor.getEditor("ACY_ST").setValue(ProviderMap.getDesc("ACY_ST", state));
	}

	private List<String> rows() {
		List<String> ids = new ArrayList<String>();
		for (TableItem item : editor.getTableViewer().getTable().getItems()) {
			// Each row's data is the Provider it shows; the list holds their ids.
			ids.add(((Provider) item.getData()).getId());
		}
		return ids;
	}

	private Provider selected() {
		return (Provider) editor.getTableViewer().getStructuredSelection().getFirstElement();
	}

	/** Selects the agency's row as a click does. */
	private void select(Provider p) {
		// The loop runs over all rows; an agency that is not listed leaves the selection as it
		// was.
		for (TableItem item : editor.getTableViewer().getTable().getItems()) {
			if (((Provider) item.getData()).getId().equals(p.getId())) {
				// true reveals the row; the pump below lets the selection listener fill the form.
				editor.getTableViewer().setSelection(new StructuredSelection(item.getData()), true);
			}
		}
		TestSupport.pump();
	}

	private static String[] items(Object comboFieldEditor) {
		return ((ComboBoxFieldEditor) comboFieldEditor).getComboField().getItems();
	}

	private Tree tree() {
		// The first Tree in the editor's shell, the preference tree.
		return TestSupport.find(editor.getSite().getShell(), Tree.class, t -> true);
	}

	/** The topic's item, or with a measure code the measure's item under it; null when not shown. */
	private TreeItem item(String topic, String... measure) {
		for (TreeItem t : tree().getItems()) {
			if (t.getText().equals(topic)) {
				if (measure.length == 0) {
					return t;
				}
				for (TreeItem m : t.getItems()) {
					// The measure code must be followed by a space, so one code does not match a
					// longer code that starts with it.
					if (m.getText().startsWith(measure[0] + " ")) {
						return m;
					}
				}
			}
		}
		// null when the topic is missing, or when the measure is missing under it.
		return null;
	}

	/** Whether the control shows all its rows and lies inside the scrollable form area. */
	private static boolean shownWhole(Control c) {
		Composite content = c.getParent();
		// Walks up to the composite held by the ScrolledComposite. The control must have one above
		// it; otherwise the walk runs out of parents.
		while (!(content.getParent() instanceof ScrolledComposite)) {
			content = content.getParent();
		}
		// The control's bounds are mapped into the scrolled content's coordinates.
		Rectangle r = c.getDisplay().map(c.getParent(), content, c.getBounds());
		// Example: mapped y 400 and height 120, preferred height 100, content height 600. Then 120
		// ≥ 100 and 400 + 120 = 520 ≤ 600, so the control counts as fully shown.
		return r.height >= c.computeSize(SWT.DEFAULT, SWT.DEFAULT).y && r.y + r.height <= content.getSize().y;
	}

	/** Checks or clears an item's box as a click does. */
	private void check(TreeItem item, boolean checked) {
		// setChecked sends no event, so a Selection event with detail CHECK and the item is sent
		// as a click would.
		item.setChecked(checked);
		Event e = new Event();
		e.detail = SWT.CHECK;
		e.item = item;
		tree().notifyListeners(SWT.Selection, e);
		TestSupport.pump();
	}

	/** Presses Tab in the tree; true when the focus may leave it. */
	private boolean tab() {
		return TestSupport.tab(tree());
	}
}
