/*
 * Stand-in for the outside framework's DateEditor: a "MM-DD-YYYY" date property. It keeps the text as
 * typed (a Date is formatted, the blank mask is ""); getValue gives it trimmed, e.g. "04-15-1950",
 * "-  -1950" (year only) or "" when blank.
 */
package org.ifmc.qms.ui.model.attribute.editor;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.ifmc.qms.ui.widget.IWidgetSettings;

public class DateEditor extends PropertyEditor {

	public DateEditor(IWidgetSettings settings) {
		super(settings);
	}

	protected QMSFieldEditor createFieldEditor() {
		return new DateFieldEditor(this);
	}

	protected Object toValue(Object value) {
		String text = value instanceof Date ? new SimpleDateFormat("MM-dd-yyyy").format((Date) value) : super.toValue(value).toString();
		String trimmed = text.trim();
		return trimmed.isEmpty() || trimmed.equals("-  -") ? "" : text;
	}

	public Object getValue() {
		return super.getValue().toString().trim();
	}
}
