/*
 * Runs the shared admin-editor behaviour through BranchEditor: row locks in client mode, the 508
 * dialogs, and the prompt on leaving a changed row. Each test saves fresh branches of the seeded
 * agency "1001", opens the editor, and drives it with reselectRow, table selections, delete and
 * doSave. Dialogs are answered in advance with TestSupport.answer, and their recorded texts are
 * then checked by index. System properties switch the modes, so tearDown clears them, disposes any
 * open editor and signs in again before the next test.
 */
package org.ifmc.qms.admin.editors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.After;
import org.junit.Test;

import com.eldano.jhaven.admin.ui.editors.BranchEditor;
import com.eldano.jhaven.dao.AuditTableDAO;
import com.eldano.jhaven.dao.BranchDAO;
import com.eldano.jhaven.dao.LockTableDAO;
import com.eldano.jhaven.dao.ProviderDAO;
import com.eldano.jhaven.dao.dt.Branch;
import com.eldano.jhaven.dao.dt.LockTable;
import com.eldano.jhaven.dao.dt.Provider;
import com.eldano.jhaven.dao.util.LockTableUtil;
import com.eldano.jhaven.test.TestSupport;

/** The cross-editor behaviour of the base, run through the Branch editor: locks, 508, unsaved changes. */
public class AbstractAdminEditorTest {

	private BranchEditor editor;

	@After
	public void tearDown() {
		// Stops the dialog watcher first, so leftover answers cannot press buttons in the next
		// test.
		TestSupport.clearAnswers();
		System.clearProperty("jhaven.client.mode");
		System.clearProperty("jhaven.enable508");
		// Null when the test already disposed the editor itself, as the client-mode test does.
		if (editor != null) {
			editor.dispose();
		}
		TestSupport.signIn();
	}

	/** Client mode: a branch locked by another program's user is refused; selection and closing move and free my locks. */
	@Test
	public void clientModeLocksRefuseAndRelease() throws Exception {
		// Set before signing in, so the sign-in and the editor both run in client mode.
		System.setProperty("jhaven.client.mode", "true");
		TestSupport.signIn();
		Branch mine = branch("X1A"), other = branch("X1B");
		// A lock on the first branch held under another user's id.
		LockTable held = new LockTable();
		held.setId(mine.getId());
		held.setTableName("branch");
		held.setUserId("jdoe");
		new LockTableDAO().save(held);
		editor = TestSupport.open(new BranchEditor(), "Branch");
		editor.reselectRow(mine);
		// Selecting the locked row does not take the lock over; the other user still holds it.
		assertEquals("jdoe", LockTableUtil.getRowLocks(mine.getId(), "branch", false).get(0).getUserId());

		editor.getEditor("M0016").setValue("X1CHANGED");
		NullProgressMonitor monitor = new NullProgressMonitor();
		// Both doSave and delete meet the lock, so two OKs are needed. The second recorded text is
		// the delete refusal.
		TestSupport.answer("OK", "OK");
		editor.doSave(monitor);
		editor.setDirty(false);
		editor.delete();
		assertTrue(monitor.isCanceled());
		assertEquals(2, TestSupport.dialogs.size());
		assertEquals("Record Locked\nThis branch is locked by user jdoe. Please try again later.", TestSupport.dialogs.get(1));
		assertEquals(mine.getBranchId(), new BranchDAO().find(mine.getId()).getBranchId());

		new LockTableDAO().delete(held);
		// Once that lock is gone, selecting a row takes its lock and moves away from the previous
		// row. Disposing the editor frees the last one.
		editor.reselectRow(other);
		editor.reselectRow(mine);
		assertArrayEquals(new String[] { mine.getId() }, myBranchLocks());
		editor.reselectRow(other);
		assertArrayEquals(new String[] { other.getId() }, myBranchLocks());
		editor.dispose();
		editor = null;
		assertArrayEquals(new String[0], myBranchLocks());
	}

