package com.eldano.jhaven.commons.util;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.hibernate.criterion.Restrictions;
import org.ifmc.qms.hibernate.SearchException;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;
import org.ifmc.qms.util.LogUtils;

import com.eldano.jhaven.dao.TopicLTDAO;

/**
 * Before a new assessment is started: reminds the user, once per program run, of the assessments
 * that are ready for export but not yet exported for submission.
 */
public class SubmissionWarning {

	private static boolean shown = false;

	/** Call on the UI thread. */
	public static void showSubmissionWarning() {
		if (shown) {
			return;
		}
		try {
			CriteriaQuery query = new CriteriaQuery();
			query.add(Restrictions.eq("status", "EXPORT_READY"));
			int waiting = new TopicLTDAO().count(query);
			if (waiting > 0) {
				shown = true;
				MessageDialog.openWarning(Display.getCurrent().getActiveShell(), "Submission Warning", waiting
						+ " assessment(s) are ready for export but not yet exported. Please export them for submission.");
			}
		} catch (SearchException e) {
			LogUtils.log("Cannot count the assessments waiting for export", "com.eldano.jhaven.commons", e);
		}
	}
}
