/*
 * Stand-in for the outside framework's IModelPropertyEditorAdapter: holds the value of one property
 * editor for a model object and tells listeners of every change.
 */
package org.ifmc.qms.ui.model.attribute.adapter;

import java.beans.PropertyChangeListener;

public interface IModelPropertyEditorAdapter {

	void setModelObject(Object modelObject);

	Object getModelObject();

	/** The value for the model; subclasses may turn the editor's value into it (label to code). */
	Object getValue();

	/** The value as the editor holds and shows it. */
	Object getEditorValue();

	/** Stores the value; listeners hear of it unless it equals the old one. */
	void setValue(Object value);

	/** Tells the listeners of the current value again (old and new value are the same object). */
	void fireValueChanged();

	void addValueChangeListener(PropertyChangeListener listener);
}
