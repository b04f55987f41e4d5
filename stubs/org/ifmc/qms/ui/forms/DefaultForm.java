/*
 * Stand-in for the outside framework's DefaultForm: a form in its own composite (one-column grid)
 * whose content comes from the createClientArea hook.
 */
package org.ifmc.qms.ui.forms;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.ifmc.qms.ui.widget.IWidgetSettings;

public abstract class DefaultForm implements IForm {

	protected Object model;

	private Composite control;

	public Control createControl(Composite parent, IWidgetSettings settings) {
		control = createContainer(parent, settings);
		settings.setupControl(control);
		control.setLayout(new GridLayout());
		Control area = createClientArea(control, settings);
		if (area != control && area.getLayoutData() == null) {
			// the client area takes the form's whole width, so that its fields can grow
			area.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		}
		return control;
	}

	/** The composite the client area is built in. */
	protected Composite createContainer(Composite parent, IWidgetSettings settings) {
		return new Composite(parent, settings.getStyle("Composite.Style"));
	}

	protected abstract Control createClientArea(Composite parent, IWidgetSettings settings);

	public void initialize(Object model) {
		this.model = model;
	}

	public void dispose() {
		if (control != null && !control.isDisposed()) {
			control.dispose();
		}
	}
}
