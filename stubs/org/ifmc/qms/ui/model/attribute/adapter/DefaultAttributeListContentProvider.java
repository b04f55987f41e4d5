/*
 * Stand-in for the outside framework's DefaultAttributeListContentProvider: the elements of an array
 * or collection input; callers override getElements for their own lists.
 */
package org.ifmc.qms.ui.model.attribute.adapter;

import java.util.Collection;

import org.ifmc.qms.ui.model.attribute.IListContentProvider;

public class DefaultAttributeListContentProvider implements IListContentProvider {

	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof Object[]) {
			return (Object[]) inputElement;
		}
		if (inputElement instanceof Collection) {
			return ((Collection<?>) inputElement).toArray();
		}
		return new Object[0];
	}
}
