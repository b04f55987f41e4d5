/*
 * Stand-in for the outside framework's PropertyEditor: holds a value through its adapter (the input)
 * and creates its field editor once. setValue stores the value in the editor's own form (toValue),
 * tells the adapter's listeners when it changed and shows it in the controls.
 */
package org.ifmc.qms.ui.model.attribute.editor;

import java.beans.PropertyChangeListener;

import org.eclipse.swt.widgets.Composite;
import org.ifmc.qms.datamodel.Question;
import org.ifmc.qms.ui.model.attribute.adapter.DefaultValueAdapter;
import org.ifmc.qms.ui.model.attribute.adapter.IModelPropertyEditorAdapter;
import org.ifmc.qms.ui.widget.IWidgetSettings;

public abstract class PropertyEditor implements IPropertyEditor {

	private final IWidgetSettings settings;

	private IModelPropertyEditorAdapter input;

	private QMSFieldEditor fieldEditor;

	private Question question;

	private String labelText = "";

	protected PropertyEditor(IWidgetSettings settings) {
		this.settings = settings;
		setInput(createDefaultInput());
	}

	protected IModelPropertyEditorAdapter createDefaultInput() {
		return new DefaultValueAdapter();
	}

	protected abstract QMSFieldEditor createFieldEditor();

	/** The editor's form of a value; text by default, "" for null, a list as "a,b". */
	protected Object toValue(Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof Object[]) {
			StringBuilder text = new StringBuilder();
			for (Object o : (Object[]) value) {
				text.append(text.length() > 0 ? "," : "").append(o);
			}
			return text.toString();
		}
		return value.toString();
	}

	/** Creates the field editor on the first call (without widgets); parent is not used. */
	public QMSFieldEditor getFieldEditor(Composite parent) {
		if (fieldEditor == null) {
			fieldEditor = createFieldEditor();
		}
		return fieldEditor;
	}

	public Object getValue() {
		Object value = input.getValue();
		return value != null ? value : toValue(null);
	}

	Object getEditorValue() {
		Object value = input.getEditorValue();
		return value != null ? value : toValue(null);
	}

	public void setValue(Object value) {
		input.setValue(toValue(value));
		if (fieldEditor != null) {
			fieldEditor.refresh();
		}
	}

	/** A user edit in the controls; they already show it. */
	void controlChanged(Object value) {
		input.setValue(toValue(value));
	}

	public void fireValueChanged() {
		input.fireValueChanged();
	}

	public void addValueChangeListener(PropertyChangeListener listener) {
		input.addValueChangeListener(listener);
	}

	public IModelPropertyEditorAdapter getInput() {
		return input;
	}

	public void setInput(IModelPropertyEditorAdapter input) {
		this.input = input;
		if (input.getEditorValue() == null) {
			input.setValue(toValue(null));
		}
		if (fieldEditor != null) {
			fieldEditor.refresh();
		}
	}

	public Question getQuestion() {
		return question;
	}

	public void setQuestion(Question question) {
		this.question = question;
	}

	public String getLabelText() {
		return labelText;
	}

	public void setLabelText(String labelText) {
		this.labelText = labelText;
	}

	public void setRequired(boolean required) {
		// the stand-in reads no required flag: the validators check required fields
	}

	public IWidgetSettings getSettings() {
		return settings;
	}

	/** Disposes the field editor's controls. */
	public void dispose() {
		if (fieldEditor != null) {
			fieldEditor.dispose();
		}
	}
}
