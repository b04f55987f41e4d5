package com.eldano.jhaven.admin.ui.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TableItem;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;
import org.ifmc.qms.security.manager.SecurityManager;
import org.ifmc.qms.ui.model.attribute.editor.ComboBoxFieldEditor;
import org.ifmc.qms.util.EncryptionUtil;
import org.junit.After;
import org.junit.Test;

import com.eldano.jhaven.admin.util.AdminUtil;
import com.eldano.jhaven.dao.Activator;
import com.eldano.jhaven.dao.AuditTableDAO;
import com.eldano.jhaven.dao.BranchDAO;
import com.eldano.jhaven.dao.ProviderDAO;
import com.eldano.jhaven.dao.UserDAO;
import com.eldano.jhaven.dao.dt.AuditTable;
import com.eldano.jhaven.dao.dt.Branch;
import com.eldano.jhaven.dao.dt.Provider;
import com.eldano.jhaven.dao.dt.User;
import com.eldano.jhaven.dao.util.CommonManager;
import com.eldano.jhaven.test.TestSupport;

/** What the User editor does and the rules it rests on, through the editor's own code. */
public class UserEditorTest {

	private static final String ADMIN = "System Administrator";

	private static final String DATA_ENTRY = "Data Entry";

	private static final SimpleDateFormat F = new SimpleDateFormat("MM-dd-yyyy");

	static {
		TestSupport.display(); // its test database, before any DAO call
	}

	private UserEditor ed;

	/** Other tests' administrators, demoted while a rule test needs "admin" as the only one. */
	private final List<User> demoted = new ArrayList<User>();

	/** Users created by a test that must not outlive it (extra administrators). */
	private final List<String> created = new ArrayList<String>();

	@After
	public void tearDown() throws Exception {
		TestSupport.clearAnswers();
		System.clearProperty("jhaven.user.id");
		TestSupport.signIn();
		if (ed != null) {
			ed.dispose();
		}
		for (User u : demoted) {
			u.setSecurityRole(CommonManager.newInstance().getSecurityRole(ADMIN));
			new UserDAO().save(u);
		}
		for (String id : created) {
			User u = new UserDAO().getUser(id);
			if (u != null) {
				new UserDAO().delete(u);
			}
		}
	}

	// ---- what the editor does

	/** Every user is listed; a locked account is bold. */
	@Test
	public void listShowsUsersWithLockedInBold() throws Exception {
		User locked = user("u1lock", DATA_ENTRY, null);
		locked.setSecurityQuestionLockCounter(3);
		new UserDAO().save(locked);
		user("u1open", DATA_ENTRY, null);
		open("admin");
		assertTrue(bold(row("u1lock")));
		assertFalse(bold(row("u1open")));
		assertEquals(DATA_ENTRY, row("u1open").getText(3));
	}

	/** Selecting a row fills the form, the account status and the reset box. */
	@Test
	public void selectFillsFormAndStatus() throws Exception {
		Branch b = new BranchDAO().find().get(0);
		User u = user("u2user", DATA_ENTRY, days(-2));
		u.setEmail("u2@example.org");
		u.setProvider(b.getProvider());
		u.setBranch(b);
		u.setPassword("changed");
		new UserDAO().save(u);
		open("admin");
		select("u2user");
		assertEquals("u2user", value("USER_ID"));
		assertEquals("u2@example.org", value("USER_EMAIL_ADR_TXT"));
		assertEquals(DATA_ENTRY, value("USER_ROLE_ID"));
		assertEquals(AdminUtil.getSingleDisplayProviderName(b.getProvider()), value("USER_PROVIDER"));
		assertEquals(AdminUtil.getSingleDisplayBranchName(b), value("USER_BRANCH"));
		assertEquals(F.format(new Date()), value("USER_ACTVTN_DT"));
		assertEquals(F.format(days(-2)), value("USER_TRMNTN_DT"));
		assertEquals("Terminated", value("USER_ACCT_STATUS"));
		assertTrue(resetBox().isEnabled());
		assertFalse(resetBox().getSelection());
		assertFalse(ed.isDirty());
	}

