package com.eldano.jhaven.topic.ui.actions;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.util.PerspectiveUtils;
import org.junit.Test;

import com.eldano.jhaven.dao.PatientDAO;
import com.eldano.jhaven.dao.TopicDAO;
import com.eldano.jhaven.dao.dt.Patient;
import com.eldano.jhaven.dao.dt.Topic;
import com.eldano.jhaven.test.TestSupport;

public class AbstractionSearchEditorActionTest {

	private final List<String> rows = new ArrayList<String>();

	/** P10: View Assessments lists the assessments of the patient in "patientAssessmentLookup" only. */
	@Test
	public void listsThePatientsAssessments() throws Exception {
		TestSupport.signIn();
		Patient patient = patient("Viewed");
		assessment(patient, "COMPLETE");
		assessment(patient("Other"), "EXPORTED");
		SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId())
				.setAttribute("patientAssessmentLookup", patient);
		Shell shell = TestSupport.shell();
		readAndClose(shell);
		AbstractionSearchEditorAction action = new AbstractionSearchEditorAction();
		action.init(TestSupport.site(shell).getWorkbenchWindow());
		action.run(null);
		assertEquals(Arrays.asList("COMPLETE"), rows);
	}

	private static Patient patient(String last) throws Exception {
		Patient p = new Patient();
		p.setFirstName("Vic");
		p.setLastName(last);
		new PatientDAO().save(p);
		return p;
	}

	private static void assessment(Patient p, String status) throws Exception {
		Topic t = new Topic();
		t.setPatient(p);
		t.setName("Recertification");
		t.setStatus(status);
		new TopicDAO().save(t);
	}

	/** Reads the status column of the window that opens over shell, then closes it. */
	private void readAndClose(Shell shell) {
		Display display = TestSupport.display();
		display.timerExec(50, () -> {
			for (Shell open : display.getShells()) {
				if (open != shell && open.isVisible()) {
					for (TableItem item : table(open).getItems()) {
						rows.add(item.getText(2));
					}
					open.close();
					return;
				}
			}
			readAndClose(shell);
		});
	}

	private static Table table(Composite parent) {
		for (Control c : parent.getChildren()) {
			Table found = c instanceof Table ? (Table) c : c instanceof Composite ? table((Composite) c) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
