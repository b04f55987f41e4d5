/*
 * Saves assessment history entries through GenericDAO.save, stamping each one with the current
 * time, the signed-in user and the assessment's current status.
 */
package com.eldano.jhaven.dao;

import java.util.Date;

import org.ifmc.qms.hibernate.HibernateException;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.util.PerspectiveUtils;

import com.eldano.jhaven.dao.dt.AssessmentHistory;
import com.eldano.jhaven.dao.dt.Topic;
import com.eldano.jhaven.dao.dt.User;

/**
 * History entries of assessments.
 */
public class AssessmentHistoryDAO extends GenericDAO<AssessmentHistory> {

	public AssessmentHistoryDAO() {
		super(AssessmentHistory.class);
	}

	/** Records the event (e.g. "PROVIDER") for the assessment, now, by the signed-in user. */
	public void createAssessmentHistory(Topic topic, String eventCode) throws HibernateException {
		// The user comes from the USER attribute of the current perspective's session; when there
		// is none, userId is stored as null.
		User user = (User) SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId())
				.getAttribute("USER");
		AssessmentHistory h = new AssessmentHistory();
		h.setTopic(topic);
		h.setEventCode(eventCode);
		h.setEventDate(new Date());
		h.setUserId(user == null ? null : user.getId());
		// Copies the status at this moment, so later status changes of the topic do not alter the
		// entry.
		h.setStatus(topic.getStatus());
		save(h);
	}
}
