/*
 * A single wizard page that holds a ConfirmPatientDeleteForm. The constructor sets the title and
 * settings and marks the page complete. createControl builds the form, and initialize then passes
 * it the DeletePatientModel.
 */
package com.eldano.jhaven.admin.ui.wizard;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Composite;
import org.ifmc.qms.ui.forms.IForm;
import org.ifmc.qms.ui.widget.IWidgetSettings;

public class DeletePatientPage extends WizardPage {
	private IForm form;
	private IWidgetSettings settings;
	
	public DeletePatientPage(String title, IWidgetSettings settings) {
		super("patientpage");
		setTitle(title);
		this.settings = settings;
		
		setPageComplete(true);
	}
	
	public void createControl(Composite parent) {
		form = new ConfirmPatientDeleteForm();
		setControl(form.createControl(parent, settings));
	}

	/**
	 * Must be called after createControl, because it uses the form created there.
	 */
	protected void initialize(DeletePatientModel model) {
		form.initialize(model);
	}

}
