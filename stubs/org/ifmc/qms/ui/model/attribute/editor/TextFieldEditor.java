/*
 * Stand-in for the outside framework's text field editor: a label and a Text; typed text becomes the
 * editor's value. With a character class given, other typed characters are refused.
 */
package org.ifmc.qms.ui.model.attribute.editor;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

public class TextFieldEditor extends QMSFieldEditor {

	/** Regular expression for one allowed character, or null for any. */
	private final String allowed;

	private Text text;

	public TextFieldEditor(PropertyEditor editor, String allowed) {
		super(editor);
		this.allowed = allowed;
	}

	protected Control createInput(Composite parent) {
		text = new Text(parent, editor.getSettings().getStyle("Text.Style"));
		text.addModifyListener(e -> changed(text.getText()));
		if (allowed != null) {
			text.addVerifyListener(e -> e.doit = isUpdating() || e.text.replaceAll(allowed, "").isEmpty());
		}
		return text;
	}

	protected void show(Object value) {
		if (!text.getText().equals(value.toString())) {
			text.setText(value.toString());
		}
	}

	public Control getFocusControl() {
		return text;
	}
}
