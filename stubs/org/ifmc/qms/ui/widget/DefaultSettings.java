/*
 * Stand-in for the outside framework's DefaultSettings: the plain SWT styles, the dialog font, and
 * labels, buttons (but check and radio buttons, which GTK 3 then draws without their checked
 * fill) and plain composites painted like the composite they sit on.
 */
package org.ifmc.qms.ui.widget;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class DefaultSettings implements IWidgetSettings {

	public int getStyle(String key) {
		switch (key) {
		case "Button.Style":
			return SWT.PUSH;
		case "Text.Style":
			return SWT.BORDER | SWT.SINGLE;
		case "List.Style":
			return SWT.BORDER | SWT.V_SCROLL | SWT.MULTI;
		default: // "Composite.Style", "Label.Style" and any other key
			return SWT.NONE;
		}
	}

	public void setupControl(Control control) {
		control.setFont(JFaceResources.getDialogFont());
		if (control.getParent() != null
				&& (control instanceof Label || control.getClass() == Composite.class
						|| control instanceof Button && (control.getStyle() & (SWT.CHECK | SWT.RADIO)) == 0)) {
			control.setBackground(control.getParent().getBackground());
		}
	}
}
