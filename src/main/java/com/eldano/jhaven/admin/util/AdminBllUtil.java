package com.eldano.jhaven.admin.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.ifmc.qms.hibernate.SearchException;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;
import org.ifmc.qms.hibernate.dao.Order;

import com.eldano.jhaven.dao.GenericDAO;
import com.eldano.jhaven.dao.dt.Provider;
import com.eldano.jhaven.dao.dt.SecurityRole;

/**
 * Lists for the admin combos: agency display names (as AdminUtil makes them) and user types.
 */
public class AdminBllUtil {

	/** The display names of the agencies, sorted. */
	public static List<String> getDisplayProviderNames(Collection<Provider> providers) {
		List<String> names = new ArrayList<String>();
		for (Provider provider : providers) {
			names.add(getDisplayProviderName(provider));
		}
		Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
		return names;
	}

	public static String getDisplayProviderName(Provider provider) {
		return AdminUtil.getSingleDisplayProviderName(provider);
	}

	/** The descriptions of all security roles (user types), by description. */
	public static String[] getAllUserTypeList() throws SearchException {
		CriteriaQuery query = new CriteriaQuery();
		query.add(Order.asc("description"));
		List<String> types = new ArrayList<String>();
		for (SecurityRole role : new GenericDAO<SecurityRole>(SecurityRole.class) {}.find(query)) {
			types.add(role.getDescription());
		}
		return types.toArray(new String[types.size()]);
	}
}
