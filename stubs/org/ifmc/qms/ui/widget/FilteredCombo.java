/*
 * Stand-in for the outside framework's FilteredCombo: an editable combo whose drop-down list only
 * offers the items that contain the typed text (ignoring case).
 */
package org.ifmc.qms.ui.widget;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

public class FilteredCombo extends Composite {

	private final Combo combo;

	private String[] items = new String[0];

	public FilteredCombo(Composite parent, int style) {
		super(parent, style);
		setLayout(new FillLayout());
		combo = new Combo(this, SWT.DROP_DOWN);
		combo.addListener(SWT.Modify, e -> filter());
	}

	public void setItems(String[] items) {
		this.items = items;
		combo.setItems(items);
	}

	public String getText() {
		return combo.getText();
	}

	public boolean setFocus() {
		return combo.setFocus();
	}

	private void filter() {
		String typed = combo.getText().toLowerCase();
		if (combo.getItemCount() > 0) {
			combo.remove(0, combo.getItemCount() - 1);
		}
		for (String item : items) {
			if (item.toLowerCase().contains(typed)) {
				combo.add(item);
			}
		}
	}
}
