/*
 * Wraps a DeletePatientPage in a JFace wizard to confirm a patient deletion. setModel must be
 * called before the dialog calls addPages, which reads the model's patient. createPageControls
 * builds the page and then passes it the model. Finish stays disabled, and performFinish marks the
 * model as not confirmed.
 */
package com.eldano.jhaven.admin.ui.wizard;

import com.eldano.jhaven.admin.ui.Messages;
import com.eldano.jhaven.dao.dt.Patient;

import java.text.MessageFormat;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Composite;
import org.ifmc.qms.ui.widget.DefaultSettings;
import org.ifmc.qms.ui.widget.IWidgetSettings;

public class DeletePatientWizard extends Wizard {
	
	private DeletePatientModel model; 
	private IWidgetSettings settings = new DefaultSettings();
	private DeletePatientPage page;

	public DeletePatientWizard() {
		setWindowTitle(Messages.getString("PatientEditor.ConfirmDelete.message")); //$NON-NLS-1$
	}

	/**
	 * @return Returns the model.
	 */
	public DeletePatientModel getModel() {
		return model;
	}
	
	/**
	 * @param model The model to set.
	 */
	public void setModel(DeletePatientModel model) {
		this.model = model;
	}
	
	public void addPages() {

		String formatPattern = Messages.getString("PatientEditor.delete_single_patient"); //$NON-NLS-1$
		Patient r = model.getPatient();
		// The patient's first and last names fill {0} and {1} of the message pattern. The result,
		// trimmed of outer whitespace, becomes the page title.
		String deletePatientMessage = StringUtils.trimToEmpty(MessageFormat.format(formatPattern, r.getFirstName(), r.getLastName()));
		page = new DeletePatientPage(deletePatientMessage, settings);
		addPage(page);
	}
	
	public void createPageControls(Composite pageContainer) {
		super.createPageControls(pageContainer);
		// The page's form exists only after super.createPageControls has built the page controls,
		// so this order is required.
		page.initialize(model);
	}
	
	public boolean canFinish() {
		// Returning false keeps the Finish button disabled.
		return false;
	}

	public boolean performFinish() {
		// Sets confirmed to false on the model, and returning true lets the wizard close.
		model.setConfirmed(false);
		return true;
	}

}
