/*
 * Stand-in for the outside framework's QMSFieldEditor: base of the field editors. getControls creates a
 * label and the input control once; enabled, editable, max length and the accessible description may
 * be set before that and are applied to the control when it is made. User edits go to the editor's
 * value, and the editor's value is shown in the control.
 */
package org.ifmc.qms.ui.model.attribute.editor;

import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.ifmc.qms.datamodel.Question;

public abstract class QMSFieldEditor implements IFieldEditor {

	protected final PropertyEditor editor;

	private Control[] controls;

	private boolean enabled = true;

	private boolean editable = true;

	private int maxLength;

	private String accessibleDescription;

	private boolean updating;

	protected QMSFieldEditor(PropertyEditor editor) {
		this.editor = editor;
	}

	/** Creates the input control (controls[1]) in parent and hooks its edits to changed(). */
	protected abstract Control createInput(Composite parent);

	/** Shows the editor's value in the input control. */
	protected abstract void show(Object value);

	public Control[] getControls(Composite parent) {
		if (controls == null) {
			Label label = new Label(parent, editor.getSettings().getStyle("Label.Style"));
			label.setText(editor.getLabelText());
			editor.getSettings().setupControl(label);
			controls = new Control[] { label, createInput(parent) };
			getFocusControl().getAccessible().addAccessibleListener(new AccessibleAdapter() {
				public void getDescription(AccessibleEvent e) {
					e.result = accessibleDescription;
				}
			});
			applyState();
			refresh();
		}
		return controls;
	}

	/** The control that takes the keyboard; null before getControls. */
	public Control getFocusControl() {
		return controls == null ? null : controls[1];
	}

	void dispose() {
		if (controls != null) {
			for (Control control : controls) {
				control.dispose();
			}
		}
	}

	void refresh() {
		if (controls != null) {
			updating = true;
			try {
				show(editor.getEditorValue());
			}
			finally {
				updating = false;
			}
		}
	}

	/** Called by the input's listeners with the value the user gave. */
	protected void changed(Object value) {
		if (!updating) {
			editor.controlChanged(value);
		}
	}

	protected boolean isUpdating() {
		return updating;
	}

	protected void applyState() {
		Control control = getFocusControl();
		if (control == null) {
			return;
		}
		if (control instanceof Text) {
			((Text) control).setEditable(editable);
			control.setEnabled(enabled);
		}
		else {
			control.setEnabled(enabled && editable);
		}
		if (maxLength > 0 && control instanceof Text) {
			((Text) control).setTextLimit(maxLength);
		}
		else if (maxLength > 0 && control instanceof Combo) {
			((Combo) control).setTextLimit(maxLength);
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		applyState();
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
		applyState();
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
		applyState();
	}

	public void setAccessibleDescription(String description) {
		this.accessibleDescription = description;
	}

	public void setFocus() {
		getFocusControl().setFocus();
	}

	public Question getQuestion() {
		return editor.getQuestion();
	}

	public void setQuestion(Question question) {
		editor.setQuestion(question);
	}
}
