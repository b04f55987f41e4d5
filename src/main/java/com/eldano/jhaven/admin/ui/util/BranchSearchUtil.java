/*
 * Searches branches in several steps. It loads candidate Branch rows through an absolute criteria
 * query, drops those whose branch ID is P or N, and then tests each row against every input
 * criterion by calling its getters through reflection. The working state (session, searchResults,
 * eqList, neList, results, returnResults and the criteria arrays) is inherited from SearchUtil and
 * shared across these steps. start runs the search inside a progress dialog by handing itself to
 * the dialog, while startNoWindow runs it with no monitor. All database work runs in one
 * transaction that is committed at the end or rolled back on failure.
 */
package com.eldano.jhaven.admin.ui.util;

import com.eldano.jhaven.app.exception.ExceptionHandler;
import com.eldano.jhaven.dao.Activator;
import com.eldano.jhaven.dao.BranchDAO;
import com.eldano.jhaven.dao.dt.Branch;
import com.eldano.jhaven.dao.util.BranchMap;
import com.eldano.jhaven.dao.util.SearchArea;
import com.eldano.jhaven.dao.util.SearchObject;
import com.eldano.jhaven.dao.util.SearchUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Shell;
import org.hibernate.Cache;
import org.hibernate.Criteria;
import org.hibernate.Transaction;
import org.ifmc.qms.paging.forms.PagingForm;
import org.ifmc.qms.paging.model.PagingModel;
import org.ifmc.qms.search.util.SearchCriteria;

public class BranchSearchUtil extends SearchUtil {
	
	public BranchSearchUtil(
			SearchCriteria[] criteriaStart, SearchArea searchArea){
		super(criteriaStart,  searchArea);
	}
	
	@Override
	public Collection<?> start(Shell parent) throws InvocationTargetException, IndexOutOfBoundsException,InterruptedException{
		ProgressMonitorDialog pmd = new ProgressMonitorDialog(parent);
		pmd.open();
		Shell shell = pmd.getShell();
		shell.setText("jHAVEN Search Progress");
		shell.update();
		pmd.run(true,false,this);
		shell.dispose();
		return returnResults;
	}
	
	
	/**
	 * Invoked by the progress dialog with its monitor, and brackets runSearch with the monitor's
	 * start and finish.
	 */
	public void run(IProgressMonitor monitor) throws InvocationTargetException, IndexOutOfBoundsException,InterruptedException{
		monitor.worked(0);
		runSearch(monitor);
		monitor.done();
	}
	
	public Collection<?> startNoWindow() throws InvocationTargetException, IndexOutOfBoundsException,InterruptedException{
		// Runs on the calling thread; every monitor use in runSearch is guarded against null.
		runSearch(null);
		return returnResults;
	}
	
