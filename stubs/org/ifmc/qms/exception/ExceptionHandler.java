/*
 * Stand-in for the outside framework's ExceptionHandler: logs an exception and, when asked, shows
 * it in an error dialog. Callable from any thread: the dialog is opened on the UI thread.
 */
package org.ifmc.qms.exception;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.ifmc.qms.util.LogUtils;

public class ExceptionHandler {

	public static void handleException(Throwable t, boolean showDialog) {
		LogUtils.log(String.valueOf(t), "org.ifmc.qms.exception", t);
		if (!showDialog) {
			return;
		}
		final String message = t.getMessage() != null ? t.getMessage() : t.toString();
		final Display display = Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
		Runnable show = new Runnable() {
			public void run() {
				MessageDialog.openError(display.getActiveShell(), "Error", message);
			}
		};
		if (display.getThread() == Thread.currentThread()) {
			show.run();
		} else {
			display.asyncExec(show);
		}
	}
}
