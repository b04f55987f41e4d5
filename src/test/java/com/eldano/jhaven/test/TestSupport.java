package com.eldano.jhaven.test;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.C;
import org.eclipse.swt.internal.Converter;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.part.EditorPart;
import org.ifmc.qms.security.ui.login.LoginManager;

import com.eldano.jhaven.app.AdminEditorInput;
import com.eldano.jhaven.dao.dt.User;

/**
 * Runs the program's own parts outside the workbench: one new H2 database for the whole test run
 * (the build names its directory, else a temporary one), the sign-in stand-in, an editor built in
 * a Shell, and the dialogs that the code opens answered by a button label while their texts are
 * recorded.
 */
public final class TestSupport {

	/** Texts (title and message) of every dialog that was answered, oldest first. */
	public static final List<String> dialogs = new ArrayList<String>();

	private static final List<String> answers = new ArrayList<String>();

	/** One timer runnable for all answers, so a new answer() or clearAnswers() replaces or stops it. */
	private static final Runnable watcher = TestSupport::answerOpenDialogs;

	private static Shell shell;

	static {
		try {
			if (System.getProperty("jhaven.db.dir") == null) {
				System.setProperty("jhaven.db.dir", Files.createTempDirectory("jhaven-test-db").toString());
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private TestSupport() {
	}

	/** Signs in as the user the setting names (the seeded System Administrator). */
	public static User signIn() {
		return LoginManager.login();
	}

	public static Display display() {
		return Display.getDefault();
	}

	/** A new visible Shell; the one of the previous call is disposed. */
	public static Shell shell() {
		if (shell != null && !shell.isDisposed()) {
			shell.dispose();
		}
		shell = new Shell(display());
		shell.setSize(1400, 1000);
		shell.setLayout(new org.eclipse.swt.layout.FillLayout());
		return shell;
	}

	/** Builds the editor as the workbench does: init with a site, then createPartControl. */
	public static <T extends EditorPart> T open(T editor, String name) throws Exception {
		signIn();
		Shell s = shell();
		editor.init(site(s), new AdminEditorInput(name));
		editor.createPartControl(s);
		s.open();
		pump();
		return editor;
	}

	/** An editor site whose shell and window shell are the given shell; other calls give null. */
	public static IEditorSite site(Shell s) {
		IWorkbenchWindow window = (IWorkbenchWindow) Proxy.newProxyInstance(TestSupport.class.getClassLoader(),
				new Class<?>[] { IWorkbenchWindow.class },
				(proxy, method, args) -> method.getName().equals("getShell") ? s : defaultValue(method.getReturnType()));
		return (IEditorSite) Proxy.newProxyInstance(TestSupport.class.getClassLoader(),
				new Class<?>[] { IEditorSite.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getShell":
						return s;
					case "getWorkbenchWindow":
						return window;
					case "getId":
						return "test";
					default:
						return defaultValue(method.getReturnType());
					}
				});
	}

	private static Object defaultValue(Class<?> type) {
		if (type == boolean.class) {
			return false;
		}
		if (type == int.class) {
			return 0;
		}
		return null;
	}

	/**
	 * Answers the next dialogs, in order, by pressing the button with that label (e.g. "OK", "Yes",
	 * "No", "Cancel", "Save"). Call before the action that opens them.
	 */
	public static void answer(String... buttonLabels) {
		answers.clear();
		dialogs.clear();
		for (String label : buttonLabels) {
			answers.add(label);
		}
		watch();
	}

	/** Drops the answers no dialog used, stops the watcher and forgets the texts: call after each test. */
	public static void clearAnswers() {
		display().timerExec(-1, watcher);
		answers.clear();
		dialogs.clear();
	}

	private static void watch() {
		display().timerExec(50, watcher);
	}

	/** The watcher: answers the dialogs that are open and looks again while answers are left. */
	private static void answerOpenDialogs() {
		for (Shell open : display().getShells()) {
			if (open != shell && !open.isDisposed() && open.isVisible() && !answers.isEmpty()) {
				StringBuilder text = new StringBuilder(open.getText());
				collect(open, text);
				Button button = find(open, b -> b.getText().replace("&", "").equals(answers.get(0)));
				if (button != null) {
					dialogs.add(text.toString());
					answers.remove(0);
					button.notifyListeners(SWT.Selection, new Event());
				}
			}
		}
		if (!answers.isEmpty() && answerNative(answers.get(0))) {
			answers.remove(0);
		}
		if (!answers.isEmpty()) {
			watch();
		}
	}

	private static void collect(Composite parent, StringBuilder text) {
		for (Control c : parent.getChildren()) {
			if (c instanceof Label && ((Label) c).getText() != null) {
				text.append('\n').append(((Label) c).getText());
			} else if (c instanceof Text) {
				text.append('\n').append(((Text) c).getText());
			} else if (c instanceof Table) {
				for (TableItem item : ((Table) c).getItems()) {
					for (int i = 0; i < Math.max(1, ((Table) c).getColumnCount()); i++) {
						text.append(i == 0 ? "\n" : " ").append(item.getText(i));
					}
				}
			} else if (c instanceof Composite) {
				collect((Composite) c, text);
			}
		}
	}

	/** The first button below parent that matches. */
	public static Button find(Composite parent, Predicate<Button> test) {
		return find(parent, Button.class, test);
	}

	/** The first control of the type below parent (depth first) that passes the test, or null. */
	public static <T extends Control> T find(Composite parent, Class<T> type, Predicate<T> test) {
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c) && test.test(type.cast(c))) {
				return type.cast(c);
			}
			if (c instanceof Composite) {
				T found = find((Composite) c, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Presses a button as a user's click does. */
	public static void click(Button button) {
		if (button.getStyle() == (button.getStyle() | SWT.CHECK)) {
			button.setSelection(!button.getSelection());
		}
		button.notifyListeners(SWT.Selection, new Event());
		pump();
	}

	/** A forward Tab out of the control as the keyboard gives it; true when the focus may leave. */
	public static boolean tab(Control control) {
		Event e = new Event();
		e.detail = SWT.TRAVERSE_TAB_NEXT;
		e.keyCode = SWT.TAB;
		e.doit = true;
		control.notifyListeners(SWT.Traverse, e);
		pump();
		return e.doit;
	}

	/**
	 * Types the keys into the text at its caret as a keyboard does: each key is offered to the
	 * text's verify listeners, which may take it or refuse it; '\b' is a Backspace.
	 */
	public static void type(Text text, String keys) {
		for (char key : keys.toCharArray()) {
			Event e = new Event();
			int caret = text.getCaretPosition();
			e.character = key;
			e.text = key == '\b' ? "" : String.valueOf(key);
			e.start = key == '\b' ? caret - 1 : caret;
			e.end = caret;
			e.doit = true;
			text.notifyListeners(SWT.Verify, e);
			if (e.doit) {
				text.setSelection(e.start, e.end);
				text.insert(e.text);
			}
		}
		pump();
	}

	/** Runs the event loop until nothing is left to do. */
	public static void pump() {
		while (display().readAndDispatch()) {
			// keep going
		}
	}

	/**
	 * Answers a visible native message box (an SWT MessageBox is a GtkMessageDialog, not a Shell) by
	 * its button "OK", "Yes", "No" or "Cancel", recording its title and message. True if answered.
	 */
	private static boolean answerNative(String label) {
		int button = java.util.Arrays.asList("OK", "Yes", "No", "Cancel").indexOf(label);
		long list = GTK.gtk_window_list_toplevels();
		boolean answered = false;
		for (long l = list; l != 0 && button >= 0 && !answered; l = OS.g_list_next(l)) {
			long box = OS.g_list_data(l);
			if ("GtkMessageDialog".equals(cString(OS.G_OBJECT_TYPE_NAME(box))) && GTK.gtk_widget_get_visible(box)) {
				dialogs.add(property(box, "text") + "\n" + property(box, "secondary-text"));
				OS.g_signal_emit_by_name(box, Converter.javaStringToCString("response"),
						new int[] { SWT.OK, SWT.YES, SWT.NO, SWT.CANCEL }[button]);
				answered = true;
			}
		}
		OS.g_list_free(list);
		return answered;
	}

	private static String property(long object, String name) {
		long[] value = new long[1];
		OS.g_object_get(object, Converter.javaStringToCString(name), value, 0);
		String text = cString(value[0]);
		OS.g_free(value[0]);
		return text;
	}

	private static String cString(long pointer) {
		byte[] bytes = new byte[pointer == 0 ? 0 : C.strlen(pointer)];
		C.memmove(bytes, pointer, bytes.length);
		return new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
	}

	/**
	 * Lets PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell() give the test shell, for
	 * the code that takes a dialog's parent from there: a Workbench object made without its
	 * constructor (no OSGi here), holding only what getActiveWorkbenchWindow reads.
	 */
	public static void workbench() throws Exception {
		Class<?> type = Class.forName("org.eclipse.ui.internal.Workbench");
		Field instance = type.getDeclaredField("instance");
		instance.setAccessible(true);
		if (instance.get(null) != null) {
			return;
		}
		Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		unsafe.setAccessible(true);
		Object workbench = unsafe.getType().getMethod("allocateInstance", Class.class).invoke(unsafe.get(null), type);
		set(type, workbench, "initializationDone", true);
		set(type, workbench, "e4Context", Proxy.newProxyInstance(TestSupport.class.getClassLoader(),
				new Class<?>[] { IEclipseContext.class }, (proxy, method, args) -> proxy));
		set(type, workbench, "windowWhileInit", Proxy.newProxyInstance(TestSupport.class.getClassLoader(),
				new Class<?>[] { IWorkbenchWindow.class },
				(proxy, method, args) -> method.getName().equals("getShell") ? shell : defaultValue(method.getReturnType())));
		instance.set(null, workbench);
	}

	private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}
}
