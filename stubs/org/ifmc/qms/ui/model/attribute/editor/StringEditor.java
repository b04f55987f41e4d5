/*
 * Stand-in for the outside framework's StringEditor: a text property; the value is the text ("" when
 * empty), trimmed unless trimming is switched off.
 */
package org.ifmc.qms.ui.model.attribute.editor;

import org.ifmc.qms.ui.widget.IWidgetSettings;

public class StringEditor extends PropertyEditor {

	private boolean enableTrim = true;

	public StringEditor(IWidgetSettings settings) {
		super(settings);
	}

	protected QMSFieldEditor createFieldEditor() {
		return new TextFieldEditor(this, null);
	}

	protected Object toValue(Object value) {
		String text = super.toValue(value).toString();
		return enableTrim ? text.trim() : text;
	}

	public void setEnableTrim(boolean enableTrim) {
		this.enableTrim = enableTrim;
	}

	public void setTextLimit(int limit) {
		getFieldEditor(null).setMaxLength(limit);
	}

	public void setEditable(boolean editable) {
		getFieldEditor(null).setEditable(editable);
	}
}
