/*
 * Drives a real BranchEditor opened through TestSupport. The workbench, the sign-in and four
 * agencies are set up once for the class. Each test stores its own branches, users and assessments
 * through the DAOs, then acts through the editor's search listener, field editors, buttons and
 * doSave. Answers for popups are queued with TestSupport.answer before the action that raises
 * them, and the texts of the dialogs shown are read from TestSupport.dialogs. Stored rows stay
 * between tests, so every test uses branch and user ids of its own.
 */
package com.eldano.jhaven.admin.ui.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Table;
import org.hibernate.criterion.Restrictions;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;
import org.ifmc.qms.paging.forms.PagingForm;
import org.ifmc.qms.search.ui.util.SearchEvent;
import org.ifmc.qms.search.util.Operator;
import org.ifmc.qms.search.util.SearchCriteria;
import org.ifmc.qms.ui.model.attribute.editor.ComboBoxFieldEditor;
import org.ifmc.qms.util.PropertiesUtil;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.eldano.jhaven.admin.ui.Messages;
import com.eldano.jhaven.admin.util.AdminUtil;
import com.eldano.jhaven.dao.AuditTableDAO;
import com.eldano.jhaven.dao.BranchDAO;
import com.eldano.jhaven.dao.ProviderDAO;
import com.eldano.jhaven.dao.TopicDAO;
import com.eldano.jhaven.dao.UserDAO;
import com.eldano.jhaven.dao.dt.Branch;
import com.eldano.jhaven.dao.dt.Provider;
import com.eldano.jhaven.dao.dt.SecurityRole;
import com.eldano.jhaven.dao.dt.Topic;
import com.eldano.jhaven.dao.dt.User;
import com.eldano.jhaven.dao.util.BranchMap;
import com.eldano.jhaven.dao.util.SearchArea;
import com.eldano.jhaven.test.TestSupport;

/** What the Branch editor does, run through the editor as the program builds it. */
public class BranchEditorTest {

	/**
	 * Shared agencies: one with a CCN, one without, one terminated a day ago, and one that never
	 * gets a branch. The last serves the empty-list test and is the move target.
	 */
	private static Provider withCcn, noCcn, terminated, empty;

	private BranchEditor e;

	@BeforeClass
	public static void agencies() throws Exception {
		// The workbench is set up before signIn, and both happen before any agency is stored.
		TestSupport.workbench();
		TestSupport.signIn();
		withCcn = agency("BE-A", "170001", null);
		noCcn = agency("BE-B", null, null);
		// 86400000 ms is 24 hours, so the termination date lies one day in the past when the class
		// starts.
		terminated = agency("BE-T", "170003", new Date(System.currentTimeMillis() - 86400000L));
		empty = agency("BE-E", "170004", null);
	}

	@After
	public void close() {
		// Runs after every test, even a failed one, so queued answers are cleared and the editor
		// is disposed before the next test opens its own.
		TestSupport.clearAnswers();
		if (e != null) {
			e.dispose();
		}
	}

	/** The list opens with its first row in the form; the "N" and "P" rows are never listed. */
	@Test
	public void opensOnTheListWithTheFirstRowLoaded() throws Exception {
		branch("BEOPEN1", withCcn);
		// The "N" and "P" rows exist only to prove that the list leaves them out.
		branch("N", withCcn);
		branch("P", withCcn);
		open();
		Table table = e.getTableViewer().getTable();
		assertTrue(table.getItemCount() > 0);
		assertEquals(0, table.getSelectionIndex());
		// The form's Branch ID editor shows the id of the first row, which shows that the selected
		// row was loaded.
		assertEquals(row(0).getBranchId(), e.getEditor("M0016").getValue());
		for (int i = 0; i < table.getItemCount(); i++) {
			assertFalse(Arrays.asList("N", "P").contains(row(i).getBranchId()));
		}
	}

