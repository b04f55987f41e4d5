/*
 * Stand-in for the outside framework's NonExpandableForm: a form under a fixed heading (a titled
 * group that cannot be collapsed).
 */
package org.eldano.qutf.ui.forms;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.ifmc.qms.ui.forms.DefaultForm;
import org.ifmc.qms.ui.widget.IWidgetSettings;

public abstract class NonExpandableForm extends DefaultForm {

	private String headingText;

	public void setHeadingText(String headingText) {
		this.headingText = headingText;
	}

	public String getHeadingText() {
		return headingText;
	}

	protected Composite createContainer(Composite parent, IWidgetSettings settings) {
		Group group = new Group(parent, SWT.NONE);
		group.setText(headingText);
		return group;
	}
}
