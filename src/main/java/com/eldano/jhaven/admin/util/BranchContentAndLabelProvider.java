package com.eldano.jhaven.admin.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.ifmc.qms.util.LogUtils;

import com.eldano.jhaven.dao.ProviderDAO;
import com.eldano.jhaven.dao.dt.Branch;
import com.eldano.jhaven.dao.dt.Provider;
import com.eldano.jhaven.dao.dt.User;

/**
 * The branches a search list offers: every branch for a System Administrator, otherwise the
 * branches of the user's agency; the "N" and "P" rows only when np is true. Each element is
 * {display name, branch id (M0016), Branch}, shown by its display name.
 */
public class BranchContentAndLabelProvider extends LabelProvider implements IStructuredContentProvider {

	private final boolean np;

	public BranchContentAndLabelProvider(boolean np) {
		this.np = np;
	}

	public Object[] getElements(Object input) {
		List<Object[]> elements = new ArrayList<Object[]>();
		User user = AdminUtil.getLoggedInUser();
		try {
			HashMap<String, Branch> branches = new HashMap<String, Branch>();
			if (AdminUtil.isUserSystemAdmin(user)) {
				for (Provider provider : new ProviderDAO().find()) {
					branches.putAll(AdminUtil.getAllDisplayBranchNamesForDropdown(provider, np));
				}
			} else if (user != null) {
				branches = AdminUtil.getAllDisplayBranchNamesForDropdown(user.getProvider(), np);
			}
			for (String name : AdminUtil.createBranchList(branches)) {
				Branch branch = branches.get(name);
				elements.add(new Object[] { name, branch.getBranchId(), branch });
			}
		} catch (Exception e) {
			LogUtils.log("Cannot list the branches", "com.eldano.jhaven.admin", e);
		}
		return elements.toArray();
	}

	@Override
	public String getText(Object element) {
		return (String) ((Object[]) element)[0];
	}
}