	/** New, fill, Save stores the user, lists and selects it. */
	@Test
	public void newUserIsSavedListedAndSelected() throws Exception {
		open("admin");
		ed.createNew();
		fill("u3new", DATA_ENTRY);
		set("USER_EMAIL_ADR_TXT", "u3@example.org");
		Branch b = new BranchDAO().find().get(0);
		chooseAgency(AdminUtil.getSingleDisplayProviderName(b.getProvider()));
		set("USER_BRANCH", AdminUtil.getSingleDisplayBranchName(b));
		assertFalse(save());
		assertTrue(TestSupport.dialogs.isEmpty());
		User u = new UserDAO().getUser("u3new");
		assertEquals("u3@example.org", u.getEmail());
		assertEquals(DATA_ENTRY, u.getSecurityRole().getDescription());
		assertEquals(b.getId(), u.getBranch().getId());
		assertEquals(SecurityManager.newInstance().encrypt("u3new"), u.getPassword());
		assertEquals("u3new", ed.getTableViewer().getTable().getSelection()[0].getText(0));
		assertFalse(ed.isDirty());
	}

	/** A changed user is stored and its row shows it. */
	@Test
	public void changedUserIsStored() throws Exception {
		user("u4user", DATA_ENTRY, null);
		open("admin");
		select("u4user");
		set("USER_LAST_NAME", "Changed");
		set("USER_EMAIL_ADR_TXT", "u4@example.org");
		set("USER_ROLE_ID", "View Only");
		assertFalse(save("OK"));
		User u = new UserDAO().getUser("u4user");
		assertEquals("Changed", u.getLastName());
		assertEquals("u4@example.org", u.getEmail());
		assertEquals("View Only", u.getSecurityRole().getDescription());
		assertEquals("Changed", row("u4user").getText(2));
		// Another program holds the row: the save fails, is shown, and the edit stays to be saved.
		Session other = Activator.getDefault().getSessionFactory().openSession();
		other.beginTransaction();
		other.get(User.class, "u4user").setEmail("other@example.org");
		other.flush();
		try {
			set("USER_LAST_NAME", "Again");
			assertTrue(save("OK", "OK"));
			assertTrue(TestSupport.dialogs.get(1).startsWith("Error"));
			assertTrue(ed.isDirty());
		} finally {
			other.getTransaction().rollback();
			other.close();
		}
		assertFalse(save("OK"));
		assertEquals("Again", new UserDAO().getUser("u4user").getLastName());
	}

	/** The checked reset box resets the password and unlocks the account on Save. */
	@Test
	public void resetPasswordUnlocks() throws Exception {
		User u = user("u5lock", DATA_ENTRY, null);
		u.setLockCounter(3);
		u.setPassword("old");
		new UserDAO().save(u);
		open("admin");
		select("u5lock");
		assertEquals("Locked", value("USER_ACCT_STATUS"));
		TestSupport.click(resetBox());
		assertFalse(save("OK"));
		u = new UserDAO().getUser("u5lock");
		assertEquals(SecurityManager.newInstance().encrypt("u5lock"), u.getPassword());
		assertEquals(0, u.getLockCounter());
		assertEquals("Normal", value("USER_ACCT_STATUS"));
		assertFalse(resetBox().isEnabled());
	}

	/** Delete asks, writes the audit row "D", deletes, and the ID then counts as used in the past. */
	@Test
	public void deleteWritesAuditAndHistory() throws Exception {
		user("u6del", DATA_ENTRY, null);
		open("admin");
		select("u6del");
		TestSupport.answer("Yes");
		ed.delete();
		TestSupport.pump();
		assertTrue(TestSupport.dialogs.get(0).contains("Are you sure you wish to delete this User?"));
		assertNull(new UserDAO().getUser("u6del"));
		assertNull(row("u6del"));
		assertEquals(1, audits("admin", EncryptionUtil.en("u6del")));
		assertNotNull(CommonManager.newInstance().findUserHistoryByUserId("u6del"));
	}

	/** Tab out of Termination Date checks the date limit; a valid date gives the notice. */
	@Test
	public void terminationDateCheckOnTab() throws Exception {
		open("admin");
		ed.createNew();
		fill("r7tab", DATA_ENTRY);
		set("USER_TRMNTN_DT", F.format(years(3, 1)));
		TestSupport.answer("OK");
		assertFalse(tab("USER_TRMNTN_DT"));
		assertTrue(TestSupport.dialogs.get(0).contains("03990019 Termination Date cannot be later than 3 years from today."));
		set("USER_TRMNTN_DT", F.format(years(1, 0)));
		TestSupport.answer("OK");
		assertTrue(tab("USER_TRMNTN_DT"));
		assertTrue(TestSupport.dialogs.get(0).contains("An assessment associated with a terminated User ID"));
	}

