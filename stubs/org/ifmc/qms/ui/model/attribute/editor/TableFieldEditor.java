/*
 * Stand-in for the outside framework's TableFieldEditor: a label and an SWT List showing the editor's
 * items; with single selection on, a click keeps only the focused item selected.
 */
package org.ifmc.qms.ui.model.attribute.editor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.List;

public class TableFieldEditor extends QMSFieldEditor {

	private boolean singleSelection;

	private List list;

	public TableFieldEditor(PropertyEditor editor) {
		super(editor);
	}

	protected Control createInput(Composite parent) {
		list = new List(parent, editor.getSettings().getStyle("List.Style"));
		list.addListener(SWT.Selection, e -> {
			if (singleSelection && list.getSelectionCount() > 1) {
				list.setSelection(list.getFocusIndex());
			}
		});
		return list;
	}

	protected void show(Object value) {
		list.setItems((String[]) value);
		list.requestLayout();
	}

	public void setSingleSelection(boolean singleSelection) {
		this.singleSelection = singleSelection;
	}

	public List getListField() {
		return list;
	}

	public void setItems(String[] items) {
		editor.setValue(items);
	}
}
