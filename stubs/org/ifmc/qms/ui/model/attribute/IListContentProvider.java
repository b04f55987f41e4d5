/*
 * Stand-in for the outside framework's IListContentProvider: gives the elements a combo or list offers.
 */
package org.ifmc.qms.ui.model.attribute;

public interface IListContentProvider {

	Object[] getElements(Object inputElement);
}