	/** A user whose agency has no branch gets a blank new-branch form and no "No data" popup. */
	@Test
	public void anEmptyListOpensABlankFormWithoutAPopup() throws Exception {
		// This user belongs to the agency with no branches, so the branch list is empty when the
		// editor opens for them.
		user("beclerk", null, empty, "8");
		// The signed-in user is switched through a system property; the finally block restores
		// "admin" and signs in again, so later tests run as the administrator.
		System.setProperty("jhaven.user.id", "beclerk");
		try {
			// "OK" is queued so that a popup, had one appeared, would be answered and recorded;
			// the empty dialogs list proves that none did.
			TestSupport.answer("OK");
			open();
			assertEquals(0, e.getTableViewer().getTable().getItemCount());
			assertEquals("", e.getEditor("M0016").getValue());
			assertTrue(TestSupport.dialogs.isEmpty());
		} finally {
			System.setProperty("jhaven.user.id", "admin");
			TestSupport.signIn();
		}
	}

	/** Search: Branch ID equals / not equals and the agency, one page at a time; none gives "No data". */
	@Test
	public void searchListsTheMatchingBranchesPagedAndSaysWhenNoneMatch() throws Exception {
		Provider p = agency("BE-S", "170005", null);
		Branch one = branch("BESRCH1", p);
		branch("BESRCH2", p);
		branch("BESRCH3", p);
		branch("BESRCH4", p);
		open();
		search(branchId(Operator.EQ, one));
		assertEquals(1, e.getTableViewer().getTable().getItemCount());
		assertEquals("BESRCH1", e.getEditor("M0016").getValue());

		// With two rows per page, the NE search inside BE-S leaves BESRCH2, BESRCH3 and BESRCH4,
		// three in total. Page one shows the first two, and after Next the second page shows
		// BESRCH4 alone.
		pagingForm().getPagingModel().setRecordsPerPage(2);
		search(branchId(Operator.NE, one), agencyIs(p));
		assertEquals(3, pagingForm().getPagingModel().getTotalRecords());
		assertEquals("BESRCH2", row(0).getBranchId());
		assertEquals(2, e.getTableViewer().getTable().getItemCount());
		TestSupport.click(TestSupport.find(e.getSite().getShell(), b -> b.getText().equals("Next >")));
		assertEquals("BESRCH4", row(0).getBranchId());
		assertEquals(1, e.getTableViewer().getTable().getItemCount());
		// Set back to 100 so that the no-match search below is not split into pages.
		pagingForm().getPagingModel().setRecordsPerPage(100);

		TestSupport.answer("OK");
		// The value array has the same shape as the one built by branchId, but no branch has the
		// id "ZZZ", so the search finds nothing.
		search(BranchMap.getBranchSC().copy(Operator.EQ, new Object[] { "ZZZ", "ZZZ", null }));
		assertEquals(0, e.getTableViewer().getTable().getItemCount());
		assertTrue(TestSupport.dialogs.get(0).contains("No data was found.  Please refine your search."));
	}

	/** The "selectedBranch" property lists and loads just that branch, on opening and on focus. */
	@Test
	public void selectedBranchPropertyListsAndLoadsThatBranch() throws Exception {
		Branch first = branch("BESEL1", withCcn);
		Branch second = branch("BESEL2", withCcn);
		PropertiesUtil.setProperty("selectedBranch", first.getId());
		open();
		assertEquals(1, e.getTableViewer().getTable().getItemCount());
		assertEquals("BESEL1", e.getEditor("M0016").getValue());
		// Opening the editor reads and then clears the property, so it is found blank afterwards.
		assertEquals("", PropertiesUtil.getProperty("selectedBranch", ""));
		PropertiesUtil.setProperty("selectedBranch", second.getId());
		// setFocus reads the property again, so a newly set branch is listed and loaded without
		// reopening the editor.
		e.setFocus();
		assertEquals(1, e.getTableViewer().getTable().getItemCount());
		assertEquals("BESEL2", e.getEditor("M0016").getValue());
	}

