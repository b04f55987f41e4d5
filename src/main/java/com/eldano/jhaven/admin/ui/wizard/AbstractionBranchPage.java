/*
 * Wizard page whose content is an AbstractionPatientTableForm built with the settings given to the
 * constructor; initialize hands a BranchModel to that form. createControl must run before
 * initialize, because it assigns the form that initialize uses.
 */
package com.eldano.jhaven.admin.ui.wizard;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Composite;
import org.ifmc.qms.ui.forms.IForm;
import org.ifmc.qms.ui.widget.IWidgetSettings;

public class AbstractionBranchPage extends WizardPage {

    private IForm form;

    private IWidgetSettings settings;

    public AbstractionBranchPage(String title, IWidgetSettings settings) {
        super("branchpage");

        this.setTitle(title);
        this.settings = settings;

        // The page is marked complete at once, so it never holds back Finish.
        this.setPageComplete(true);

    }

    public void createControl(Composite parent) {
        form = new AbstractionPatientTableForm();
        this.setControl(form.createControl(parent, settings));
    }

    protected void initialize(BranchModel model) {
        this.form.initialize(model);
    }

}
