/*
 * Sign-in has to succeed before any display is made. After that, start blocks until the workbench
 * closes and turns its return code into the launcher's exit code.
 */
package com.eldano.jhaven.app;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.ifmc.qms.security.ui.login.LoginManager;
import org.ifmc.qms.util.LogUtils;

/**
 * The admin program: signs in, then runs the workbench with the four admin editors.
 */
public class Application implements IApplication {

	/** Exit code when nobody could be signed in. */
	public static final Integer EXIT_NO_USER = Integer.valueOf(1);

	public Object start(IApplicationContext context) throws Exception {
		if (LoginManager.login() == null) {
			LogUtils.log("Cannot sign in: no user with the id of jhaven.user.id", APPPlugin.PLUGIN_ID);
			return EXIT_NO_USER;
		}
		Display display = PlatformUI.createDisplay();
		try {
			int code = PlatformUI.createAndRunWorkbench(display, new ApplicationWorkbenchAdvisor());
			// Only a restart request maps to EXIT_RESTART; any other return code counts as a
			// normal exit.
			return code == PlatformUI.RETURN_RESTART ? IApplication.EXIT_RESTART : IApplication.EXIT_OK;
		} finally {
			// The display is disposed even when the workbench throws.
			display.dispose();
		}
	}

	public void stop() {
		// stop can come from another thread, so the close runs on the UI thread and is skipped
		// once the display is gone.
		if (!PlatformUI.isWorkbenchRunning()) {
			return;
		}
		IWorkbench workbench = PlatformUI.getWorkbench();
		Display display = workbench.getDisplay();
		display.syncExec(() -> {
			if (!display.isDisposed()) {
				workbench.close();
			}
		});
	}
}
