/*
 * Stand-in for the outside framework's ListValueAdapter: the value adapter of a choice list. store()
 * writes each new value to the model object (subclasses decide how); load() starts the list over
 * with nothing chosen when a model object is given.
 */
package org.ifmc.qms.topic.ui.forms.editors;

import org.ifmc.qms.ui.model.attribute.adapter.DefaultValueAdapter;

public abstract class ListValueAdapter extends DefaultValueAdapter {

	public void setModelObject(Object modelObject) {
		super.setModelObject(modelObject);
		load();
	}

	public void setValue(Object value) {
		super.setValue(value);
		store();
	}

	public abstract void store();

	public void load() {
		setValue(null);
	}
}
