/*
 * Stand-in for the outside framework's SSNFieldEditor: a text field that takes digits, blanks and
 * dashes only.
 */
package org.ifmc.qms.ui.model.attribute.editor;

public class SSNFieldEditor extends TextFieldEditor {

	public SSNFieldEditor(PropertyEditor editor) {
		super(editor, "[0-9 -]");
	}
}
