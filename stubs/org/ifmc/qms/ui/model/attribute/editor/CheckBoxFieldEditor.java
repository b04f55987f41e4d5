/*
 * Stand-in for the outside framework's CheckBoxFieldEditor: a label and a check button.
 */
package org.ifmc.qms.ui.model.attribute.editor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class CheckBoxFieldEditor extends QMSFieldEditor {

	private String boxText = "";

	private Button button;

	public CheckBoxFieldEditor(PropertyEditor editor) {
		super(editor);
	}

	protected Control createInput(Composite parent) {
		button = new Button(parent, SWT.CHECK);
		button.setText(boxText);
		editor.getSettings().setupControl(button);
		button.addListener(SWT.Selection, e -> changed(button.getSelection()));
		return button;
	}

	protected void show(Object value) {
		button.setSelection(value.toString().length() > 0);
	}

	public void setBooleanValue(boolean checked) {
		editor.setValue(checked);
	}

	public boolean getBooleanValue() {
		return editor.getEditorValue().toString().length() > 0;
	}

	/** The text beside the box (the label in front keeps the editor's label text). */
	public void setLabelText(String text) {
		boxText = text;
		if (button != null) {
			button.setText(text);
		}
	}
}
