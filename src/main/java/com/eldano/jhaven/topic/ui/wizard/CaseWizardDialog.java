/*
 * Hosts a CaseWizard under the given parent shell and adds nothing to WizardDialog.
 */
package com.eldano.jhaven.topic.ui.wizard;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * The dialog of the new-assessment wizard.
 */
public class CaseWizardDialog extends WizardDialog {

	public CaseWizardDialog(Shell parentShell, CaseWizard wizard) {
		super(parentShell, wizard);
	}
}
