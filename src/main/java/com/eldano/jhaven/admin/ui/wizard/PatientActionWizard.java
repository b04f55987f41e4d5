/*
 * A one-page JFace wizard that shows a question about a patient and records on the shared model
 * whether the user finished. The caller sets the model first; the page is built from it and then
 * given it once its controls exist.
 */
package com.eldano.jhaven.admin.ui.wizard;

import com.eldano.jhaven.dao.dt.Patient;

import java.text.MessageFormat;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Composite;
import org.ifmc.qms.ui.widget.DefaultSettings;
import org.ifmc.qms.ui.widget.IWidgetSettings;

public class PatientActionWizard extends Wizard
{

	private PatientModel model;
	private IWidgetSettings settings = new DefaultSettings();
	private AbstractionPatientPage page;
	private String question;


	private PatientActionWizard()
	{
		
	}
	
	public PatientActionWizard (String title, String question)
	{
		
		this.setWindowTitle (title);
		this.question = question;
		
		
	}



	public PatientModel getModel()
	{
		return model;
	}

	public void setModel(PatientModel model)
	{
		this.model = model;
	}

	public void addPages()
	{
		// The model must be set before pages are added, or this dereference fails.
		Patient patient = model.getPatient();
		// The question is a MessageFormat pattern: {0} is the first name and {1} the last name.
		page = new AbstractionPatientPage 
			(MessageFormat.format(this.question, patient.getFirstName(), patient.getLastName()), settings);
		this.addPage(page);
	}
	
	@Override
	public void createPageControls(Composite pageContainer)
	{
		super.createPageControls(pageContainer);
		// This runs after super, so the page's controls already exist when it receives the model.
		page.initialize(model);
	}

	public boolean performFinish()
	{
		// Only finishing sets this flag; cancelling leaves the model unchanged.
		model.setConfirmed(true);
		return true;
	}

}