	private void runSearch(IProgressMonitor monitor) {
		
		// hiddenCrit starts at 1 and drops to 0 if any criterion's field is hideResident, ignoring
		// case.
		hiddenCrit = 1;
		Transaction tx = null;
		try {
			
			if(monitor != null) monitor.subTask("Building query...");
			for(int i = 0; i < criteriaStart.length; i++) {
				SearchCriteria sc = criteriaStart[i];
				String fieldName =  sc.getFieldName();
				if(fieldName.equalsIgnoreCase("hideResident")) {
					hiddenCrit = 0;
				}
			}


			session = Activator.getDefault().getSessionFactory()
			.getCurrentSession();
		
			tx = session.beginTransaction();
			
			prefetchResults(monitor);

			buildCheckAndComboList("Branch");
			
			SearchObject searchObject = null;
			
			if(monitor != null) monitor.beginTask("Processing data\u0085",searchResults.size());
			for (Object loopObj : searchResults) {
				for (SearchCriteria sc : criteriaInput){
					searchObject = new SearchObject(this,loopObj);
					if(sc.getFieldName().equalsIgnoreCase("branchId")) {
						// For branchId the criterion value is an array, and only its second
						// element is matched: a value {x, "B12"} searches for "B12".
						searchValue = ((Object [])sc.getValue())[1];
					}else{
						searchValue = sc.getValue();
					}

					processCheckAndComboFields(sc);
					
					// The getter name comes from BranchMap when the criterion has a form name.
					// Otherwise the field name is capitalised, so branchId becomes getBranchId.
					methodName = "";
						if(sc.getFormName() != null) {
							methodName = BranchMap.getMethodNameFromFormName(sc.getFormName());
						} else {
							String fn = sc.getFieldName();
							methodName = fn.substring(0,1).toUpperCase() + fn.substring(1,fn.length());
						}

						// If Branch has no such getter, getMethod throws NoSuchMethodException,
						// which ends the whole search in the catch below.
						Method getter = (new Branch()).getClass()
										.getMethod("get"+methodName);
						value = getter.invoke(loopObj);
					if(processValueTypes(searchObject, sc)) {
					if(processConditions(sc, searchObject)) {
						continue;
					} else {
						continue;
					}
					}
				}
				
				if(monitor != null) monitor.worked(1);
				
			}

			
			if(monitor != null) monitor.subTask("Preparing list...");
			// Entries also found in neList are taken out of eqList, and then duplicates are
			// stripped, which leaves the rows to fetch.
			eqList.removeAll(neList);

			//strip dupes
			eqList = removeDupes(eqList);
			
			//loop of our beans
			int cnt = 0;
			for (Object loopObj : eqList){
				// Cancelling stops this loop but keeps the rows already fetched.
				if(monitor != null && monitor.isCanceled()) break;
				cnt ++;
				if(monitor != null) monitor.subTask("Gathering "+cnt+" of "+eqList.size()+" records...");
				// Each row is reloaded by id through the open session, so results holds Branch
				// instances managed by that session.
				results.add(session.get(Branch.class,((Branch) loopObj).getId()));
				if(monitor != null) monitor.worked(1);
			}

			if(results.size() == 0){
				returnResults = new ArrayList<Object>();
			} else {
				returnResults = results;
			}
      
			// With a search area, its paging model (created with 100 records per page if it is
			// missing) receives the total count of returned rows.
			if(searchArea != null){
				PagingForm pf = searchArea.getSearchForm().getPagingForm(); 
				PagingModel pagingModel = pf.getPagingModel();
				if(pf.getPagingModel() == null){
					pagingModel = new PagingModel();
					pagingModel.setRecordsPerPage(100);
					pf.setPagingModel(pagingModel);
				}
				pagingModel.setTotalRecords(returnResults.size());
				org.ifmc.qms.hibernate.dao.PagingModel hpm = new org.ifmc.qms.hibernate.dao.PagingModel();
				hpm.setStart(pagingModel.getStartPosition());
				hpm.setMaxLength(pagingModel.getRecordsPerPage());
			}
			
			if(returnResults == null){
				returnResults = (new BranchDAO()).find();
			}
			
			tx.commit();
		} catch (Exception e) {
			// Any failure is rolled back and shown. returnResults keeps whatever it held.
			if (tx != null && tx.isActive()) {
				tx.rollback();
			}
			ExceptionHandler.handleException(e, true);
		}

	}
	
	/**
	 * Replaces searchResults with every row of the absolute query except branches whose ID is P or
	 * N, ignoring case. In client mode the Branch cache region is evicted first, so the query
	 * reads fresh rows. Cancelling keeps the rows gathered so far.
	 */
	protected void prefetchResults(IProgressMonitor monitor) {
		// Cleared first, so that if the query fails, searchResults is null rather than the
		// previous search's rows.
		searchResults = null;
		
		List<Branch> res = new ArrayList<Branch>();
		
		
		if(client) {
			Cache hibernateCache = session.getSessionFactory().getCache();
			hibernateCache.evictEntityRegion(Branch.class);//clear the cached entries of this class
		}
	
		Criteria absoluteCQ = processAbsoluteQueries(session,new Branch(), null);
		List<Object> list = absoluteCQ.list();
		
		if(monitor != null) monitor.beginTask("Gathering "+list.size()+" records\u0085",list.size());
		if(monitor != null) monitor.worked(0);
		if(monitor != null) monitor.subTask("For quicker results, narrow your search using criteria....");

		for (Object row : list){
			if(monitor != null && monitor.isCanceled()) break;
			
			Branch branch = (Branch)row;
			if(!branch.getBranchId().equalsIgnoreCase("P") && !branch.getBranchId().equalsIgnoreCase("N")) {
				res.add(branch);
			}
			if(monitor != null) monitor.worked(1);
		}
		searchResults = res;
    }
}
