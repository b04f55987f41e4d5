/*
 * Runs TopicUpdater the way convertPatientAssessments does, inside a ProgressMonitorDialog, for
 * one new patient with two topics. One topic is EXPORTED and one is IN_PROGRESS. The test then
 * counts each topic's assessment history rows.
 */
package com.eldano.jhaven.admin.ui.util;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.hibernate.criterion.Restrictions;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;
import org.junit.Test;

import com.eldano.jhaven.dao.AssessmentHistoryDAO;
import com.eldano.jhaven.dao.PatientDAO;
import com.eldano.jhaven.dao.TopicDAO;
import com.eldano.jhaven.dao.dt.AssessmentHistory;
import com.eldano.jhaven.dao.dt.Patient;
import com.eldano.jhaven.dao.dt.Topic;
import com.eldano.jhaven.test.TestSupport;

public class TopicUpdaterTest {

	/** Run as convertPatientAssessments runs it; only the unexported assessment gets a "PROVIDER" entry. */
	@Test
	public void resavesUnexportedAssessmentsWithProviderHistory() throws Exception {
		TestSupport.signIn();
		Patient patient = new Patient();
		// nanoTime keeps this patient's name apart from other patients saved in the same database.
		patient.setLastName("W2-" + System.nanoTime());
		new PatientDAO().save(patient);
		Topic exported = topic(patient, "EXPORTED"), open = topic(patient, "IN_PROGRESS");

		TopicUpdater updater = new TopicUpdater();
		updater.setPatient(patient);
		// With fork true the updater runs on a worker thread. run returns only when it has
		// finished, so the assertions below see its writes.
		new ProgressMonitorDialog(TestSupport.shell()).run(true, false, updater);

		// The exported topic is skipped entirely. The open one gets one PROVIDER entry under the
		// signed-in "admin" user, and its status stays unchanged.
		assertEquals(0, history(exported).size());
		List<AssessmentHistory> entries = history(open);
		assertEquals(1, entries.size());
		assertEquals("PROVIDER", entries.get(0).getEventCode());
		assertEquals("admin", entries.get(0).getUserId());
		assertEquals("IN_PROGRESS", new TopicDAO().find(open.getId()).getStatus());
	}

	private static Topic topic(Patient patient, String status) throws Exception {
		Topic topic = new Topic();
		topic.setName("01 - Start of care - further visits planned");
		topic.setStatus(status);
		topic.setPatient(patient);
		new TopicDAO().save(topic);
		return topic;
	}

	private static List<AssessmentHistory> history(Topic topic) throws Exception {
		CriteriaQuery query = new CriteriaQuery();
		// Filters by the topic's id through the "topic.id" property path.
		query.add(Restrictions.eq("topic.id", topic.getId()));
		return new AssessmentHistoryDAO().find(query);
	}
}
