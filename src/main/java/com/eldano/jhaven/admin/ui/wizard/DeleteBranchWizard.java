/*
 * Wraps a DeleteBranchPage in a JFace wizard to confirm a branch deletion. The constructor picks
 * the window title from p or from the type's class. setModel must be called before the dialog
 * calls addPages, because addPages formats the page title from the model's branch.
 * createPageControls then builds the page and passes it the model. Finish stays disabled, and
 * performFinish marks the model as not confirmed.
 */
package com.eldano.jhaven.admin.ui.wizard;

import com.eldano.jhaven.admin.ui.Messages;
import com.eldano.jhaven.dao.dt.Branch;
import com.eldano.jhaven.dao.dt.Topic;
import com.eldano.jhaven.dao.dt.User;

import java.text.MessageFormat;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Composite;
import org.ifmc.qms.ui.widget.DefaultSettings;
import org.ifmc.qms.ui.widget.IWidgetSettings;

public class DeleteBranchWizard extends Wizard {
	
	private DeleteBranchModel model; 
	private IWidgetSettings settings = new DefaultSettings();
	private DeleteBranchPage page;
	private Object type;
	/**
	 * When set, p takes precedence over the type in both the window title and the page message.
	 */
	private String p = null;

	public DeleteBranchWizard(Object type, String p) {
		this.type = type;
		// Any type whose exact class is not User is titled "Assessments".
		String titleType = "Assessments";
		
		if (type.getClass().equals(User.class))
			titleType = "Users";
			
			
		// The window title uses p as argument {0}; otherwise it uses the type word.
		if (p != null) {
			setWindowTitle(MessageFormat.format(Messages.getString("BranchEditor.ConfirmDeleteWithP.message"), p)); //$NON-NLS-1$
			this.p = p;
		}
		else
			setWindowTitle(MessageFormat.format(Messages.getString("BranchEditor.ConfirmDelete.message"), titleType)); //$NON-NLS-1$
	}

	/**
	 * @return Returns the model.
	 */
	public DeleteBranchModel getModel() {
		return model;
	}
	
	/**
	 * @param model The model to set.
	 */
	public void setModel(DeleteBranchModel model) {
		this.model = model;
	}
	
	public void addPages() {
		// If the type is neither Topic nor User, the pattern stays empty and the page title comes
		// out blank.
		String formatPattern = "";
		
		if (type.getClass().equals(Topic.class)) {
			formatPattern = Messages.getString("BranchEditor.delete_single_branch_assessment"); //$NON-NLS-1$
		}
		else if (type.getClass().equals(User.class)) {
			if (p != null)
				formatPattern = Messages.getString("BranchEditor.delete_single_branch_P"); //$NON-NLS-1$
			else
				formatPattern = Messages.getString("BranchEditor.delete_single_branch_user"); //$NON-NLS-1$
		}
						
		Branch r = model.getBranch();
		String deleteBranchMessage = "";
		
		// Both branches pass the branch id and state code as {0} and {1}, and p is added as {2}
		// only when it is set. trimToEmpty strips any leading or trailing whitespace from the
		// result.
		if (p != null)
			deleteBranchMessage = StringUtils.trimToEmpty(MessageFormat.format(formatPattern, r.getBranchId(), r.getStateCode(), p));
		else
			deleteBranchMessage = StringUtils.trimToEmpty(MessageFormat.format(formatPattern, r.getBranchId(), r.getStateCode()));
		page = new DeleteBranchPage(deleteBranchMessage, settings, type);
		addPage(page);
	}
	
	public void createPageControls(Composite pageContainer) {
		super.createPageControls(pageContainer);
		// The page's form exists only after super.createPageControls has built the page controls,
		// so this order is required.
		page.initialize(model);
	}
	
	public boolean canFinish() {
		// Returning false keeps the wizard's Finish button disabled.
		return false;
	}

	public boolean performFinish() {
		// Sets confirmed to false on the model, and returning true lets the wizard close.
		model.setConfirmed(false);
		return true;
	}

}
