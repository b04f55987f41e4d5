/*
 * Reads a Patient from the session of the perspective now shown and opens a resizable dialog whose
 * AbstractionPatientTableForm is filled from a PatientModel holding that patient. init must run
 * before run, because run takes the dialog's parent shell from the stored window.
 */
package com.eldano.jhaven.topic.ui.actions;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.ui.widget.DefaultSettings;
import org.ifmc.qms.util.PerspectiveUtils;

import com.eldano.jhaven.admin.ui.wizard.AbstractionPatientTableForm;
import com.eldano.jhaven.admin.ui.wizard.PatientModel;
import com.eldano.jhaven.dao.dt.Patient;

/**
 * Shows the assessments of the patient in the session attribute "patientAssessmentLookup".
 */
public class AbstractionSearchEditorAction {

	private IWorkbenchWindow window;

	/**
	 * Keeps the window only so that run can later parent the dialog on its shell.
	 */
	public void init(IWorkbenchWindow window) {
		this.window = window;
	}

	public void run(IAction action) {
		// The session is looked up by the id of the current perspective, so the patient is the one
		// stored for the perspective the user is in.
		Patient patient = (Patient) SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId())
				.getAttribute("patientAssessmentLookup");
		new AssessmentsDialog(window.getShell(), patient).open();
	}

	/** A window with the patient's assessments table and a Close button. */
	private static class AssessmentsDialog extends Dialog {

		private final Patient patient;

		AssessmentsDialog(Shell parent, Patient patient) {
			super(parent);
			this.patient = patient;
			// SWT.RESIZE is added to the default dialog style so the user can enlarge the table.
			setShellStyle(getShellStyle() | SWT.RESIZE);
		}

		@Override
		protected void configureShell(Shell shell) {
			super.configureShell(shell);
			shell.setText("Assessments of " + patient.getFirstName() + " " + patient.getLastName());
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			Composite area = (Composite) super.createDialogArea(parent);
			AbstractionPatientTableForm form = new AbstractionPatientTableForm();
			// FILL with grab in both directions lets the table grow with the resizable shell; the
			// hints give its starting size of 600 by 300.
			GridData size = new GridData(SWT.FILL, SWT.FILL, true, true);
			size.widthHint = 600;
			size.heightHint = 300;
			form.createControl(area, new DefaultSettings()).setLayoutData(size);
			PatientModel model = new PatientModel();
			// The form is given its model only after its control has been created and laid out;
			// the model carries the patient whose assessments the form lists.
			model.setPatient(patient);
			form.initialize(model);
			return area;
		}

		@Override
		protected void createButtonsForButtonBar(Composite parent) {
			// This is the only button: it has the OK id, the Close label and is the default, so
			// the dialog has no Cancel.
			createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
		}
	}
}
