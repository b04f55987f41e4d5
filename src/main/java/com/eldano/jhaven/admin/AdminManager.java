package com.eldano.jhaven.admin;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.ifmc.qms.hibernate.HibernateException;

import com.eldano.jhaven.admin.util.AdminUtil;
import com.eldano.jhaven.dao.PatientDAO;
import com.eldano.jhaven.dao.ProviderDAO;
import com.eldano.jhaven.dao.dt.Branch;
import com.eldano.jhaven.dao.dt.Patient;
import com.eldano.jhaven.dao.dt.Provider;
import com.eldano.jhaven.dao.dt.User;

/**
 * The admin records: new and saved patients, agencies (providers) and branches. Its listeners are
 * told "PROVIDER" (old value = provider id, new value = Provider) when an agency is saved and
 * "BRANCH" (old value = branch id, new value = Branch) when a branch is saved.
 */
public class AdminManager {

	private static final AdminManager INSTANCE = new AdminManager();

	private final PropertyChangeSupport support = new PropertyChangeSupport(this);

	public static AdminManager getInstance() {
		return INSTANCE;
	}

	public void addListener(PropertyChangeListener listener) {
		support.addPropertyChangeListener(listener);
	}

	public void removeListener(PropertyChangeListener listener) {
		support.removePropertyChangeListener(listener);
	}

	void fire(String property, String id, Object record) {
		support.firePropertyChange(property, id, record);
	}

	/** A new patient, not stored yet. */
	public Patient createNewPatient() {
		return new Patient();
	}

	/** A new agency, not stored yet (its id is null). */
	public Provider createNewProvider() {
		return new Provider();
	}

	/** A new branch, not stored yet (its id is null). */
	public Branch createNewBranch() {
		return new Branch();
	}

	/**
	 * Stores the patient under the id (null: as a new row, whose id is then set on the patient) and
	 * fills the create and update user and date.
	 */
	public Patient savePatient(Patient patient, String id) throws HibernateException {
		Date now = new Date();
		String user = currentUserId();
		patient.setId(id);
		if (patient.getCreateUser() == null) {
			patient.setCreateUser(user);
		}
		if (patient.getCreateDate() == null) {
			patient.setCreateDate(now);
		}
		patient.setUpdateUser(user);
		patient.setUpdateDate(now);
		new PatientDAO().save(patient);
		return patient;
	}

	/** All agencies. */
	public Collection<Provider> getProviders() throws HibernateException {
		return new ProviderDAO().find();
	}

	/** The agency with this id, as a collection that is empty for a null or unknown id. */
	public Collection<Provider> getProvidersWithId(String id) throws HibernateException {
		Collection<Provider> providers = new ArrayList<Provider>(1);
		Provider provider = id == null ? null : new ProviderDAO().find(id);
		if (provider != null) {
			providers.add(provider);
		}
		return providers;
	}

	/** The id of the signed-in user, or "SYSTEM" when nobody is signed in. */
	static String currentUserId() {
		User user = AdminUtil.getLoggedInUser();
		return user != null && user.getId() != null ? user.getId() : "SYSTEM";
	}
}
