/*
 * A single wizard page whose content is a form picked by the class of the object it is given. The
 * constructor stores the title, settings and that object, and marks the page complete.
 * createControl builds the form, and initialize then passes a DeleteBranchModel to it.
 */
package com.eldano.jhaven.admin.ui.wizard;

import com.eldano.jhaven.dao.dt.Topic;
import com.eldano.jhaven.dao.dt.User;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Composite;
import org.ifmc.qms.ui.forms.IForm;
import org.ifmc.qms.ui.widget.IWidgetSettings;

public class DeleteBranchPage extends WizardPage {
	private IForm form;
	private IWidgetSettings settings;
	private Object type;
	
	public DeleteBranchPage(String title, IWidgetSettings settings, Object obj) {
		super("branchpage");
		setTitle(title);
		this.settings = settings;
		
		setPageComplete(true);
		this.type = obj;
	}
	
	public void createControl(Composite parent) {
		// The check is on the exact class, so a subclass of Topic or User matches neither branch
		// and form stays unset.
		if (type.getClass().equals(Topic.class)) {
			form = new ConfirmBranchDeleteForm_Assessments();
		}
		else if (type.getClass().equals(User.class)) {
			form = new ConfirmBranchDeleteForm_Users();
		}
		setControl(form.createControl(parent, settings));
	}

	/**
	 * Must be called after createControl, because it uses the form created there.
	 */
	protected void initialize(DeleteBranchModel model) {
		form.initialize(model);
	}

}
