package com.eldano.jhaven.admin.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.hibernate.criterion.Restrictions;
import org.ifmc.qms.hibernate.SearchException;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.util.PerspectiveUtils;

import com.eldano.jhaven.admin.BranchManager;
import com.eldano.jhaven.admin.ProviderManager;
import com.eldano.jhaven.dao.BranchDAO;
import com.eldano.jhaven.dao.ProviderDAO;
import com.eldano.jhaven.dao.dt.Branch;
import com.eldano.jhaven.dao.dt.Provider;
import com.eldano.jhaven.dao.dt.User;

/**
 * The signed-in user and their roles, the display names of agencies (providers) and branches used
 * in the combos and lists, and the agency and branch managers.
 * <p>
 * An agency is shown as "facility id - name - state", a branch as "branch id - state - name"
 * (empty parts left out). The maps of display names are new maps on each call.
 */
public class AdminUtil {

	/** Security role id of the System Administrator. */
	public static final String SYSTEM_ADMIN_ROLE_ID = "7";

	private static final ProviderManager PROVIDER_MANAGER = new ProviderManager();

	private static final BranchManager BRANCH_MANAGER = new BranchManager();

	/** Every agency display name handed out, with the agency id: it still finds renamed agencies. */
	private static final Map<String, String> PROVIDER_IDS = new ConcurrentHashMap<String, String>();

