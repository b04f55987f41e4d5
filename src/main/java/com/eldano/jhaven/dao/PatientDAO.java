/*
 * DAO for patients; every operation comes unchanged from GenericDAO.
 */
package com.eldano.jhaven.dao;

import com.eldano.jhaven.dao.dt.Patient;

/**
 * Patients.
 */
public class PatientDAO extends GenericDAO<Patient> {

	public PatientDAO() {
		super(Patient.class);
	}
}
