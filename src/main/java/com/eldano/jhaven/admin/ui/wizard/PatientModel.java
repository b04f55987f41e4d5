package com.eldano.jhaven.admin.ui.wizard;

import com.eldano.jhaven.dao.dt.Patient;

/**
 * The patient a confirmation wizard is about, and whether the user confirmed (Finish).
 */
public class PatientModel {

	private Patient patient;

	private boolean confirmed = false;

	public Patient getPatient() {
		return patient;
	}

	public void setPatient(Patient patient) {
		this.patient = patient;
	}

	public boolean isConfirmed() {
		return confirmed;
	}

	public void setConfirmed(boolean confirmed) {
		this.confirmed = confirmed;
	}
}
