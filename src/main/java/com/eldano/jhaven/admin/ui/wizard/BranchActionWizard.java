/*
 * Wizard that asks the user to confirm an action on a branch. It holds one AbstractionBranchPage,
 * titled from the question pattern and given the model once its controls exist, and Finish marks
 * the model confirmed. setModel must be called before addPages runs, because addPages reads the
 * branch from the model.
 */
package com.eldano.jhaven.admin.ui.wizard;

import com.eldano.jhaven.dao.dt.Branch;

import java.text.MessageFormat;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Composite;
import org.ifmc.qms.ui.widget.DefaultSettings;
import org.ifmc.qms.ui.widget.IWidgetSettings;

public class BranchActionWizard extends Wizard {
			
	private BranchModel model;
	private IWidgetSettings settings = new DefaultSettings();
	private AbstractionBranchPage page;
	private String question;
	
	@SuppressWarnings("unused")
	private BranchActionWizard(){}
	
	public BranchActionWizard(String title, String question){
		
		this.setWindowTitle(title);
		this.question = question;
	}
	
	public BranchModel getModel() {
		return model;
	}

	public void setModel(BranchModel model) {
		this.model = model;
	}

	@Override
	public void addPages() {
		
		Branch branch = model.getBranch();

		// The question is a MessageFormat pattern: {0} receives the branch id and {1} the state
		// code.
		page = new AbstractionBranchPage(MessageFormat.format(question,branch.getBranchId(),branch.getStateCode()),
				settings);

		addPage(page);
	}

	@Override
	public void createPageControls(Composite pageContainer) {
		super.createPageControls(pageContainer);

		// This runs after super so the page's form exists before it receives the model.
		page.initialize(model);
	}

	@Override
	public boolean performFinish() {

		// Only Finish sets confirmed; cancelling leaves the model untouched.
		model.setConfirmed(true);
		return true;
	}
}
