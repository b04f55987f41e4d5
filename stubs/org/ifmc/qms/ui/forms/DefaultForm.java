/*
 * Stand-in for the outside framework's DefaultForm: a form in its own composite (one-column grid)
 * whose content comes from the createClientArea hook.
 */
package org.ifmc.qms.ui.forms;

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
		createClientArea(control, settings);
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
