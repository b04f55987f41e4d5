/*
 * Stand-in for the outside framework's FilteredCombo: only its type is used (PatientEditor gives
 * one the focus).
 */
package org.ifmc.qms.ui.widget;

import org.eclipse.swt.widgets.Composite;

public class FilteredCombo extends Composite {

	public FilteredCombo(Composite parent, int style) {
		super(parent, style);
	}
}