	/** The agency fills the branch list; branch and agency saves elsewhere update the lists. */
	@Test
	public void agencyFillsBranchesAndFollowsChanges() throws Exception {
		Provider p = new ProviderDAO().find().get(0);
		String name = p.getFacilityName();
		user("u8user", DATA_ENTRY, null);
		open("admin");
		ed.createNew();
		chooseAgency(AdminUtil.getSingleDisplayProviderName(p));
		List<String> expected = AdminUtil.createBranchList(AdminUtil.getAllDisplayBranchNamesForDropdown(p));
		assertEquals(expected, Arrays.asList(combo("USER_BRANCH").getItems()));
		Branch b = new Branch();
		b.setBranchId("U8B000001");
		b.setStateCode("IA");
		b.setProvider(p);
		AdminUtil.getBranchManager().save(b, null);
		assertTrue(combo("USER_BRANCH").indexOf(AdminUtil.getSingleDisplayBranchName(b)) >= 0);
		try {
			p.setFacilityName("U8 Renamed");
			AdminUtil.getProviderManager().save(p, p.getId());
			assertTrue(combo("USER_PROVIDER").indexOf(AdminUtil.getSingleDisplayProviderName(p)) >= 0);
			assertEquals(AdminUtil.getSingleDisplayProviderName(p), row("u8user").getText(4));
		} finally {
			p.setFacilityName(name);
			AdminUtil.getProviderManager().save(p, p.getId());
			new BranchDAO().delete(b);
		}
	}

	// ---- rules

