/*
 * Stand-in for the outside framework's IPropertyEditor: an editor of one value with its field editor.
 */
package org.ifmc.qms.ui.model.attribute.editor;

import java.beans.PropertyChangeListener;

import org.eclipse.swt.widgets.Composite;
import org.ifmc.qms.datamodel.Question;
import org.ifmc.qms.ui.model.attribute.adapter.IModelPropertyEditorAdapter;

public interface IPropertyEditor {

	Object getValue();

	void setValue(Object value);

	QMSFieldEditor getFieldEditor(Composite parent);

	Question getQuestion();

	IModelPropertyEditorAdapter getInput();

	void fireValueChanged();

	void addValueChangeListener(PropertyChangeListener listener);
}
