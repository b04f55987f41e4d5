/*
 * Starts a new assessment from a single CasePage. The page fills a read-only combo with the topic
 * names of every time period of the current project and offers a date picker. performFinish copies
 * the chosen name and date into a new com.eldano.jhaven.dao.dt.Topic and saves it through
 * TopicDAO. init must run before addPages, because the page's constructor reads the patient's
 * names for its title. Finish stays disabled until a type is picked. A failed save goes to
 * ExceptionHandler and keeps the wizard open.
 */
package com.eldano.jhaven.topic.ui.wizard;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.ifmc.qms.hibernate.PersistenceException;
import org.ifmc.qms.project.TimePeriod;
import org.ifmc.qms.project.Topic;
import org.ifmc.qms.util.ProjectUtils;

import com.eldano.jhaven.admin.util.AdminUtil;
import com.eldano.jhaven.app.APPPlugin;
import com.eldano.jhaven.app.exception.ExceptionHandler;
import com.eldano.jhaven.dao.TopicDAO;
import com.eldano.jhaven.dao.dt.Patient;
import com.eldano.jhaven.dao.dt.User;

/**
 * Starts a new assessment (abstraction) for a patient: the user picks the assessment type (a
 * topic of the project's time periods) and the effective date; Finish stores the assessment with
 * status "IN_PROGRESS", correction number "00", the signed-in user as abstractor and, when it
 * belongs to the patient's agency, the user's default branch.
 */
public class CaseWizard extends Wizard {

	private Patient patient;

	private CasePage page;

	/**
	 * The workbench argument is not used; only the patient is kept, for the page title and the new
	 * assessment.
	 */
	public void init(IWorkbench workbench, Patient patient) {
		this.patient = patient;
		setWindowTitle("New Assessment");
	}

	@Override
	public void addPages() {
		page = new CasePage();
		addPage(page);
	}

	@Override
	public boolean performFinish() {
		Date now = new Date();
		User user = AdminUtil.getLoggedInUser();
		// With no signed-in user, both the abstractor and the update user become "SYSTEM", and the
		// branch check below is skipped.
		String userId = user != null ? user.getId() : "SYSTEM";
		// Written out in full because the imported Topic is the project's topic type, not the
		// stored assessment.
		com.eldano.jhaven.dao.dt.Topic topic = new com.eldano.jhaven.dao.dt.Topic();
		topic.setPatient(patient);
		topic.setName(page.type.getText());
		topic.setEffectiveDate(page.getEffectiveDate());
		topic.setStatus("IN_PROGRESS");
		topic.setCorrectionNumber("00");
		topic.setAbstractor(userId);
		topic.setUpdateUser(userId);
		topic.setCreateDate(now);
		topic.setUpdateDate(now);
		// Every link in the chain must be non-null, and the patient's agency must equal the agency
		// of the user's default branch. For example, a user whose default branch belongs to
		// another agency creates an assessment that has no branch.
		if (user != null && user.getBranch() != null && patient.getProvider() != null
				&& patient.getProvider().equals(user.getBranch().getProvider())) {
			topic.setBranch(user.getBranch());
		}
		try {
			// Returning true lets the wizard dialog close; returning false after the error is
			// shown keeps it open, so the user can try again.
			new TopicDAO().save(topic);
			return true;
		} catch (PersistenceException e) {
			ExceptionHandler.handleException(e, true);
			return false;
		}
	}

	/** The assessment type and the effective date. */
	private class CasePage extends WizardPage {

		private Combo type;

		private DateTime effectiveDate;

		CasePage() {
			super("casePage");
			setTitle("New assessment for " + patient.getFirstName() + " " + patient.getLastName());
			setDescription("Choose the assessment type and its effective date.");
			// The page starts incomplete, so Finish is disabled until the selection listener marks
			// it complete.
			setPageComplete(false);
		}

		public void createControl(Composite parent) {
			Composite comp = new Composite(parent, SWT.NONE);
			comp.setLayout(new GridLayout(2, false));
			new Label(comp, SWT.NONE).setText("Assessment Type*");
			type = new Combo(comp, SWT.READ_ONLY);
			type.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			// The LinkedHashSet keeps one entry for a topic name repeated across time periods and
			// preserves the order in which names were first seen.
			Set<String> names = new LinkedHashSet<String>();
			for (TimePeriod tp : ProjectUtils.getTimePeriodsForCurrentProject(APPPlugin.appName())) {
				for (Topic topic : tp.getTopic()) {
					names.add(topic.getName());
				}
			}
			type.setItems(names.toArray(new String[names.size()]));
			type.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// In a read-only combo the index is -1 until an item is picked, so any
					// selection completes the page.
					setPageComplete(type.getSelectionIndex() >= 0);
				}
			});
			new Label(comp, SWT.NONE).setText("Effective Date*");
			// An SWT DateTime starts on the current date, so the effective date is valid even if
			// the user never opens the picker.
			effectiveDate = new DateTime(comp, SWT.DATE | SWT.DROP_DOWN | SWT.BORDER);
			setControl(comp);
		}

		Date getEffectiveDate() {
			Calendar c = Calendar.getInstance();
			// clear() zeroes the hour, minute, second and millisecond fields, so the stored date
			// is local midnight of the chosen day.
			c.clear();
			// DateTime months are zero-based, as Calendar's are, so they pass straight through;
			// for example, March is 2 in both.
			c.set(effectiveDate.getYear(), effectiveDate.getMonth(), effectiveDate.getDay());
			return c.getTime();
		}
	}
}
