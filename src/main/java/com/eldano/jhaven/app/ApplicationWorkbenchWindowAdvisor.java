/*
 * preWindowOpen runs before the shell is shown, so the size, title and hidden bars apply from the
 * first paint. postWindowOpen needs the active page, which exists only once the window is open.
 */
package com.eldano.jhaven.app;

import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.ifmc.qms.util.LogUtils;

import com.eldano.jhaven.admin.ui.editors.BranchEditor;
import com.eldano.jhaven.admin.ui.editors.PatientEditor;
import com.eldano.jhaven.admin.ui.editors.ProviderEditor;
import com.eldano.jhaven.admin.ui.editors.UserEditor;

/**
 * The admin window: File menu only; once it is open, the four admin editors open in it, one tab
 * each, and the Patient editor is shown.
 */
public class ApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor {

	/**
	 * Each row is {editor id, input name}, and the rows open in this order.
	 */
	private static final String[][] EDITORS = {
			{ PatientEditor.PATIENT_EDITOR_ID, "Patient" },
			{ BranchEditor.BRANCH_EDITOR_ID, "Branch" },
			{ ProviderEditor.PROVIDER_EDITOR_ID, "Agency" },
			{ UserEditor.USER_EDITOR_ID, "User" } };

	public ApplicationWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		super(configurer);
	}

	public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer) {
		return new ApplicationActionBarAdvisor(configurer);
	}

	public void preWindowOpen() {
		IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
		configurer.setInitialSize(new Point(1280, 900));
		configurer.setShowCoolBar(false);
		configurer.setShowStatusLine(false);
		configurer.setTitle("jHAVEN Admin");
	}

	public void postWindowOpen() {
		IWorkbenchPage page = getWindowConfigurer().getWindow().getActivePage();
		for (String[] editor : EDITORS) {
			try {
				// Passing false opens the editor without activating it, so focus stays put until
				// the end.
				page.openEditor(new AdminEditorInput(editor[1]), editor[0], false);
			} catch (PartInitException e) {
				// A failed editor is logged and skipped, so the rest still open.
				LogUtils.log("Cannot open the " + editor[1] + " editor", APPPlugin.PLUGIN_ID, e);
			}
		}
		if (page.getEditorReferences().length > 0) {
			// getPart(true) creates the editor if it has not been created yet, then activates it.
			page.activate(page.getEditorReferences()[0].getPart(true));
		}
	}
}
