/*
 * Stand-in for the outside framework's IWidgetSettings: the widget styles and the look shared by the
 * forms and field editors.
 */
package org.ifmc.qms.ui.widget;

import org.eclipse.swt.widgets.Control;

public interface IWidgetSettings {

	/** The SWT style for a key such as "Composite.Style", "Label.Style", "Button.Style", "Text.Style". */
	int getStyle(String key);

	/** Gives the control the shared font and colours. */
	void setupControl(Control control);
}
