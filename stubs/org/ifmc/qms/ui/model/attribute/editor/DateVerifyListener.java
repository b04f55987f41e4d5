/*
 * Stand-in for the outside framework's DateVerifyListener: keeps a "MM-DD-YYYY" text in overwrite mode.
 * Typed or pasted digits replace the blanks at the caret and skip the dashes at offsets 2 and 5;
 * deleting blanks the characters; anything else is refused.
 */
package org.ifmc.qms.ui.model.attribute.editor;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Text;

public class DateVerifyListener implements VerifyListener {

	private DateFieldEditor dateFieldEditor;

	public void setDateFieldEditor(DateFieldEditor dateFieldEditor) {
		this.dateFieldEditor = dateFieldEditor;
	}

	public void verifyText(VerifyEvent e) {
		Text text = (Text) e.widget;
		e.doit = false;
		char[] c = (text.getText().length() == 10 ? text.getText() : DateFieldEditor.MASK).toCharArray();
		for (int i = e.start; i < Math.min(e.end, 10); i++) {
			if (i != 2 && i != 5) {
				c[i] = ' ';
			}
		}
		int pos = e.start;
		for (char ch : e.text.toCharArray()) {
			if (ch == '-' && (pos == 2 || pos == 5)) {
				pos++;
				continue;
			}
			if (pos == 2 || pos == 5) {
				pos++;
			}
			if (pos >= 10 || !Character.isDigit(ch) && ch != ' ') {
				return;
			}
			c[pos++] = ch;
		}
		text.removeVerifyListener(this);
		text.setText(new String(c));
		text.addVerifyListener(this);
		text.setSelection(pos);
		dateFieldEditor.setDisplayValue("");
	}
}
