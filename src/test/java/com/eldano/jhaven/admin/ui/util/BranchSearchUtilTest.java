/*
 * Exercises BranchSearchUtil in two ways: start(shell), which runs inside a progress dialog, and
 * startNoWindow, whose returned rows are checked against combinations of criteria. data() runs
 * once for the class and saves one agency with five branches, and every test searches over them.
 * The static fields hold the three branches that the assertions compare results with. The
 * criterion helpers build each SearchCriteria from a bare field name, an Operator and a value.
 */
package com.eldano.jhaven.admin.ui.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.ifmc.qms.search.util.Operator;
import org.ifmc.qms.search.util.SearchCriteria;
import org.junit.BeforeClass;
import org.junit.Test;

import com.eldano.jhaven.dao.BranchDAO;
import com.eldano.jhaven.dao.ProviderDAO;
import com.eldano.jhaven.dao.dt.Branch;
import com.eldano.jhaven.dao.dt.Provider;
import com.eldano.jhaven.test.TestSupport;

/** BranchSearchUtil: start in a progress dialog and the filtering of rows by the criteria. */
public class BranchSearchUtilTest {

	/**
	 * Set once in data() before any test runs and only read afterwards.
	 */
	private static Provider agency;
	private static Branch one, two, other;

	@BeforeClass
	public static void data() throws Exception {
		TestSupport.signIn();
		agency = new Provider();
		agency.setFacilityId("BSU-A");
		agency.setFacilityName("Search Agency");
		new ProviderDAO().save(agency);
		// Every branch points at the agency, so the agency has to be saved first.
		one = branch("BSU1", "IA");
		two = branch("BSU2", "IA");
		other = branch("BSU3", "NE");
		// The "N" and "P" rows match the agency and IA, yet the second test expects only one, two
		// and other back, so these two rows are left out.
		branch("N", "IA");
		branch("P", "IA");
	}

	/** start(shell) runs the search in a dialog titled "jHAVEN Search Progress" (read as it is disposed). */
	@Test
	public void startRunsTheSearchInAProgressDialog() throws Exception {
		Shell shell = TestSupport.shell();
		shell.open();
		List<String> titles = new ArrayList<String>();
		// The progress dialog is already disposed when start returns, so its title is caught by a
		// display-wide Dispose filter as each Shell goes away.
		Listener disposed = e -> {
			if (e.widget instanceof Shell) {
				titles.add(((Shell) e.widget).getText());
			}
		};
		TestSupport.display().addFilter(SWT.Dispose, disposed);
		Collection<?> found;
		try {
			found = new BranchSearchUtil(new SearchCriteria[] { branchId(Operator.EQ, one) }, null).start(shell);
		} finally {
			// Removed in finally so that a failing search cannot leave the filter recording shells
			// in later tests.
			TestSupport.display().removeFilter(SWT.Dispose, disposed);
		}
		assertEquals(1, found.size());
		assertEquals(one, found.iterator().next());
		assertTrue(titles.contains("jHAVEN Search Progress"));
	}

	/** Every criterion must hold (equals / not equals, case ignored); the "N" and "P" rows never come. */
	@Test
	public void criteriaAllHoldAndTheNAndPRowsAreLeftOut() throws Exception {
		// All three criteria must hold: the agency, "ia" matching the stored "IA" with case
		// ignored, and branchId NE one, which leaves only two.
		assertEquals(List.of(two), search(criterion("provider", Operator.EQ, agency),
				criterion("stateCode", Operator.EQ, "ia"), branchId(Operator.NE, one)));
		assertEquals(List.of(one, two, other), search(criterion("provider", Operator.EQ, agency)));
		assertEquals(List.of(other), search(criterion("provider", Operator.EQ, agency),
				criterion("stateCode", Operator.NE, "IA")));
		// one is an IA branch, so adding state NE gives no rows at all.
		assertEquals(List.of(), search(branchId(Operator.EQ, one), criterion("stateCode", Operator.EQ, "NE")));
	}

	/** A search that fails (a criterion Branch has no getter for) says so in an error dialog. */
	@Test
	public void aFailedSearchIsShown() throws Exception {
		// Queued before the search so the watcher presses OK on the error dialog.
		TestSupport.answer("OK");
		search(criterion("noSuchField", Operator.EQ, "x"));
		// Copied because clearAnswers empties TestSupport.dialogs.
		List<String> shown = new ArrayList<String>(TestSupport.dialogs);
		TestSupport.clearAnswers();
		assertEquals(1, shown.size());
		// The message names the getter built from the field name, "noSuchField" becoming
		// "getNoSuchField".
		assertTrue(shown.get(0), shown.get(0).contains("getNoSuchField"));
	}

	private static Collection<?> search(SearchCriteria... criteria) throws Exception {
		return new BranchSearchUtil(criteria, null).startNoWindow();
	}

	private static SearchCriteria branchId(Operator op, Branch b) {
		// A branchId value is a three-element array: the id twice, then the Branch object itself.
		return criterion("branchId", op, new Object[] { b.getBranchId(), b.getBranchId(), b });
	}

	private static SearchCriteria criterion(String field, Operator op, Object value) {
		// The field serves as both name and label of a TEXT criterion, and copy(op, value) returns
		// it with the operator and value set.
		return new SearchCriteria(field, field, null, null, null, SearchCriteria.TEXT).copy(op, value);
	}

	private static Branch branch(String branchId, String state) throws Exception {
		Branch b = new Branch();
		b.setBranchId(branchId);
		b.setStateCode(state);
		b.setProvider(agency);
		new BranchDAO().save(b);
		return b;
	}
}
