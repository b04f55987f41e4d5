package com.eldano.jhaven.dao.util;

import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.ifmc.qms.datamodel.Answer;
import org.ifmc.qms.datamodel.Category;
import org.ifmc.qms.datamodel.Question;
import org.ifmc.qms.hibernate.HibernateException;
import org.ifmc.qms.hibernate.dao.PagingModel;
import org.ifmc.qms.search.util.Operator;
import org.ifmc.qms.search.util.SearchCriteria;
import org.ifmc.qms.util.PropertiesUtil;

import com.eldano.jhaven.admin.util.AdminUtil;
import com.eldano.jhaven.app.PluginResourceManager;
import com.eldano.jhaven.dao.Activator;
import com.eldano.jhaven.dao.dt.Branch;
import com.eldano.jhaven.dao.dt.Patient;
import com.eldano.jhaven.dao.dt.Provider;
import com.eldano.jhaven.dao.dt.User;

/**
 * Searches records with the criteria of a SearchArea. The base class searches patients; a
 * subclass (BranchSearchUtil) searches branches with the same steps: the "absolute" query
 * (processAbsoluteQueries: the user's own agency for non-system-administrators, hidden patients
 * left out while a hideResident criterion is given), then every record is checked against every
 * other criterion. A record that meets a criterion goes to eqList, one that fails it to neList;
 * eqList without neList are the records that meet all of them.
 */
public class SearchUtil implements IRunnableWithProgress {

	protected SearchCriteria[] criteriaStart;
	/** The criteria checked record by record: all but hideResident. */
	protected List<SearchCriteria> criteriaInput = new ArrayList<SearchCriteria>();
	protected SearchArea searchArea;
	protected Collection<?> returnResults = new ArrayList<Object>();
	/** 0 while a hideResident criterion is given (hidden patients are left out), else 1. */
	protected int hiddenCrit = 1;
	protected Session session;
	protected List<?> searchResults;
	protected Object searchValue;
	protected String methodName;
	protected Object value;
	protected List<Object> eqList = new ArrayList<Object>();
	protected List<Object> neList = new ArrayList<Object>();
	protected List<Object> results = new ArrayList<Object>();
	protected boolean client;

	private Map<String, String> descriptions = new HashMap<String, String>();
	private Map<String, String> methodHashMap = new HashMap<String, String>();
	/** Question name to (answer description or name in lower case to answer name). */
	private final Map<String, Map<String, String>> checkAndComboList = new HashMap<String, Map<String, String>>();

	public SearchUtil(SearchCriteria[] criteriaStart, SearchArea searchArea) {
		this.criteriaStart = criteriaStart == null ? new SearchCriteria[0] : criteriaStart;
		this.searchArea = searchArea;
		for (SearchCriteria sc : this.criteriaStart) {
			if ("hideResident".equalsIgnoreCase(sc.getFieldName())) {
				hiddenCrit = 0;
			}
			else {
				criteriaInput.add(sc);
			}
		}
		client = Boolean.parseBoolean(PropertiesUtil.getProperty("jhaven.client.mode", "false"));
	}

	/** Record property name to the label shown while that criterion is checked. */
	public void setDescriptions(Map<String, String> descriptions) {
		this.descriptions = descriptions;
	}

	/** Question (form) name to the record getter name without "get". */
	public void setMethodHashMap(Map<String, String> methodHashMap) {
		this.methodHashMap = methodHashMap;
	}

	/**
	 * True when no criterion other than hideResident is given: the editor's plain list query
	 * (which honours only hideResident) then gives the same rows.
	 */
	public boolean useOldSearch(SearchCriteria[] criteria) {
		if (criteria != null) {
			for (SearchCriteria sc : criteria) {
				if (!"hideResident".equalsIgnoreCase(sc.getFieldName())) {
					return false;
				}
			}
		}
		return true;
	}