	/** Selecting a row shows the branch with its agency in the combo. */
	@Test
	public void selectingARowFillsTheFormWithItsAgency() throws Exception {
		branch("BEROW1", noCcn);
		Branch second = branch("BEROW2", noCcn);
		open();
		search(agencyIs(noCcn));
		e.getTableViewer().setSelection(new StructuredSelection(second), true);
		assertEquals("BEROW2", e.getEditor("M0016").getValue());
		// "IA" is the state code that branch() gives every stored branch.
		assertEquals("IA", e.getEditor("B_STATE").getValue());
		// The agency combo shows the text that AdminUtil.getSingleDisplayProviderName builds for
		// the branch's agency.
		assertEquals(AdminUtil.getSingleDisplayProviderName(noCcn), e.getEditor("B_AGENCY").getValue());
	}

	/** Add Branch, fill, save: stored, listed, selected. */
	@Test
	public void addBranchStoresListsAndSelectsIt() throws Exception {
		open();
		TestSupport.click(TestSupport.find(e.getSite().getShell(), b -> b.getText().equals("Add Branch")));
		fill(withCcn, "BEADD1");
		// The monitor passed to doSave is the test's signal of success or refusal: the editor
		// cancels it when a save is refused.
		NullProgressMonitor monitor = save();
		assertFalse(monitor.isCanceled());
		assertEquals(1, stored("BEADD1").size());
		// The new branch becomes the table selection, and the editor is no longer dirty.
		assertEquals("BEADD1", ((Branch) selection().getFirstElement()).getBranchId());
		assertFalse(e.isDirty());
	}

	/** Add rules: duplicate and terminated agency refused with their messages; no CCN only warns. */
	@Test
	public void duplicateAndTerminatedAgencyAreRefusedAndNoCcnOnlyWarns() throws Exception {
		branch("BEDUP1", withCcn);
		open();
		// createNew gives the same blank new-branch form that the Add Branch button gives.
		e.createNew();
		fill(withCcn, "BEDUP1");
		TestSupport.answer("OK");
		assertTrue(save().isCanceled());
		assertTrue(TestSupport.dialogs.get(0).contains("already exists:\nBranch ID, Branch State, Agency."));
		// The refused duplicate was not stored, so there is still one BEDUP1 row.
		assertEquals(1, stored("BEDUP1").size());

		fill(terminated, "BETERM1");
		TestSupport.answer("OK");
		assertTrue(save().isCanceled());
		assertTrue(TestSupport.dialogs.get(0).contains(Messages.getString("BranchEditor.TerminatedFacility.errorMessage")));
		assertTrue(stored("BETERM1").isEmpty());

		// A missing CCN produces a warning but does not cancel the save, so the branch is stored.
		fill(noCcn, "BECCN1");
		TestSupport.answer("OK");
		assertFalse(save().isCanceled());
		assertTrue(TestSupport.dialogs.get(0).contains("there is no CCN (M0010) on the Agency screen."));
		assertEquals(1, stored("BECCN1").size());
	}

	/** A changed branch is stored and its row shows the change. */
	@Test
	public void changingABranchStoresIt() throws Exception {
		Branch b = branch("BEUPD1", withCcn);
		open();
		search(branchId(Operator.EQ, b));
		e.getEditor("M0016").setValue("BEUPD2");
		assertFalse(save().isCanceled());
		assertEquals("BEUPD2", new BranchDAO().find(b.getId()).getBranchId());
		// Column 2 of the row shows the Branch ID; column 1 shows the agency name.
		assertEquals("BEUPD2", e.getTableColumnText(row(0), 2));
		assertFalse(e.isDirty());
	}

