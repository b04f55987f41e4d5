package com.eldano.jhaven.app.exception;

/**
 * The program's exception handler: logs the exception and, when asked, shows it in an error
 * dialog (on the UI thread, from any thread).
 */
public class ExceptionHandler {

	public static void handleException(Throwable t, boolean showDialog) {
		org.ifmc.qms.exception.ExceptionHandler.handleException(t, showDialog);
	}
}
