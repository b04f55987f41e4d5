/*
 * Stand-in for the outside framework's MultipleChoiceFieldEditor2d: a label and one check button per
 * answer of the question (text = answer description, value = answer name), laid out in columns.
 * Each choice can be checked and enabled on its own; checking changes the editor's value.
 */
package org.ifmc.qms.ui.model.attribute.editor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.ifmc.qms.datamodel.Answer;

import com.eldano.qutf.ui.model.attribute.editor.AbstractChoiceItem;

public class MultipleChoiceFieldEditor2d extends QMSFieldEditor {

	private final int columns;

	private List<AbstractChoiceItem> choices;

	public MultipleChoiceFieldEditor2d(PropertyEditor editor, int columns) {
		super(editor);
		this.columns = columns;
	}

	public List<AbstractChoiceItem> getChoices() {
		if (choices == null) {
			choices = new ArrayList<AbstractChoiceItem>();
			for (Answer answer : getQuestion().getAnswer()) {
				choices.add(new Choice(answer.getDescription(), answer.getName()));
			}
		}
		return choices;
	}

	protected Control createInput(Composite parent) {
		Composite box = new Composite(parent, SWT.NONE);
		box.setLayout(new GridLayout(columns, true));
		editor.getSettings().setupControl(box);
		for (AbstractChoiceItem item : getChoices()) {
			Choice choice = (Choice) item;
			choice.button = new Button(box, SWT.CHECK);
			choice.button.setText(choice.getName());
			editor.getSettings().setupControl(choice.button);
			choice.button.addListener(SWT.Selection, e -> choice.setSelected(choice.button.getSelection()));
		}
		return box;
	}

	protected void show(Object value) {
		for (AbstractChoiceItem choice : getChoices()) {
			((Choice) choice).button.setSelection(choice.isSelected());
		}
	}

	protected void applyState() {
		super.applyState();
		if (getFocusControl() != null) {
			for (AbstractChoiceItem choice : getChoices()) {
				((Choice) choice).button.setEnabled(isEnabled() && isEditable() && choice.isEnabled());
			}
		}
	}

	private class Choice extends AbstractChoiceItem {

		private Button button;

		Choice(String name, String value) {
			super(name, value);
		}

		public boolean isSelected() {
			for (ChoiceLight chosen : (ChoiceLight[]) editor.getEditorValue()) {
				if (!chosen.isNotAssessed() && chosen.getName().equals(getValue())) {
					return true;
				}
			}
			return false;
		}

		public void setSelected(boolean selected) {
			List<ChoiceLight> chosen = new ArrayList<ChoiceLight>();
			for (AbstractChoiceItem choice : getChoices()) {
				if (choice == this ? selected : choice.isSelected()) {
					chosen.add(new ChoiceLight(choice.getValue(), false));
				}
			}
			editor.setValue(chosen.toArray(new ChoiceLight[0]));
		}

		protected void enabledChanged() {
			applyState();
		}
	}
}
