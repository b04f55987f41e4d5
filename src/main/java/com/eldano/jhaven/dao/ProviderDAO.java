/*
 * DAO for agencies whose delete removes each agency's preference rows before the agency, in one
 * change call.
 */
package com.eldano.jhaven.dao;

import org.hibernate.criterion.Restrictions;
import org.ifmc.qms.hibernate.PersistenceException;

import com.eldano.jhaven.dao.dt.Preference;
import com.eldano.jhaven.dao.dt.Provider;

/**
 * Agencies (Provider). Deleting an agency also deletes its preferences.
 */
public class ProviderDAO extends GenericDAO<Provider> {

	public ProviderDAO() {
		super(Provider.class);
	}

	@Override
	public void delete(Provider... providers) throws PersistenceException {
		change(s -> {
			for (Provider p : providers) {
				// Preferences refer to the agency only by the providerId string, so nothing
				// cascades to them; each one is deleted here, and its selected measures go with it
				// through the cascade.
				for (Object pref : s.createCriteria(Preference.class).add(Restrictions.eq("providerId", p.getId())).list()) {
					s.delete(pref);
				}
				s.delete(p);
			}
			return null;
		});
	}
}