	/** Update rule: only export-ready or exported assessments block a change of Branch ID. */
	@Test
	public void keyChangeIsRefusedOnlyWithExportedAssessments() throws Exception {
		Branch exported = branch("BEEXP1", withCcn);
		assessment(exported, "EXPORTED");
		Branch open = branch("BEEXP2", withCcn);
		assessment(open, "IN_PROGRESS");
		open();
		search(branchId(Operator.EQ, exported));
		e.getEditor("M0016").setValue("BEEXP9");
		TestSupport.answer("OK");
		assertTrue(save().isCanceled());
		assertTrue(TestSupport.dialogs.get(0).contains(Messages.getString("BranchEditor.ExportedAsmnt.errorMessage")));
		assertEquals("BEEXP1", new BranchDAO().find(exported.getId()).getBranchId());

		// "Discard" is queued for a prompt that the next search may raise while the refused BEEXP9
		// edit is still unsaved, so that edit is dropped.
		TestSupport.answer("Discard");
		search(branchId(Operator.EQ, open));
		e.getEditor("M0016").setValue("BEEXP8");
		// A branch whose only assessment is IN_PROGRESS may change its id.
		assertFalse(save().isCanceled());
		assertEquals("BEEXP8", new BranchDAO().find(open.getId()).getBranchId());
	}

	/**
	 * A move is stored when the branch has neither users nor assessments; a branch stored
	 * without an agency takes the one chosen (no NullPointerException).
	 */
	@Test
	public void movingABranchToAnotherAgencyStoresIt() throws Exception {
		Branch moved = branch("BEMOVE1", noCcn);
		// A branch is stored with a null agency to check that a move from no agency is stored.
		Branch withoutAgency = branch("BENOAG1", null);
		open();
		// One "OK" is queued for the whole loop; the empty dialogs list after each save proves
		// that neither move raised a popup.
		TestSupport.answer("OK");
		for (Branch b : new Branch[] {moved, withoutAgency}) {
			search(branchId(Operator.EQ, b));
			e.getEditor("B_AGENCY").setValue(AdminUtil.getSingleDisplayProviderName(withCcn));
			assertFalse(save().isCanceled());
			assertTrue(TestSupport.dialogs.isEmpty());
			assertEquals(withCcn.getId(), new BranchDAO().find(b.getId()).getProvider().getId());
		}
	}

	/** Move rules: users on the branch are listed by the move wizard; assessments give the error. */
	@Test
	public void moveIsRefusedWithUsersOrAssessments() throws Exception {
		Branch withUsers = branch("BEMOVU1", withCcn);
		// Two users on the branch give the move wizard two rows to list.
		user("bemove1", withUsers, withCcn, "9");
		user("bemove2", withUsers, withCcn, "9");
		Branch withAsmt = branch("BEMOVA1", withCcn);
		assessment(withAsmt, "IN_PROGRESS");
		open();
		search(branchId(Operator.EQ, withUsers));
		e.getEditor("B_AGENCY").setValue(AdminUtil.getSingleDisplayProviderName(empty));
		// "Cancel" closes the move wizard, and the branch keeps its agency.
		TestSupport.answer("Cancel");
		save();
		String wizard = TestSupport.dialogs.get(0);
		assertTrue(wizard.contains("Branch BEMOVU1 (IA) cannot be moved to another agency"));
		// Each user id starts its own line in the wizard's text.
		assertTrue(wizard.contains("\nbemove1 ") && wizard.contains("\nbemove2 "));
		assertEquals(withCcn.getId(), new BranchDAO().find(withUsers.getId()).getProvider().getId());

		TestSupport.answer("Discard");
		search(branchId(Operator.EQ, withAsmt));
		e.getEditor("B_AGENCY").setValue(AdminUtil.getSingleDisplayProviderName(empty));
		// "OK" answers the error that the assessment raises; the agency stays unchanged.
		TestSupport.answer("OK");
		save();
		assertTrue(TestSupport.dialogs.get(0).contains(Messages.getString("BranchEditor.Asmnt.moveMessage")));
		assertEquals(withCcn.getId(), new BranchDAO().find(withAsmt.getId()).getProvider().getId());
	}

