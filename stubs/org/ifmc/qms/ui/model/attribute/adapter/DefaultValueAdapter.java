/*
 * Stand-in for the outside framework's base value adapter: keeps the value and the model object and
 * sends a PropertyChangeEvent ("value") to its listeners when the value changes; equal values
 * (arrays compared element by element) are not sent.
 */
package org.ifmc.qms.ui.model.attribute.adapter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DefaultValueAdapter implements IModelPropertyEditorAdapter {

	private final List<PropertyChangeListener> listeners = new ArrayList<PropertyChangeListener>();

	private Object modelObject;

	private Object value;

	public void setModelObject(Object modelObject) {
		this.modelObject = modelObject;
	}

	public Object getModelObject() {
		return modelObject;
	}

	public Object getValue() {
		return value;
	}

	public final Object getEditorValue() {
		return value;
	}

	public void setValue(Object value) {
		Object old = this.value;
		this.value = value;
		if (!Objects.deepEquals(old, value)) {
			fire(old, value);
		}
	}

	public void fireValueChanged() {
		fire(value, value);
	}

	public void addValueChangeListener(PropertyChangeListener listener) {
		listeners.add(listener);
	}

	private void fire(Object oldValue, Object newValue) {
		PropertyChangeEvent event = new PropertyChangeEvent(this, "value", oldValue, newValue);
		for (PropertyChangeListener listener : new ArrayList<PropertyChangeListener>(listeners)) {
			listener.propertyChange(event);
		}
	}
}