	/** The user of the session (attribute "USER"); works on any thread. */
	public static User getLoggedInUser() {
		return (User) SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId())
				.getAttribute("USER");
	}

	public static boolean isUserSystemAdmin(User user) {
		return user != null && user.getSecurityRole() != null
				&& SYSTEM_ADMIN_ROLE_ID.equals(user.getSecurityRole().getId());
	}

	/** Whether the user's security role has this description (ignoring case). */
	public static boolean userHasRole(User user, String role) {
		return user != null && user.getSecurityRole() != null
				&& role.equalsIgnoreCase(user.getSecurityRole().getDescription());
	}

	public static boolean isTheUserCDACAbstractor(User user) {
		return userHasRole(user, "CDAC Abstractor");
	}

	/** Whether the signed-in user is a CDAC abstractor. */
	public static boolean isTheUserCDAC() {
		return isTheUserCDACAbstractor(getLoggedInUser());
	}

	public static boolean isTheUserDataEntry(User user) {
		return userHasRole(user, "Data Entry");
	}

	public static boolean isTheUserViewOnly(User user) {
		return userHasRole(user, "View Only");
	}

	public static boolean isUserApplicationRole(User user) {
		return userHasRole(user, "Application");
	}

	/** Whether the signed-in user may add records: any role but View Only and CDAC Abstractor. */
	public static boolean isAdmin() {
		User user = getLoggedInUser();
		return user != null && !isTheUserViewOnly(user) && !isTheUserCDACAbstractor(user);
	}

	public static ProviderManager getProviderManager() {
		return PROVIDER_MANAGER;
	}

	public static BranchManager getBranchManager() {
		return BRANCH_MANAGER;
	}

	/** The display name of the agency. */
	public static String getSingleDisplayProviderName(Provider provider) {
		String name = join(provider.getFacilityId(), provider.getFacilityName(), provider.getFacilityStateCode());
		if (provider.getId() != null) {
			PROVIDER_IDS.put(name, provider.getId());
		}
		return name;
	}

	/** The id of the agency shown under this display name (also a former name), or null. */
	public static String getProviderFacId(String displayName) {
		return displayName == null ? null : PROVIDER_IDS.get(displayName);
	}

	/** Display name to id of every agency. */
	public static HashMap<String, String> getAllDisplayProviderNamesForDropdown() throws SearchException {
		HashMap<String, String> map = new HashMap<String, String>();
		for (Provider provider : new ProviderDAO().find()) {
			map.put(getSingleDisplayProviderName(provider), provider.getId());
		}
		return map;
	}

	/** Display name to id of this one agency (empty for null). */
	public static HashMap<String, String> getAllDisplayProviderNamesForDropdown(Provider provider) {
		return getDisplayProviderNamesHashMap(provider);
	}

	/** Display name to id of this one agency (empty for null). */
	public static HashMap<String, String> getDisplayProviderNamesHashMap(Provider provider) {
		HashMap<String, String> map = new HashMap<String, String>();
		if (provider != null) {
			map.put(getSingleDisplayProviderName(provider), provider.getId());
		}
		return map;
	}

	/** The display names of the map, sorted. */
	public static List<String> createProviderList(HashMap<String, String> providerMap) {
		return sorted(providerMap);
	}

	/** The display name of the branch. */
	public static String getSingleDisplayBranchName(Branch branch) {
		return join(branch.getBranchId(), branch.getStateCode(), branch.getName());
	}

	/** The display name of the branch in the combos (the same as getSingleDisplayBranchName). */
	public static String getSingleDisplayBranchNameForDropdown(Branch branch) {
		return getSingleDisplayBranchName(branch);
	}

	/** Display name to branch of the agency's branches, without the "N" and "P" rows. */
	public static HashMap<String, Branch> getAllDisplayBranchNamesForDropdown(Provider provider) throws SearchException {
		return getAllDisplayBranchNamesForDropdown(provider, false);
	}

	/**
	 * Display name to branch of the agency's branches (empty for null). The rows with branch id
	 * "N" or "P" are included only when np is true.
	 */
	public static HashMap<String, Branch> getAllDisplayBranchNamesForDropdown(Provider provider, boolean np)
			throws SearchException {
		if (provider == null) {
			return new HashMap<String, Branch>();
		}
		CriteriaQuery query = new CriteriaQuery();
		query.add(Restrictions.eq("provider", provider));
		return branchMap(new BranchDAO().find(query), np);
	}

	/** Display name to branch of every branch, without the "N" and "P" rows. */
	public static HashMap<String, Branch> getAllDisplayBranchNames() throws SearchException {
		return branchMap(new BranchDAO().find(), false);
	}

	/** Display name to branch of this one branch (empty for null). */
	public static HashMap<String, Branch> getDisplayBranchNameForDropdown(Branch branch) {
		HashMap<String, Branch> map = new HashMap<String, Branch>();
		if (branch != null) {
			map.put(getSingleDisplayBranchNameForDropdown(branch), branch);
		}
		return map;
	}

	/** The display names of the map, sorted. */
	public static List<String> createBranchList(HashMap<String, Branch> branchMap) {
		return sorted(branchMap);
	}

	/**
	 * What a screen reader says for a table row: the list name, the row number and each column
	 * header with its text, e.g. "Patient List. Row 2 of 5. Last Name: Smith, First Name: Ann."
	 */
	public static String getTable508Message(String listName, Table table, TableItem item) {
		StringBuilder sb = new StringBuilder(listName).append(". Row ").append(table.indexOf(item) + 1)
				.append(" of ").append(table.getItemCount()).append(". ");
		for (int i = 0; i < table.getColumnCount(); i++) {
			sb.append(i > 0 ? ", " : "").append(table.getColumn(i).getText()).append(": ").append(item.getText(i));
		}
		return sb.append('.').toString();
	}

	private static HashMap<String, Branch> branchMap(List<Branch> branches, boolean np) {
		HashMap<String, Branch> map = new HashMap<String, Branch>();
		for (Branch branch : branches) {
			if (np || !("N".equalsIgnoreCase(branch.getBranchId()) || "P".equalsIgnoreCase(branch.getBranchId()))) {
				map.put(getSingleDisplayBranchNameForDropdown(branch), branch);
			}
		}
		return map;
	}

	private static List<String> sorted(Map<String, ?> map) {
		List<String> names = new ArrayList<String>(map.keySet());
		Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
		return names;
	}

	private static String join(String... parts) {
		List<String> shown = new ArrayList<String>();
		for (String part : parts) {
			if (StringUtils.isNotBlank(part)) {
				shown.add(part.trim());
			}
		}
		return StringUtils.join(shown, " - ");
	}
}
