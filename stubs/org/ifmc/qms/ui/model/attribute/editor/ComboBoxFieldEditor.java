/*
 * Stand-in for the outside framework's ComboBoxFieldEditor: a label and a Combo filled from the
 * adapter's content and label providers. A drop-down combo only takes its items (read-only); otherwise
 * text may be typed. The value follows the combo text before other selection listeners run.
 */
package org.ifmc.qms.ui.model.attribute.editor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.Accessible;
import org.eclipse.swt.accessibility.AccessibleListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.ifmc.qms.ui.model.attribute.adapter.DefaultComboBoxValueAdapter;

public class ComboBoxFieldEditor extends QMSFieldEditor {

	private boolean dropDown;

	private AccessibleListener accessibleListener;

	private Combo combo;

	public ComboBoxFieldEditor(PropertyEditor editor) {
		super(editor);
	}

	/** Takes effect when the combo is created. */
	public void setDropDown(boolean dropDown) {
		this.dropDown = dropDown;
	}

	protected Control createInput(Composite parent) {
		combo = new Combo(parent, dropDown ? SWT.DROP_DOWN | SWT.READ_ONLY : SWT.DROP_DOWN);
		combo.setItems(getItems());
		combo.addListener(SWT.Modify, e -> changed(combo.getText()));
		combo.addListener(SWT.Selection, e -> changed(combo.getText()));
		if (accessibleListener != null) {
			combo.getAccessible().addAccessibleListener(accessibleListener);
		}
		return combo;
	}

	protected void show(Object value) {
		int index = combo.indexOf(value.toString());
		if (index >= 0) {
			combo.select(index);
		}
		else if (dropDown) {
			combo.deselectAll();
		}
		else {
			combo.setText(value.toString());
		}
	}

	public Combo getComboField() {
		return combo;
	}

	/** The item labels the adapter gives now. */
	public String[] getItems() {
		return ((DefaultComboBoxValueAdapter) editor.getInput()).getItems();
	}

	public void setAccessibleListener(AccessibleListener listener) {
		accessibleListener = listener;
		if (combo != null) {
			combo.getAccessible().addAccessibleListener(listener);
		}
	}

	public Accessible getAccessible() {
		return combo.getAccessible();
	}
}
