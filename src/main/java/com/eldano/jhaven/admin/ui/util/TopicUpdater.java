/*
 * Records a "PROVIDER" assessment history entry for each of a patient's topics whose status is not
 * "EXPORTED", then saves each topic, all under a progress dialog. convertPatientAssessments builds
 * a TopicUpdater, sets the patient and hands it to a ProgressMonitorDialog, which calls run on a
 * worker thread. A failed search ends run with an InvocationTargetException, whose cause goes to
 * ExceptionHandler. A failure on a single topic is printed, and the loop moves on to the next
 * topic.
 */
package com.eldano.jhaven.admin.ui.util;

import com.eldano.jhaven.app.exception.ExceptionHandler;
import com.eldano.jhaven.dao.AssessmentHistoryDAO;
import com.eldano.jhaven.dao.TopicDAO;
import com.eldano.jhaven.dao.dt.Patient;
import com.eldano.jhaven.dao.dt.Topic;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;
import org.ifmc.qms.hibernate.HibernateException;
import org.ifmc.qms.hibernate.PersistenceException;
import org.ifmc.qms.hibernate.SearchException;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;

public class TopicUpdater implements IRunnableWithProgress {
	private Patient patient;

public void setPatient(Patient patient) {
	this.patient = patient;
}
public Patient getPatient() {
	return patient;
	}
	public void run(IProgressMonitor monitor) throws InvocationTargetException,
			InterruptedException {
			monitor.beginTask("Saving...", IProgressMonitor.UNKNOWN);
			TopicDAO tDAO = new TopicDAO();
				
			CriteriaQuery tCQ = new CriteriaQuery();
			// Both restrictions go into the same query, so only topics matching both are found.
			tCQ.add( new Criterion[]{ Restrictions.ne( "status", "EXPORTED" ) } );
			tCQ.add( new Criterion[]{ Restrictions.eq( "patient", getPatient()) } );
			Collection<Topic> topicCol = null;
			try {
				topicCol = tDAO.find(tCQ);
			} catch (SearchException e1) {
				e1.printStackTrace();
				monitor.done();
				throw new InvocationTargetException(e1);
			}
			topicCol.size();
			monitor.beginTask("Saving...", IProgressMonitor.UNKNOWN);
			for(Topic topic: topicCol){
				AssessmentHistoryDAO ahDAO = new AssessmentHistoryDAO();
			
				try {
					ahDAO.createAssessmentHistory( topic, "PROVIDER");
				} catch (HibernateException e) {
					e.printStackTrace();
				}	
				try {
					tDAO.save( topic );
				} catch (PersistenceException e) {
					e.printStackTrace();
				}
				monitor.worked(1);
			}
			// Cancellation is checked once, after every topic has been processed.
			if (monitor.isCanceled())
				throw new InterruptedException();
			monitor.done();
		}
	public static void convertPatientAssessments(Patient patient) {
		IWorkbenchWindow window = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow();
		// Needs an active workbench window to own the dialog.
		Shell shell = window.getShell();
		ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
		TopicUpdater tu = new TopicUpdater();
		tu.setPatient(patient);
		try {
			// true runs the task off the UI thread; false makes the dialog non-cancellable.
			dialog.run(true, false,tu);

		} catch (InvocationTargetException e) {
			ExceptionHandler.handleException(e.getCause(), true);
			
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}
}
