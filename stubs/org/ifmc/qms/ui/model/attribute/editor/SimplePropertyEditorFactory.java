/*
 * Stand-in for the outside framework's SimplePropertyEditorFactory: makes the editor for a question's
 * display type (org.ifmc.qms.datamodel.Display values) with its question, label and adapter.
 */
package org.ifmc.qms.ui.model.attribute.editor;

import org.ifmc.qms.datamodel.Question;
import org.ifmc.qms.topic.ui.forms.editors.ReadOnlyTextValueAdapter;
import org.ifmc.qms.ui.model.attribute.adapter.IModelPropertyEditorAdapter;
import org.ifmc.qms.ui.widget.IWidgetSettings;

public class SimplePropertyEditorFactory {

	public PropertyEditor createEditor(IWidgetSettings settings, int displayType, String label,
			IModelPropertyEditorAdapter input, boolean readOnly, Question question) {
		PropertyEditor editor;
		if (input instanceof ReadOnlyTextValueAdapter) {
			editor = new StringEditor(settings);
		}
		else {
			switch (displayType) {
			case 1: // MULTI_CHOICE
				editor = new MultipleChoiceEditor(settings, 1);
				break;
			case 15: // MULTI_CHOICE_2D: one column, two of these long labels do not fit the form's width
				editor = new MultipleChoiceEditor(settings, 1);
				break;
			case 2: // COMBO
				editor = new ComboBoxEditor(settings);
				break;
			case 3: // DATE
				editor = new DateEditor(settings);
				break;
			case 4: // SSN
				editor = new SSNEditor(settings);
				break;
			case 5: // PHONE
				editor = new PhoneEditor(settings);
				break;
			case 6: // CHECKBOX
				editor = new CheckBoxEditor(settings);
				break;
			case 7: // TABLE
				editor = new TableEditor(settings);
				break;
			default: // TEXT
				editor = new StringEditor(settings);
			}
		}
		editor.setQuestion(question);
		editor.setLabelText(label);
		editor.setInput(input);
		if (readOnly) {
			editor.getFieldEditor(null).setEditable(false);
		}
		return editor;
	}
}
