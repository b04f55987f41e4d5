/*
 * Stand-in for the outside framework's TableEditor: a read-only list property; the value is the
 * String[] of listed items (null clears; a collection is taken item by item).
 */
package org.ifmc.qms.ui.model.attribute.editor;

import java.util.Collection;

import org.ifmc.qms.ui.widget.IWidgetSettings;

public class TableEditor extends PropertyEditor {

	public TableEditor(IWidgetSettings settings) {
		super(settings);
	}

	protected QMSFieldEditor createFieldEditor() {
		return new TableFieldEditor(this);
	}

	protected Object toValue(Object value) {
		if (value instanceof String[]) {
			return value;
		}
		if (value instanceof Collection) {
			return ((Collection<?>) value).stream().map(String::valueOf).toArray(String[]::new);
		}
		return new String[0];
	}
}
