/*
 * Stand-in for the outside framework's SSNEditor: a social security number property (SSNFieldEditor).
 */
package org.ifmc.qms.ui.model.attribute.editor;

import org.ifmc.qms.ui.widget.IWidgetSettings;

public class SSNEditor extends StringEditor {

	public SSNEditor(IWidgetSettings settings) {
		super(settings);
	}

	protected QMSFieldEditor createFieldEditor() {
		return new SSNFieldEditor(this);
	}
}
