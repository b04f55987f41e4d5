/*
 * Stand-in for the outside framework's CheckBoxEditor: a check box property. Checked, the value is the
 * question's first answer name (e.g. "NA"), or "true" without a question; unchecked it is "".
 */
package org.ifmc.qms.ui.model.attribute.editor;

import org.ifmc.qms.datamodel.Question;
import org.ifmc.qms.ui.widget.IWidgetSettings;

public class CheckBoxEditor extends PropertyEditor {

	public CheckBoxEditor(IWidgetSettings settings) {
		super(settings);
	}

	protected QMSFieldEditor createFieldEditor() {
		return new CheckBoxFieldEditor(this);
	}

	/** Boolean.TRUE or the checked value give the checked value; anything else gives "". */
	protected Object toValue(Object value) {
		Question question = getQuestion();
		String checked = question != null && !question.getAnswer().isEmpty() ? question.getAnswer().get(0).getName() : "true";
		return Boolean.TRUE.equals(value) || value != null && checked.equals(value.toString()) ? checked : "";
	}
}
