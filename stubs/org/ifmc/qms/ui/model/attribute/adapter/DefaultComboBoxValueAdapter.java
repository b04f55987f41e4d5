/*
 * Stand-in for the outside framework's DefaultComboBoxValueAdapter: the value adapter of a combo (and
 * of plain fields); its items come afresh from the list content provider and label provider that
 * subclasses supply.
 */
package org.ifmc.qms.ui.model.attribute.adapter;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.ifmc.qms.datamodel.Question;
import org.ifmc.qms.ui.model.attribute.IListContentProvider;

public class DefaultComboBoxValueAdapter extends DefaultValueAdapter {

	/** The question given as model object, or null. */
	public Question getQuestion() {
		return getModelObject() instanceof Question ? (Question) getModelObject() : null;
	}

	protected ILabelProvider createLabelProvider() {
		return new LabelProvider();
	}

	protected IListContentProvider createListContentProvider(Object modelObject) {
		return new DefaultAttributeListContentProvider();
	}

	/** The labels of the elements the content provider gives now. */
	public String[] getItems() {
		Object[] elements = createListContentProvider(getModelObject()).getElements(getModelObject());
		if (elements == null) {
			return new String[0];
		}
		ILabelProvider labels = createLabelProvider();
		String[] items = new String[elements.length];
		for (int i = 0; i < elements.length; i++) {
			items[i] = labels.getText(elements[i]);
		}
		return items;
	}
}
