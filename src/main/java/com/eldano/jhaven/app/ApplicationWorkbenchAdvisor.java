/*
 * Plugs the window advisor into the workbench run that Application starts, and each new window
 * gets its own advisor.
 */
package com.eldano.jhaven.app;

import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.ifmc.qms.util.PerspectiveUtils;

/**
 * Opens one window in the admin perspective.
 */
public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {

	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		return new ApplicationWorkbenchWindowAdvisor(configurer);
	}

	public String getInitialWindowPerspectiveId() {
		// AdminUtil.getLoggedInUser reads the session keyed by the current perspective id, so this
		// id matters for finding the user.
		return PerspectiveUtils.ADMIN_PERSPECTIVE_ID;
	}
}
