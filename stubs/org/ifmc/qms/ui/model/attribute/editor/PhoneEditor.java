/*
 * Stand-in for the outside framework's PhoneEditor: a text property that takes digits, blanks and
 * + ( ) . - only.
 */
package org.ifmc.qms.ui.model.attribute.editor;

import org.ifmc.qms.ui.widget.IWidgetSettings;

public class PhoneEditor extends StringEditor {

	public PhoneEditor(IWidgetSettings settings) {
		super(settings);
	}

	protected QMSFieldEditor createFieldEditor() {
		return new TextFieldEditor(this, "[0-9 +().-]");
	}
}
