package com.eldano.jhaven.admin;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.List;

import org.ifmc.qms.hibernate.HibernateException;

import com.eldano.jhaven.dao.ProviderDAO;
import com.eldano.jhaven.dao.dt.Provider;

/**
 * Loads and saves agencies. Its listeners are told of each save: old value = the key the agency
 * was saved under (null for a new agency), new value = the Provider. AdminManager's listeners get
 * "PROVIDER" with the agency's id.
 */
public class ProviderManager {

	private final PropertyChangeSupport support = new PropertyChangeSupport(this);

	public void addListener(PropertyChangeListener listener) {
		support.addPropertyChangeListener(listener);
	}

	public void removeListener(PropertyChangeListener listener) {
		support.removePropertyChangeListener(listener);
	}

	/** Stores the agency under oldKey (null: as a new row, whose id is then set on it). */
	public Provider save(Provider provider, String oldKey) throws HibernateException {
		provider.setId(oldKey);
		new ProviderDAO().save(provider);
		support.firePropertyChange("PROVIDER", oldKey, provider);
		AdminManager.getInstance().fire("PROVIDER", provider.getId(), provider);
		return provider;
	}

	public Provider loadByProviderId(String id) throws HibernateException {
		return new ProviderDAO().find(id);
	}

	public List<Provider> retrieveAll() throws HibernateException {
		return new ProviderDAO().find();
	}
}
