/*
 * Stand-in for the outside framework's IForm: a piece of screen that builds its controls on
 * request and can be handed a model object.
 */
package org.ifmc.qms.ui.forms;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.ifmc.qms.ui.widget.IWidgetSettings;

public interface IForm {

	/** Builds the form's controls in parent and returns the form's top control. */
	Control createControl(Composite parent, IWidgetSettings settings);

	void initialize(Object model);

	void dispose();
}
