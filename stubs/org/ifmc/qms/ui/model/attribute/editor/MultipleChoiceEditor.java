/*
 * Stand-in for the outside framework's choice list editor ("Mark all that apply"): the value is a
 * ChoiceLight[] of the checked answer names in answer order. setValue takes a ChoiceLight[] or a
 * comma-separated String of names ("1,3"); null clears.
 */
package org.ifmc.qms.ui.model.attribute.editor;

import java.util.ArrayList;
import java.util.List;

import org.ifmc.qms.ui.widget.IWidgetSettings;

public class MultipleChoiceEditor extends PropertyEditor {

	private final int columns;

	public MultipleChoiceEditor(IWidgetSettings settings, int columns) {
		super(settings);
		this.columns = columns;
	}

	protected QMSFieldEditor createFieldEditor() {
		return new MultipleChoiceFieldEditor2d(this, columns);
	}

	protected Object toValue(Object value) {
		if (value instanceof ChoiceLight[]) {
			return value;
		}
		List<ChoiceLight> choices = new ArrayList<ChoiceLight>();
		for (String name : (value == null ? "" : value.toString()).split(",")) {
			if (!name.trim().isEmpty()) {
				choices.add(new ChoiceLight(name.trim(), false));
			}
		}
		return choices.toArray(new ChoiceLight[0]);
	}
}