	/** 508 mode: the 508 delete dialog's Cancel and Yes, the deleted and no-selection notices, the screen description. */
	@Test
	public void mode508DialogsAndNotices() throws Exception {
		// Set before the editor opens so it starts in 508 mode.
		System.setProperty("jhaven.enable508", "true");
		Branch branch = branch("X2A");
		editor = TestSupport.open(new BranchEditor(), "Branch");
		editor.reselectRow(branch);
		// Cancel in the 508 delete dialog keeps the row. Yes then deletes it, and OK closes the
		// notice that follows.
		TestSupport.answer("Cancel");
		editor.delete();
		assertNotNull(new BranchDAO().find(branch.getId()));
		TestSupport.answer("Yes", "OK");
		editor.delete();
		assertNull(new BranchDAO().find(branch.getId()));
		assertTrue(TestSupport.dialogs.get(1).contains("The record has been deleted."));
		// Exactly one audit row is keyed by the deleted branch's id.
		assertEquals(1, new AuditTableDAO().find().stream().filter(a -> branch.getId().equals(a.getAtTableKey())).count());

		editor.getTableViewer().setSelection(StructuredSelection.EMPTY);
		// answer() resets the recorded texts, so index 0 is the no-selection notice and index 1 is
		// the screen description shown by accessiblelPopup.
		TestSupport.answer("OK", "OK");
		editor.delete();
		editor.accessiblelPopup();
		assertTrue(TestSupport.dialogs.get(0).contains("No record is selected. Select a row in the table to delete it."));
		assertTrue(TestSupport.dialogs.get(1).startsWith("Branch Administration Screen\nBranch Administration screen."));
	}

	/** Leaving a changed row asks; Discard drops the change, Save stores it, Cancel stays on the row. */
	@Test
	public void leavingAChangedRecordSavesOrDiscards() throws Exception {
		Branch a = branch("X3A"), b = branch("X3B");
		editor = TestSupport.open(new BranchEditor(), "Branch");
		editor.reselectRow(a);
		editor.getEditor("M0016").setValue("X3DROPPED");
		assertTrue(editor.isDirty());
		TestSupport.answer("Discard");
		editor.getTableViewer().setSelection(new StructuredSelection(b));
		assertEquals(b.getBranchId(), editor.getEditor("M0016").getValue());
		assertFalse(editor.isDirty());
		assertEquals(a.getBranchId(), new BranchDAO().find(a.getId()).getBranchId());

		// Keeps b's seven-digit suffix so the id stays unique, for example "X3B1234567" becoming
		// "X3S1234567".
		String saved = "X3S" + b.getBranchId().substring(3);
		editor.getEditor("M0016").setValue(saved);
		TestSupport.answer("Save");
		editor.getTableViewer().setSelection(new StructuredSelection(a));
		assertEquals(saved, new BranchDAO().find(b.getId()).getBranchId());
		assertEquals(a.getBranchId(), editor.getEditor("M0016").getValue());
		assertFalse(editor.isDirty());

		editor.getEditor("M0016").setValue("X3KEPT");
		TestSupport.answer("Cancel");
		editor.getTableViewer().setSelection(new StructuredSelection(b));
		// Cancel leaves the editor on row a with the edit still pending. The dirty flag is cleared
		// before tearDown disposes the editor.
		assertEquals(a, editor.getBranch());
		assertEquals("X3KEPT", editor.getEditor("M0016").getValue());
		assertTrue(editor.isDirty());
		editor.setDirty(false);
	}

	/** A new branch of the seeded agency with a unique Branch ID starting with prefix. */
	private static Branch branch(String prefix) throws Exception {
		Provider agency = null;
		// Finds the seeded agency by facility id. If several providers match, the last one wins;
		// if none does, the branch gets a null provider.
		for (Provider p : new ProviderDAO().find()) {
			if ("1001".equals(p.getFacilityId())) {
				agency = p;
			}
		}
		Branch branch = new Branch();
		String unique = String.valueOf(System.nanoTime());
		// The last seven digits of nanoTime follow the prefix, for example "X1A" plus "1234567".
		branch.setBranchId(prefix + unique.substring(unique.length() - 7));
		branch.setStateCode("IA");
		branch.setProvider(agency);
		branch.setCreateUser("admin");
		new BranchDAO().save(branch);
		return branch;
	}

	private static String[] myBranchLocks() {
		List<String> ids = new ArrayList<String>();
		// Lists the branch locks that the true flag selects, which this test treats as the current
		// user's own.
		for (LockTable lock : LockTableUtil.getRowLocks(null, "branch", true)) {
			ids.add(lock.getId());
		}
		return ids.toArray(new String[0]);
	}
}
