package com.eldano.jhaven.admin.ui.wizard;

import java.util.List;

import com.eldano.jhaven.dao.dt.Patient;

/**
 * A patient that cannot be deleted and the assessments (TopicLT) that keep it.
 */
public class DeletePatientModel {

	private Patient patient;

	private List<?> topicLT;

	private boolean confirmed = false;

	public Patient getPatient() {
		return patient;
	}

	public void setPatient(Patient patient) {
		this.patient = patient;
	}

	public List<?> getTopicLT() {
		return topicLT;
	}

	public void setTopicLT(List<?> topicLT) {
		this.topicLT = topicLT;
	}

	public boolean isConfirmed() {
		return confirmed;
	}

	public void setConfirmed(boolean confirmed) {
		this.confirmed = confirmed;
	}
}
