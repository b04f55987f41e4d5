/*
 * Stand-in for the outside framework's DateFieldEditor: a 10-character Text with the mask "  -  -    "
 * kept by a DateVerifyListener, and a button that opens a calendar to pick the date.
 */
package org.ifmc.qms.ui.model.attribute.editor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DateFieldEditor extends TextFieldEditor {

	public static final String MASK = "  -  -    ";

	private DateVerifyListener verifyListener;

	/** Text shown instead of the value until the user types; "" shows the value. */
	private String displayValue = "";

	private Button button;

	public DateFieldEditor(PropertyEditor editor) {
		super(editor, null);
		setVerifyListener(new DateVerifyListener());
	}

	/** Puts the listener on the text in place of the current one and hands it this editor. */
	public void setVerifyListener(DateVerifyListener listener) {
		Text text = (Text) getFocusControl();
		if (text != null) {
			text.removeVerifyListener(verifyListener);
			text.addVerifyListener(listener);
		}
		verifyListener = listener;
		listener.setDateFieldEditor(this);
	}

	protected Control createInput(Composite parent) {
		Composite box = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		box.setLayout(layout);
		editor.getSettings().setupControl(box);
		Text text = (Text) super.createInput(box);
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		text.setTextLimit(10);
		text.addVerifyListener(verifyListener);
		button = new Button(box, SWT.PUSH);
		button.setText("...");
		button.addListener(SWT.Selection, e -> openCalendar());
		return box;
	}

	protected void show(Object value) {
		Text text = (Text) getFocusControl();
		text.removeVerifyListener(verifyListener);
		super.show(displayValue.length() > 0 ? displayValue : value.toString().isEmpty() ? MASK : value);
		text.addVerifyListener(verifyListener);
	}

	protected void applyState() {
		super.applyState();
		if (button != null) {
			button.setEnabled(isEnabled() && isEditable());
		}
	}

	private void openCalendar() {
		Shell popup = new Shell(button.getShell(), SWT.TOOL | SWT.ON_TOP);
		popup.setLayout(new FillLayout());
		DateTime calendar = new DateTime(popup, SWT.CALENDAR);
		Date date = getDate();
		if (date != null) {
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			calendar.setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		}
		calendar.addListener(SWT.DefaultSelection, e -> {
			editor.setValue(String.format("%02d-%02d-%04d", calendar.getMonth() + 1, calendar.getDay(), calendar.getYear()));
			popup.dispose();
		});
		popup.addListener(SWT.Deactivate, e -> popup.dispose());
		popup.pack();
		popup.setLocation(button.toDisplay(0, button.getSize().y));
		popup.open();
	}

	/** The calendar button. */
	public Control getImageControl() {
		return button;
	}

	/** The date in the field, or null when it is blank or not a whole valid date. */
	public Date getDate() {
		SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy");
		format.setLenient(false);
		try {
			return format.parse(editor.getValue().toString());
		}
		catch (ParseException e) {
			return null;
		}
	}

	/** Sets the field's text (the value); the blank mask clears it. */
	public void setStringValue(String value) {
		editor.setValue(value);
	}

	public void setDisplayValue(String displayValue) {
		this.displayValue = displayValue;
	}
}