	/**
	 * ID checks: an existing ID (also the signed-in user's own, with no exception) and a deleted
	 * user's ID are refused; a blank branch only warns.
	 */
	@Test
	public void newUserIdChecksAndBlankBranchWarning() throws Exception {
		new UserDAO().delete(user("rpast", DATA_ENTRY, null));
		user("rexist", DATA_ENTRY, null);
		open("admin");
		ed.createNew();
		fill("rexist", DATA_ENTRY);
		assertTrue(save("OK", "OK"));
		assertTrue(TestSupport.dialogs.get(0).contains("The User has a blank default Branch association."));
		assertTrue(TestSupport.dialogs.get(1).contains("User ID must be unique."));
		fill("admin", ADMIN);
		set("USER_ACTVTN_DT", F.format(new UserDAO().getUser("admin").getActivationDate()));
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(printed, true));
		try {
			assertTrue(save("OK", "OK"));
		} finally {
			System.setErr(err);
		}
		assertTrue(TestSupport.dialogs.get(1).contains("User ID must be unique."));
		assertFalse(printed.toString(), printed.toString().contains("Exception"));
		set("USER_ID", "rpast");
		assertTrue(save("OK", "OK"));
		assertTrue(TestSupport.dialogs.get(1).contains("This User ID has been used in the past.  User ID must be unique."));
		set("USER_ID", "rblank");
		assertFalse(save("OK"));
		assertEquals(1, TestSupport.dialogs.size());
		assertNull(new UserDAO().getUser("rblank").getBranch());
	}

	/** Date limits: activation and termination dates up to 3 years from today; one day more is refused. */
	@Test
	public void datesUpToThreeYearsAhead() throws Exception {
		open("admin");
		ed.createNew();
		fill("rdates", DATA_ENTRY);
		set("USER_ACTVTN_DT", F.format(years(3, 1)));
		assertTrue(save("OK"));
		assertTrue(TestSupport.dialogs.get(0).contains("03990014 Activation Date cannot be later than 3 years from today."));
		set("USER_ACTVTN_DT", F.format(years(3, 0)));
		set("USER_TRMNTN_DT", F.format(years(3, 1)));
		assertTrue(save("OK"));
		assertTrue(TestSupport.dialogs.get(0).contains("03990019 Termination Date cannot be later than 3 years from today."));
		set("USER_TRMNTN_DT", F.format(years(3, 0)));
		assertFalse(save("OK"));
		assertEquals(F.format(years(3, 0)), F.format(new UserDAO().getUser("rdates").getTerminationDate()));
	}

	/**
	 * Own record (the only administrator): own role, activation and termination date are refused, and a
	 * refusal keeps the role shown; with a second administrator an own role change is not stored.
	 */
	@Test
	public void ownRecordRules() throws Exception {
		onlyAdminIsAdministrator();
		open("admin");
		select("admin");
		set("USER_ROLE_ID", DATA_ENTRY);
		assertTrue(save("OK"));
		assertTrue(TestSupport.dialogs.get(0).contains("At least one System Administrator is required for the JHAVEN application."));
		assertEquals(ADMIN, value("USER_ROLE_ID"));
		set("USER_ACTVTN_DT", F.format(days(-30)));
		assertTrue(save("OK"));
		assertTrue(TestSupport.dialogs.get(0).contains("User cannot change their own activation date."));
		assertEquals(ADMIN, value("USER_ROLE_ID"));
		set("USER_ACTVTN_DT", F.format(new UserDAO().getUser("admin").getActivationDate()));
		set("USER_TRMNTN_DT", F.format(days(30)));
		assertTrue(save("OK"));
		assertTrue(TestSupport.dialogs.get(0).contains("User may not terminate themselves."));
		assertEquals("", value("USER_TRMNTN_DT"));
		user("radm2", ADMIN, null);
		set("USER_ROLE_ID", DATA_ENTRY);
		assertFalse(save("OK"));
		assertEquals(ADMIN, new UserDAO().getUser("admin").getSecurityRole().getDescription());
		assertEquals(ADMIN, value("USER_ROLE_ID"));
	}

	/**
	 * Administrators without a termination date: one must stay (date set on the last one, its role
	 * changed, or its deletion is refused); an administrator with a date can be demoted; an
	 * administrator cannot change their own termination date.
	 */
	@Test
	public void oneAdministratorWithoutTerminationDateStays() throws Exception {
		onlyAdminIsAdministrator();
		user("radmdt", ADMIN, days(200));
		open("radmdt");
		select("admin");
		set("USER_TRMNTN_DT", F.format(days(30)));
		assertTrue(save("OK"));
		assertTrue(TestSupport.dialogs.get(0).contains("At least one administrator with no termination date required."));
		assertNull(new UserDAO().getUser("admin").getTerminationDate());
		set("USER_TRMNTN_DT", null);
		set("USER_ROLE_ID", DATA_ENTRY);
		assertTrue(save("OK"));
		assertTrue(TestSupport.dialogs.get(0).contains("You cannot change this user's security role as it is the only administrator without a termination date."));
		assertEquals(ADMIN, new UserDAO().getUser("admin").getSecurityRole().getDescription());
		TestSupport.answer("Discard", "OK", "Discard");
		select("admin");
		ed.delete();
		TestSupport.pump();
		assertTrue(TestSupport.dialogs.get(1).contains("At least one administrator with no termination date required."));
		assertNotNull(new UserDAO().getUser("admin"));
		select("radmdt");
		set("USER_TRMNTN_DT", F.format(days(100)));
		assertTrue(save("OK"));
		assertTrue(TestSupport.dialogs.get(0).contains("User cannot change their own termination date."));
		assertEquals(F.format(days(200)), value("USER_TRMNTN_DT"));
		ed.dispose();
		open("admin");
		select("radmdt");
		set("USER_ROLE_ID", DATA_ENTRY);
		assertFalse(save("OK"));
		assertEquals(DATA_ENTRY, new UserDAO().getUser("radmdt").getSecurityRole().getDescription());
	}

	/** Delete is refused for oneself and for a user with updated records (native message boxes). */
	@Test
	public void deleteRefusedForSelfAndUserWithUpdates() throws Exception {
		user("rupd", DATA_ENTRY, null);
		AuditTable a = new AuditTable();
		a.setAtEvent("U");
		a.setAtTable("patient");
		a.setAtTableKey("x");
		a.setAtUpdatedDate(new Date());
		a.setAtUpdatedUser("rupd");
		new AuditTableDAO().save(a);
		open("admin");
		select("admin");
		TestSupport.answer("OK");
		ed.delete();
		assertTrue(TestSupport.dialogs.get(0).contains("Cannot delete own user id."));
		assertNotNull(new UserDAO().getUser("admin"));
		select("rupd");
		TestSupport.answer("OK");
		ed.delete();
		assertTrue(TestSupport.dialogs.get(0).contains("Cannot delete a user that has updated records."));
		assertNotNull(new UserDAO().getUser("rupd"));
	}

	// ---- helpers

	/** A stored user of the seeded agency, activated today, with the first-sign-in password. */
	private User user(String id, String role, Date termination) throws Exception {
		User u = new User();
		u.setId(id);
		u.setFirstName("First");
		u.setLastName("Last");
		u.setSecurityRole(CommonManager.newInstance().getSecurityRole(role));
		u.setProvider(new ProviderDAO().find().get(0));
		u.setActivationDate(F.parse(F.format(new Date())));
		u.setTerminationDate(termination == null ? null : F.parse(F.format(termination)));
		u.setPassword(SecurityManager.newInstance().encrypt(id));
		u.setShowHomeScreen("1");
		new UserDAO().save(u);
		created.add(id);
		return u;
	}

	private void onlyAdminIsAdministrator() throws Exception {
		for (User u : new UserDAO().find()) {
			if (!u.getId().equals("admin") && u.getSecurityRole().getDescription().equals(ADMIN)) {
				u.setSecurityRole(CommonManager.newInstance().getSecurityRole(DATA_ENTRY));
				new UserDAO().save(u);
				demoted.add(u);
			}
		}
	}

	/** Opens the editor signed in as userId. */
	private void open(String userId) throws Exception {
		System.setProperty("jhaven.user.id", userId);
		ed = TestSupport.open(new UserEditor(), "User");
	}

	/** Selects the user's row as a click does (a dialog it opens must be answered first). */
	private void select(String id) throws Exception {
		ed.getTableViewer().setSelection(new StructuredSelection(CommonManager.newInstance().findLT(id)), true);
		TestSupport.pump();
	}

	/** Fills the required fields of a new user with the seeded agency. */
	private void fill(String id, String role) throws Exception {
		set("USER_ID", id);
		set("USER_1ST_NAME", "First");
		set("USER_LAST_NAME", "Last");
		set("USER_ROLE_ID", role);
		chooseAgency(AdminUtil.getSingleDisplayProviderName(new ProviderDAO().find().get(0)));
	}

	private void set(String key, Object value) {
		ed.getEditor(key).setValue(value);
	}

	private String value(String key) {
		return ed.getStringValue(ed.getEditor(key));
	}

	private Combo combo(String key) {
		return ((ComboBoxFieldEditor) ed.getEditor(key).getFieldEditor(null)).getComboField();
	}

	/** Picks the agency in its combo as the user does. */
	private void chooseAgency(String name) {
		Combo c = combo("USER_PROVIDER");
		c.select(c.indexOf(name));
		c.notifyListeners(SWT.Selection, new Event());
		TestSupport.pump();
	}

	/** Saves, answering the dialogs with the labels; true when the save was refused. */
	private boolean save(String... answers) {
		TestSupport.answer(answers);
		NullProgressMonitor monitor = new NullProgressMonitor();
		ed.doSave(monitor);
		TestSupport.pump();
		return monitor.isCanceled();
	}

	/** A forward Tab out of the field; true when the focus may leave. */
	private boolean tab(String key) {
		return TestSupport.tab(ed.getEditor(key).getFieldEditor(null).getFocusControl());
	}

	private Button resetBox() {
		return TestSupport.find(ed.getSite().getShell(), b -> (b.getStyle() & SWT.CHECK) != 0);
	}

	private TableItem row(String id) {
		for (TableItem item : ed.getTableViewer().getTable().getItems()) {
			if (item.getText(0).equals(id)) {
				return item;
			}
		}
		return null;
	}

	private static boolean bold(TableItem item) {
		return (item.getFont(0).getFontData()[0].getStyle() & SWT.BOLD) != 0;
	}

	private static int audits(String updatedUser, String key) throws Exception {
		CriteriaQuery q = new CriteriaQuery();
		q.add(Restrictions.eq("atUpdatedUser", updatedUser));
		q.add(Restrictions.eq("atTableKey", key));
		q.add(Restrictions.eq("atEvent", "D"));
		return new AuditTableDAO().count(q);
	}

	private static Date days(int n) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, n);
		return c.getTime();
	}

	private static Date years(int n, int plusDays) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.YEAR, n);
		c.add(Calendar.DATE, plusDays);
		return c.getTime();
	}
}
