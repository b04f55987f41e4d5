/*
 * Feeds a JFace list viewer and labels its items: getElements picks the agencies by the signed-in
 * user's role, and getText gives both the label and the sort key, so the order matches what the
 * user reads.
 */
package com.eldano.jhaven.admin.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.ifmc.qms.util.LogUtils;

import com.eldano.jhaven.dao.ProviderDAO;
import com.eldano.jhaven.dao.dt.Provider;
import com.eldano.jhaven.dao.dt.User;

/**
 * The agencies (Provider objects) a search list offers, shown by their display names: every agency
 * for a System Administrator, otherwise the user's own agency.
 */
public class ProviderContentAndLabelProvider extends LabelProvider implements IStructuredContentProvider {

	public Object[] getElements(Object input) {
		List<Provider> providers = new ArrayList<Provider>();
		User user = AdminUtil.getLoggedInUser();
		try {
			// A null user is not a System Administrator, so it falls to the next test; a user
			// without an agency gets an empty array.
			if (AdminUtil.isUserSystemAdmin(user)) {
				providers.addAll(new ProviderDAO().find());
				// Each comparison builds display names, which also records them in AdminUtil's
				// name-to-id map.
				Collections.sort(providers, (a, b) -> getText(a).compareToIgnoreCase(getText(b)));
			} else if (user != null && user.getProvider() != null) {
				providers.add(user.getProvider());
			}
		} catch (Exception e) {
			// On any failure the array holds only what was added before it, possibly nothing.
			LogUtils.log("Cannot list the agencies", "com.eldano.jhaven.admin", e);
		}
		return providers.toArray();
	}

	@Override
	public String getText(Object element) {
		return AdminUtil.getSingleDisplayProviderName((Provider) element);
	}
}