	/** Runs the patient search in a progress dialog and returns the matching patients. */
	public Collection start(Shell parent) throws InvocationTargetException, IndexOutOfBoundsException,
			InterruptedException {
		ProgressMonitorDialog pmd = new ProgressMonitorDialog(parent);
		pmd.open();
		pmd.getShell().setText("jHAVEN Search Progress");
		pmd.run(true, !client, this);
		return returnResults;
	}

	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		Transaction tx = null;
		try {
			session = Activator.getDefault().getSessionFactory().getCurrentSession();
			tx = session.beginTransaction();
			monitor.subTask("Building query...");
			prefetchResults(monitor);
			buildCheckAndComboList("Patient");
			monitor.beginTask("Processing data...", searchResults.size());
			if (criteriaInput.isEmpty()) {
				eqList.addAll(searchResults);
			}
			for (Object row : searchResults) {
				if (monitor.isCanceled()) {
					throw new InterruptedException();
				}
				for (SearchCriteria sc : criteriaInput) {
					monitor.subTask("Matching " + descriptions.get(sc.getFieldName()) + "...");
					SearchObject searchObject = new SearchObject(this, row);
					searchValue = sc.getValue();
					processCheckAndComboFields(sc);
					methodName = getterName(sc);
					value = row.getClass().getMethod("get" + methodName).invoke(row);
					if (processValueTypes(searchObject, sc)) {
						processConditions(sc, searchObject);
					}
				}
				monitor.worked(1);
			}
			eqList.removeAll(neList);
			returnResults = removeDupes(eqList);
			tx.commit();
		}
		catch (InterruptedException e) {
			tx.rollback();
			throw e;
		}
		catch (Exception e) {
			if (tx != null && tx.isActive()) {
				tx.rollback();
			}
			throw new InvocationTargetException(e);
		}
		finally {
			monitor.done();
		}
	}

	/** Loads the records of the absolute query into searchResults. */
	protected void prefetchResults(IProgressMonitor monitor) {
		if (client) {
			session.getSessionFactory().getCache().evictEntityRegion(Patient.class);
		}
		searchResults = processAbsoluteQueries(session, new Patient(), Order.asc("lastName")).list();
		monitor.subTask("Gathering " + searchResults.size() + " records...");
	}

	/**
	 * The query every search starts from, on the class of entity: a non-system-administrator's
	 * own agency only, hidden patients left out while hiddenCrit is 0, in the given order
	 * (may be null).
	 */
	protected Criteria processAbsoluteQueries(Session session, Object entity, Order order) {
		Criteria c = session.createCriteria(entity.getClass());
		if (hiddenCrit == 0) {
			c.add(Restrictions.ne("hideResident", 1));
		}
		User user = AdminUtil.getLoggedInUser();
		if (!AdminUtil.isUserSystemAdmin(user)) {
			c.createAlias("provider", "prov");
			c.add(Restrictions.eq("prov.id", user.getProvider().getId()));
		}
		if (order != null) {
			c.addOrder(order);
		}
		return c;
	}

	/**
	 * Reads the answers of the data model modelName, so that a searched answer description of a
	 * choice question can be matched by its stored answer name.
	 */
	protected void buildCheckAndComboList(String modelName) throws Exception {
		checkAndComboList.clear();
		for (Category cat : new PluginResourceManager().loadModelResources(modelName).getModel().getCategory()) {
			for (Question q : cat.getQuestion()) {
				if (!q.getAnswer().isEmpty()) {
					Map<String, String> answers = new HashMap<String, String>();
					for (Answer a : q.getAnswer()) {
						answers.put(String.valueOf(a.getDescription()).toLowerCase(), a.getName());
						answers.put(a.getName().toLowerCase(), a.getName());
					}
					checkAndComboList.put(q.getName(), answers);
				}
			}
		}
	}

	/** For a choice question, turns a searched answer description into its answer name. */
	protected void processCheckAndComboFields(SearchCriteria sc) {
		Map<String, String> answers = checkAndComboList.get(sc.getFormName());
		if (answers != null && searchValue instanceof String) {
			String name = answers.get(((String) searchValue).trim().toLowerCase());
			if (name != null) {
				searchValue = name;
			}
		}
	}

	/**
	 * Puts the record value and the searched value into searchObject as text. False when nothing
	 * is searched for, so the criterion is not checked.
	 */
	protected boolean processValueTypes(SearchObject searchObject, SearchCriteria sc) {
		searchObject.load();
		return searchObject.searchText.length() > 0;
	}

	/**
	 * Checks the record against the criterion (case ignored): it goes to eqList when it meets it,
	 * to neList when not.
	 */
	protected boolean processConditions(SearchCriteria sc, SearchObject searchObject) {
		String row = searchObject.rowText.toLowerCase();
		String searched = searchObject.searchText.toLowerCase();
		boolean match;
		if (sc.getOp() == Operator.NE) {
			match = !row.equals(searched);
		}
		else if (sc.getOp() == Operator.CONTAINS) {
			match = row.contains(searched);
		}
		else {
			match = row.equals(searched);
		}
		(match ? eqList : neList).add(searchObject.getRow());
		return match;
	}

	protected List<Object> removeDupes(List<Object> list) {
		return new ArrayList<Object>(new LinkedHashSet<Object>(list));
	}

	/** The patients with these ids, read in the given session. */
	public List<Patient> gatherPatientDetailsFromIDs(List<String> ids, Session session) {
		List<Patient> list = new ArrayList<Patient>();
		for (String id : ids) {
			list.add(session.get(Patient.class, id));
		}
		return list;
	}

	/** The patients with these ids, one unit of work each; stops early when cancelled. */
	public List<Patient> gatherList(IProgressMonitor monitor, List<String> ids) throws HibernateException {
		List<Patient> list = new ArrayList<Patient>();
		Session s = Activator.getDefault().getSessionFactory().openSession();
		try {
			for (String id : ids) {
				if (monitor.isCanceled()) {
					break;
				}
				list.add(s.get(Patient.class, id));
				monitor.worked(1);
			}
		}
		finally {
			s.close();
		}
		return list;
	}

	/** The rows [start, start + maxLength) of the collection, clamped to its size, as a new list. */
	public static <T> List<T> subRange(PagingModel hpm, Collection<T> all) {
		List<T> list = new ArrayList<T>(all);
		int start = Math.max(0, Math.min(hpm.getStart(), list.size()));
		int end = Math.max(start, Math.min(list.size(), start + hpm.getMaxLength()));
		return new ArrayList<T>(list.subList(start, end));
	}

	/** Comparable text of a value: "" for null, MM-dd-yyyy for dates, the id of an agency or branch. */
	static String toText(Object o) {
		if (o == null) {
			return "";
		}
		if (o instanceof Date) {
			return new SimpleDateFormat("MM-dd-yyyy").format((Date) o);
		}
		if (o instanceof Provider) {
			return String.valueOf(((Provider) o).getId());
		}
		if (o instanceof Branch) {
			return String.valueOf(((Branch) o).getId());
		}
		return o.toString().trim();
	}

	private String getterName(SearchCriteria sc) {
		String mapped = sc.getFormName() == null ? null : methodHashMap.get(sc.getFormName());
		if (mapped != null) {
			return mapped;
		}
		String fn = sc.getFieldName();
		return fn.substring(0, 1).toUpperCase() + fn.substring(1);
	}
}
