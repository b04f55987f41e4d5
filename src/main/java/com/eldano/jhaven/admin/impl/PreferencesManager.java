package com.eldano.jhaven.admin.impl;

import java.util.Collection;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.ifmc.qms.hibernate.HibernateException;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;

import com.eldano.jhaven.admin.ui.model.ProviderPreferencesModel.SelectedMeasures;
import com.eldano.jhaven.dao.Activator;
import com.eldano.jhaven.dao.GenericDAO;
import com.eldano.jhaven.dao.dt.Preference;
import com.eldano.jhaven.dao.dt.SelectedMeasure;

/**
 * The agency preferences: for each topic and time-period version, the measures chosen.
 */
public class PreferencesManager {

	private static final GenericDAO<Preference> DAO = new GenericDAO<Preference>(Preference.class) {
	};

	/** The preferences of the agency. */
	public static Collection<Preference> getPreferences(String providerId) throws HibernateException {
		CriteriaQuery query = new CriteriaQuery();
		query.add(Restrictions.eq("providerId", providerId));
		return DAO.find(query);
	}

	/**
	 * Replaces the preferences of the agency with the selections (one per topic and version; the
	 * version is the time period's version text, as the preferences combo compares it). Selections
	 * without measures are not stored. All or nothing.
	 */
	public static void savePreferences(String providerId, List<SelectedMeasures> selections) throws HibernateException {
		Session session = Activator.getDefault().getSessionFactory().getCurrentSession();
		boolean own = !session.getTransaction().isActive();
		if (own) {
			session.beginTransaction();
		}
		try {
			Collection<Preference> old = getPreferences(providerId);
			DAO.delete(old.toArray(new Preference[old.size()]));
			for (SelectedMeasures selection : selections) {
				if (!selection.getTopicRules().isEmpty()) {
					Preference preference = new Preference();
					preference.setProviderId(providerId);
					preference.setTopicName(selection.getTopic());
					preference.setVersion(selection.getVersion());
					for (String code : selection.getTopicRules()) {
						SelectedMeasure measure = new SelectedMeasure();
						measure.setCode(code);
						preference.getSelectedMeasures().add(measure);
					}
					DAO.save(preference);
				}
			}
			if (own) {
				session.getTransaction().commit();
			}
		} catch (HibernateException | RuntimeException e) {
			if (own && session.getTransaction().isActive()) {
				session.getTransaction().rollback();
			}
			throw e;
		}
	}
}
