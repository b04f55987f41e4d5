/*
 * Opens BranchActionWizard twice over the same branch and patient, once pressing Finish and once
 * Cancel. Each time it checks the page title built from the message pattern, the single assessment
 * row in the page's table, and whether the model records a confirmation.
 */
package com.eldano.jhaven.admin.ui.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Table;
import org.junit.Test;

import com.eldano.jhaven.dao.BranchDAO;
import com.eldano.jhaven.dao.PatientDAO;
import com.eldano.jhaven.dao.TopicDAO;
import com.eldano.jhaven.dao.dt.Branch;
import com.eldano.jhaven.dao.dt.Patient;
import com.eldano.jhaven.dao.dt.Topic;
import com.eldano.jhaven.test.TestSupport;

public class BranchActionWizardTest {

	/** The page asks about the branch (id, state) over the patient's assessments; Finish confirms, Cancel does not. */
	@Test
	public void finishConfirmsAndCancelDoesNot() throws Exception {
		TestSupport.signIn();
		// Any existing branch will do, because only its id and state code are read.
		Branch branch = new BranchDAO().find().get(0);
		Patient patient = new Patient();
		patient.setFirstName("Wizard");
		patient.setLastName("W1-" + System.nanoTime());
		new PatientDAO().save(patient);
		Topic topic = new Topic();
		topic.setName("01 - Start of care - further visits planned");
		topic.setStatus("COMPLETE");
		topic.setEffectiveDate(new Date());
		topic.setPatient(patient);
		new TopicDAO().save(topic);

		// A fresh model and wizard for each button, so a confirmation from Finish cannot carry
		// over into the Cancel round.
		for (String button : new String[] { "Finish", "Cancel" }) {
			BranchModel model = new BranchModel();
			model.setBranch(branch);
			model.setPatient(patient);
			// {0} and {1} are filled with the branch id and state code, for example "Act on branch
			// B1 in IA?".
			BranchActionWizard wizard = new BranchActionWizard("Branch", "Act on branch {0} in {1}?");
			wizard.setModel(model);
			WizardDialog dialog = new WizardDialog(TestSupport.shell(), wizard);
			// Non-blocking, so the test can read the page and click its buttons. pump() lets the
			// dialog lay itself out first.
			dialog.setBlockOnOpen(false);
			dialog.open();
			TestSupport.pump();
			assertEquals("Act on branch " + branch.getBranchId() + " in " + branch.getStateCode() + "?",
					wizard.getPages()[0].getTitle());
			Table table = TestSupport.find(dialog.getShell(), Table.class, t -> true);
			assertEquals(1, table.getItemCount());
			// The saved topic name "01 - Start of care - further visits planned" is shown as "01 -
			// Start of Care" in column 0. Column 2 holds the status.
			assertEquals("01 - Start of Care", table.getItem(0).getText(0));
			assertEquals("COMPLETE", table.getItem(0).getText(2));
			// Button labels may carry an "&" mnemonic marker, which is stripped before comparing.
			TestSupport.click(TestSupport.find(dialog.getShell(), b -> b.getText().replace("&", "").equals(button)));
			assertEquals("Finish".equals(button), model.isConfirmed());
			// Either button closes the dialog, leaving it with no shell.
			assertTrue(dialog.getShell() == null);
		}
	}
}