	/** Delete Branch, Yes: the branch is gone from the list and the database, audit row "D". */
	@Test
	public void deleteAsksAndDeletesWithAnAuditRow() throws Exception {
		Branch b = branch("BEDEL1", withCcn);
		open();
		search(branchId(Operator.EQ, b));
		// "Yes" answers the delete confirmation before the button is clicked, because the click
		// shows the dialog.
		TestSupport.answer("Yes");
		TestSupport.click(deleteButton());
		assertTrue(TestSupport.dialogs.get(0).contains("Are you sure you wish to delete this Branch?"));
		assertEquals(null, new BranchDAO().find(b.getId()));
		assertEquals(0, e.getTableViewer().getTable().getItemCount());
		CriteriaQuery audit = new CriteriaQuery();
		// The audit row is matched by the branch's key and the delete event "D".
		audit.add(Restrictions.eq("atTableKey", b.getId()), Restrictions.eq("atEvent", "D"));
		assertEquals(1, new AuditTableDAO().find(audit).size());
	}

	/** Delete rules: No keeps it; users are listed; assessments and unsaved edits give their messages. */
	@Test
	public void deleteIsRefusedOnNoUsersAssessmentsOrUnsavedEdits() throws Exception {
		Branch b = branch("BEDEL2", withCcn);
		Branch withUsers = branch("BEDELU1", withCcn);
		user("bedel1", withUsers, withCcn, "9");
		Branch withAsmt = branch("BEDELA1", withCcn);
		assessment(withAsmt, "COMPLETE");
		open();
		search(branchId(Operator.EQ, b));
		// "No" at the confirmation keeps the branch; the edit that follows makes the editor dirty
		// for the next delete attempt.
		TestSupport.answer("No");
		TestSupport.click(deleteButton());
		e.getEditor("M0016").setValue("BEDEL3");
		TestSupport.answer("OK");
		TestSupport.click(deleteButton());
		assertTrue(TestSupport.dialogs.get(0).contains("This record is currently not saved.  Please save before deleting."));
		// Queued to drop the dirty BEDEL3 edit when the next search loads another branch.
		TestSupport.answer("Discard");

		search(branchId(Operator.EQ, withUsers));
		TestSupport.answer("Cancel");
		TestSupport.click(deleteButton());
		assertTrue(TestSupport.dialogs.get(0).contains("Branch BEDELU1 (IA) cannot be deleted because"));
		// The user list shows each user's id, first name and last name, which user() sets to
		// "System Tester".
		assertTrue(TestSupport.dialogs.get(0).contains("\nbedel1 System Tester"));

		search(branchId(Operator.EQ, withAsmt));
		TestSupport.answer("OK");
		TestSupport.click(deleteButton());
		assertTrue(TestSupport.dialogs.get(0).contains(Messages.getString("BranchEditor.Asmnt.deleteMessage")));
		// All three branches are still stored, so no attempt deleted anything.
		for (Branch kept : new Branch[] { b, withUsers, withAsmt }) {
			assertEquals(kept, new BranchDAO().find(kept.getId()));
		}
	}

	/** An agency saved in the Agency editor shows in the listed rows and the agency combo. */
	@Test
	public void agencySavedElsewhereShowsInTheTableAndTheCombo() throws Exception {
		Provider p = agency("BE-R", "170006", null);
		Branch b = branch("BEREN1", p);
		open();
		search(branchId(Operator.EQ, b));
		Provider renamed = new ProviderDAO().find(p.getId());
		renamed.setFacilityName("Renamed Care");
		// The agency is renamed and saved through the provider manager while this editor stays
		// open.
		AdminUtil.getProviderManager().save(renamed, p.getId());
		String name = AdminUtil.getSingleDisplayProviderName(renamed);
		assertEquals("Renamed Care", e.getTableColumnText(row(0), 1));
		assertEquals(name, e.getEditor("B_AGENCY").getValue());
		assertTrue(Arrays.asList(((ComboBoxFieldEditor) e.getEditor("B_AGENCY").getFieldEditor(null))
				.getComboField().getItems()).contains(name));
		// The editor shows the new name in its row and in the combo, but is not marked dirty by
		// the change.
		assertFalse(e.isDirty());
	}

