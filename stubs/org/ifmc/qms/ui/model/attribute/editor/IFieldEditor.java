/*
 * Stand-in for the outside framework's IFieldEditor: the widgets of one field.
 */
package org.ifmc.qms.ui.model.attribute.editor;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public interface IFieldEditor {

	/** Creates the widgets in parent on the first call: [0] the label, [1] the input. */
	Control[] getControls(Composite parent);
}
