package com.eldano.jhaven.admin.ui.util;

import static org.junit.Assert.assertEquals;

import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.eldano.jhaven.admin.ui.editors.PatientEditor;
import com.eldano.jhaven.test.TestSupport;

/** The keystroke rules of the birth-date field (M0066) of the Patient editor. */
public class CBirthDateVerifyListenerTest {

	private PatientEditor editor;

	private Text text;

	@Before
	public void open() throws Exception {
		editor = TestSupport.open(new PatientEditor(), "Patient");
		text = (Text) editor.getEditor("M0066").getFieldEditor(null).getFocusControl();
		text.setSelection(0);
	}

	@After
	public void close() {
		editor.dispose();
	}

	/**
	 * Typed digits fill the field; the mask stays; impossible digits and letters are refused;
	 * dashes are skipped; Backspace blanks.
	 */
	@Test
	public void digitsFollowTheMask() {
		TestSupport.type(text, "2a13");
		assertEquals("1 -  -    ", text.getText());
		TestSupport.type(text, "2432");
		assertEquals("12-3 -    ", text.getText());
		TestSupport.type(text, "11990");
		assertEquals("12-31-1990", text.getText());
		assertEquals("12-31-1990", editor.getEditor("M0066").getValue());
		TestSupport.type(text, "\b");
		assertEquals("12-31-199 ", text.getText());
	}

	/** A pasted symbol where a dash goes is refused; dashes typed inside a date change nothing. */
	@Test
	public void pastedSymbolsAreRefusedAndTypedDashesAreHarmless() {
		text.insert("12-31x");
		assertEquals("  -  -    ", text.getText());
		TestSupport.type(text, "12-31-1990");
		assertEquals("12-31-1990", text.getText());
	}

	/** "-" marks the date not assessed, a second "-" unknown ("--------"). */
	@Test
	public void dashesMarkUnknown() {
		TestSupport.type(text, "-");
		assertEquals("-", text.getText());
		TestSupport.type(text, "-");
		assertEquals("--------", text.getText());
		assertEquals("--------", editor.getEditor("M0066").getValue());
	}
}
