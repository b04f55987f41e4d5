package com.eldano.jhaven.topic.ui.wizard;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.hibernate.criterion.Restrictions;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;
import org.junit.Test;

import com.eldano.jhaven.dao.PatientDAO;
import com.eldano.jhaven.dao.TopicDAO;
import com.eldano.jhaven.dao.dt.Patient;
import com.eldano.jhaven.dao.dt.Topic;
import com.eldano.jhaven.test.TestSupport;

public class CaseWizardTest {

	/** P9: the case wizard on a patient stores a new assessment of the chosen type on Finish. */
	@Test
	public void finishStoresAssessment() throws Exception {
		TestSupport.signIn();
		Patient patient = new Patient();
		patient.setFirstName("Cara");
		patient.setLastName("Wizard");
		new PatientDAO().save(patient);
		Shell shell = TestSupport.shell();
		CaseWizard wizard = new CaseWizard();
		wizard.init(null, patient);
		CaseWizardDialog dialog = new CaseWizardDialog(shell, wizard);
		dialog.setBlockOnOpen(false);
		dialog.open();
		Combo type = combo(dialog.getShell());
		type.select(1);
		type.notifyListeners(SWT.Selection, new Event());
		String chosen = type.getItem(1);
		TestSupport.click(TestSupport.find(dialog.getShell(), b -> "Finish".equals(b.getText().replace("&", ""))));
		CriteriaQuery q = new CriteriaQuery();
		q.add(Restrictions.eq("patient.id", patient.getId()));
		List<Topic> stored = new TopicDAO().find(q);
		assertEquals(1, stored.size());
		assertEquals(chosen, stored.get(0).getName());
		assertEquals("IN_PROGRESS", stored.get(0).getStatus());
	}

	private static Combo combo(Composite parent) {
		for (Control c : parent.getChildren()) {
			Combo found = c instanceof Combo ? (Combo) c : c instanceof Composite ? combo((Composite) c) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