	private void open() throws Exception {
		e = TestSupport.open(new BranchEditor(), "Branch");
	}

	private void search(SearchCriteria... criteria) {
		// The search goes straight to the editor's search listener; pump runs the pending UI work
		// so the table is filled before the asserts.
		e.sl.searchPerformed(new SearchEvent(criteria, false));
		TestSupport.pump();
	}

	private static SearchCriteria branchId(Operator op, Branch b) {
		// The value array holds the Branch ID text twice, then the Branch itself.
		return BranchMap.getBranchSC().copy(op, new Object[] { b.getBranchId(), b.getBranchId(), b });
	}

	private static SearchCriteria agencyIs(Provider p) {
		// Builds a COMBO criterion on the "provider" property, labelled "Agency", with EQ and the
		// Provider as the value.
		return new SearchCriteria("provider", "Agency", null, null, null, SearchCriteria.COMBO).copy(Operator.EQ, p);
	}

	private PagingForm pagingForm() throws Exception {
		// searchArea is private to BranchEditor and is read through reflection to reach the paging
		// form.
		Field area = BranchEditor.class.getDeclaredField("searchArea");
		area.setAccessible(true);
		return ((SearchArea) area.get(e)).getPagingForm();
	}

	private Branch row(int i) {
		return (Branch) e.getTableViewer().getElementAt(i);
	}

	private IStructuredSelection selection() {
		return (IStructuredSelection) e.getTableViewer().getSelection();
	}

	private Button deleteButton() {
		return TestSupport.find(e.getSite().getShell(), b -> b.getText().equals("Delete Branch"));
	}

	private void fill(Provider p, String branchId) {
		e.getEditor("B_AGENCY").setValue(AdminUtil.getSingleDisplayProviderName(p));
		e.getEditor("M0016").setValue(branchId);
		e.getEditor("B_STATE").setValue("IA - Iowa");
	}

	private NullProgressMonitor save() {
		NullProgressMonitor monitor = new NullProgressMonitor();
		// The save is followed by pump, so that dialogs and table updates raised by the save have
		// run before the caller checks them.
		e.doSave(monitor);
		TestSupport.pump();
		return monitor;
	}

	private static List<Branch> stored(String branchId) throws Exception {
		CriteriaQuery q = new CriteriaQuery();
		q.add(Restrictions.eq("branchId", branchId));
		return new BranchDAO().find(q);
	}

	private static Provider agency(String facilityId, String ccn, Date terminated) throws Exception {
		Provider p = new Provider();
		p.setFacilityId(facilityId);
		p.setFacilityName("Agency " + facilityId);
		// Every agency uses the state code "IA", the same as its branches.
		p.setFacilityStateCode("IA");
		p.setFacilityCmsCertificationNumber(ccn);
		p.setTerminationDate(terminated);
		new ProviderDAO().save(p);
		return p;
	}

	private static Branch branch(String branchId, Provider p) throws Exception {
		Branch b = new Branch();
		b.setBranchId(branchId);
		b.setStateCode("IA");
		b.setProvider(p);
		new BranchDAO().save(b);
		return b;
	}

	private static void user(String id, Branch b, Provider p, String roleId) throws Exception {
		SecurityRole role = new SecurityRole();
		// Only the role's id is set; the test users differ in their role ids.
		role.setId(roleId);
		User u = new User();
		u.setId(id);
		u.setFirstName("System");
		u.setLastName("Tester");
		u.setActivationDate(new Date());
		u.setBranch(b);
		u.setProvider(p);
		u.setSecurityRole(role);
		new UserDAO().save(u);
	}

	private static void assessment(Branch b, String status) throws Exception {
		Topic t = new Topic();
		// Every test assessment has the same name; the tests vary only its status and its branch.
		t.setName("01 - Start of care - further visits planned");
		t.setStatus(status);
		t.setBranch(b);
		new TopicDAO().save(t);
	}
}
