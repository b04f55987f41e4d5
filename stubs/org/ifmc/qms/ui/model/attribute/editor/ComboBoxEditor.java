/*
 * Stand-in for the outside framework's ComboBoxEditor: a combo property whose value is the shown item
 * text ("" when none). An answer name of its question given to setValue is shown as that answer's
 * description; the adapter's getValue may turn the text back into the name.
 */
package org.ifmc.qms.ui.model.attribute.editor;

import org.ifmc.qms.datamodel.Answer;
import org.ifmc.qms.datamodel.Question;
import org.ifmc.qms.ui.model.attribute.adapter.DefaultComboBoxValueAdapter;
import org.ifmc.qms.ui.model.attribute.adapter.IModelPropertyEditorAdapter;
import org.ifmc.qms.ui.widget.IWidgetSettings;

public class ComboBoxEditor extends PropertyEditor {

	public ComboBoxEditor(IWidgetSettings settings) {
		super(settings);
	}

	protected IModelPropertyEditorAdapter createDefaultInput() {
		return new DefaultComboBoxValueAdapter();
	}

	protected QMSFieldEditor createFieldEditor() {
		return new ComboBoxFieldEditor(this);
	}

	protected Object toValue(Object value) {
		String text = super.toValue(value).toString();
		Question question = getQuestion();
		if (question != null) {
			for (Answer answer : question.getAnswer()) {
				if (answer.getName().equals(text)) {
					return answer.getDescription();
				}
			}
		}
		return text;
	}
}
