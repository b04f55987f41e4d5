/*
 * Runs the branch administration screen: a search area, a result table of branches, and right-hand
 * forms whose field editors are built from the questions of a project model named "Branch". At
 * init the agency list is loaded and two provider listeners are registered. The first open runs a
 * search through the SearchListener, and the results become the table model in
 * setTableViewerInput. Selecting a row loads that branch into the form, and in client mode it also
 * takes the row lock. doSave collects the form into Branch objects, checks for duplicates,
 * validation errors and agency rules, then saves or sends the user to a wizard. delete checks
 * role, lock, assessments and unsaved edits, then deleteBranch confirms and runs the delete in a
 * progress dialog. RightForm passes its heading and questions through the shared fields detailType
 * and qForCat2, so the right forms have to be built one at a time.
 */
package com.eldano.jhaven.admin.ui.editors;

import com.eldano.jhaven.admin.AdminManager;
import com.eldano.jhaven.admin.ui.Messages;
import com.eldano.jhaven.admin.ui.util.BranchSearchUtil;
import com.eldano.jhaven.admin.ui.wizard.DeleteBranchModel;
import com.eldano.jhaven.admin.ui.wizard.DeleteBranchWizard;
import com.eldano.jhaven.admin.ui.wizard.MoveBranchModel;
import com.eldano.jhaven.admin.ui.wizard.MoveBranchWizard;
import com.eldano.jhaven.admin.util.AdminBllUtil;
import com.eldano.jhaven.admin.util.AdminUtil;
import com.eldano.jhaven.admin.util.BranchContentAndLabelProvider;
import com.eldano.jhaven.admin.util.ProviderContentAndLabelProvider;
import com.eldano.jhaven.app.PluginResourceManager;
import com.eldano.jhaven.dao.Activator;
import com.eldano.jhaven.dao.AuditTableDAO;
import com.eldano.jhaven.dao.BranchDAO;
import com.eldano.jhaven.dao.LockTableDAO;
import com.eldano.jhaven.dao.TopicLTDAO;
import com.eldano.jhaven.dao.UserDAO;
import com.eldano.jhaven.dao.dt.AuditTable;
import com.eldano.jhaven.dao.dt.Branch;
import com.eldano.jhaven.dao.dt.LockTable;
import com.eldano.jhaven.dao.dt.Provider;
import com.eldano.jhaven.dao.dt.Topic;
import com.eldano.jhaven.dao.dt.TopicLT;
import com.eldano.jhaven.dao.dt.User;
import com.eldano.jhaven.dao.util.AdminLockTableUtil;
import com.eldano.jhaven.dao.util.AssessmentSearchUtil;
import com.eldano.jhaven.dao.util.BranchMap;
import com.eldano.jhaven.dao.util.LockTableUtil;
import com.eldano.jhaven.dao.util.SearchArea;
import com.eldano.jhaven.dao.util.SearchListener;
import com.eldano.jhaven.dao.util.SearchUtil;
import com.eldano.jhaven.formvalidation.FormFields;
import com.eldano.jhaven.topic.ui.model.ComboValueDesc;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eldano.qutf.ui.forms.NonExpandableForm;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.EList;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.Accessible;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.accessibility.AccessibleListener;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.hibernate.Cache;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.ifmc.qms.admin.editors.AbstractAdminEditor;
import org.ifmc.qms.admin.editors.AdminListModel;
import org.ifmc.qms.datamodel.Answer;
import org.ifmc.qms.datamodel.Category;
import org.ifmc.qms.datamodel.Decision;
import org.ifmc.qms.datamodel.Display;
import org.ifmc.qms.datamodel.Model;
import org.ifmc.qms.datamodel.Question;
import org.ifmc.qms.edit.engine.data.ValidationError;
import org.ifmc.qms.exception.ExceptionHandler;
import org.ifmc.qms.expression.engine.exception.ExpressionEngineException;
import org.ifmc.qms.expression.engine.utils.NumberUtils;
import org.ifmc.qms.form.validation.FormData;
import org.ifmc.qms.form.validation.FormValidator;
import org.ifmc.qms.form.validation.FormValidatorFactory;
import org.ifmc.qms.hibernate.HibernateException;
import org.ifmc.qms.hibernate.SearchException;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;
import org.ifmc.qms.hibernate.dao.PagingModel;
import org.ifmc.qms.paging.forms.PagingForm;
import org.ifmc.qms.project.Project;
import org.ifmc.qms.search.ui.util.SearchEvent;
import org.ifmc.qms.search.util.Operator;
import org.ifmc.qms.search.util.SearchCriteria;
import org.ifmc.qms.security.dao.IUser;
import org.ifmc.qms.security.ui.timeout.LoginTimeOutManager;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.topic.ui.forms.editors.ListValueAdapter;
import org.ifmc.qms.topic.util.DataModelUtil;
import org.ifmc.qms.ui.forms.IForm;
import org.ifmc.qms.ui.forms.ScrolledFormContainer;
import org.ifmc.qms.ui.model.attribute.IListContentProvider;
import org.ifmc.qms.ui.model.attribute.adapter.DefaultAttributeListContentProvider;
import org.ifmc.qms.ui.model.attribute.adapter.DefaultComboBoxValueAdapter;
import org.ifmc.qms.ui.model.attribute.adapter.IModelPropertyEditorAdapter;
import org.ifmc.qms.ui.model.attribute.editor.ChoiceLight;
import org.ifmc.qms.ui.model.attribute.editor.ComboBoxEditor;
import org.ifmc.qms.ui.model.attribute.editor.ComboBoxFieldEditor;
import org.ifmc.qms.ui.model.attribute.editor.IPropertyEditor;
import org.ifmc.qms.ui.model.attribute.editor.PropertyEditor;
import org.ifmc.qms.ui.model.attribute.editor.QMSFieldEditor;
import org.ifmc.qms.ui.model.attribute.editor.SSNFieldEditor;
import org.ifmc.qms.ui.model.attribute.editor.SimplePropertyEditorFactory;
import org.ifmc.qms.ui.model.attribute.editor.StringEditor;
import org.ifmc.qms.ui.widget.IWidgetSettings;
import org.ifmc.qms.util.LogUtils;
import org.ifmc.qms.util.PerspectiveUtils;
import org.ifmc.qms.util.ProjectUtils;
import org.ifmc.qms.util.PropertiesUtil;

/**
 * Editor for branch records. The table rows are Branch objects held in results, and the form reads
 * and writes the current branch, thisBranch, through the validation map of the base editor.
 */
public class BranchEditor extends AbstractAdminEditor {

	/**
	 * Identifier of this editor. The NON-NLS marker keeps the string out of translation.
	 */
	public static final String BRANCH_EDITOR_ID = 
        "com.eldano.jhaven.admin.ui.editors.brancheditor"; //$NON-NLS-1$
    
    /**
     * Questions of the category whose form is being built. RightForm.createClientArea sets this
     * just before createRightFormEditors walks it, so it only holds valid data during that call.
     */
    private EList<Question> qForCat2;
    /**
     * Heading of the right form being built. A heading that starts with "Actions" gets the button
     * area instead of field editors.
     */
    private String detailType;
    /**
     * Built in createTopForm. The search listener, the paging form and refreshListProviders all
     * use it, so createTopForm must run before any search.
     */
    private SearchArea searchArea;
    /**
     * Page size given to a new paging model, used only when oldSearch finds that the paging form
     * has none.
     */
    private static final int RECORDS_PER_PAGE = 100;
    /**
     * Cached lazily by getLoggedInUser from the session attribute "USER".
     */
    private User loggedInUser = null;
    /**
     * Created in createButtonArea. It stays null for users with the "Data Entry" role, which is
     * why refreshConsumerButtons and dispose test it for null.
     */
    private Button deleteBranchButton;
    private Button addBranchButton;
    protected AccessibleListener accessibleListener;
    /**
     * Branch shown in the form. It is null after createNew, and doSave reads null as the sign that
     * the form holds a new record.
     */
    private Branch thisBranch;
    /**
     * Branch as it was when selected. doSave compares its provider with the chosen agency to
     * decide whether a terminated agency may stay.
     */
    private Branch originalBranch;
    private AdminListModel branchModel;
    /**
     * Display names for the agency combo, rebuilt by getProviderList and read by ComboBoxAdapter.
     */
    private List<String> providerList;
    
    /**
     * Maps the agency combo text to the value that is passed to AdminManager.getProvidersWithId.
     * Both collectUserEnteredData and getSelectedProvider use it to turn the selected text into a
     * Provider.
     */
    private HashMap<String, String> providerMap = new HashMap<String, String>();
    /**
     * Branches shown in the table. After a new-style search this is only the current page, while
     * the full list is kept in the search form.
     */
    private Collection<Branch> results = new ArrayList<Branch>();
    
    
    /**
     * Editors keyed by question name, filled while the right forms are built. The last pass of
     * createRightFormEditors walks it to set maximum lengths and accessible descriptions.
     */
    private Map<String,IPropertyEditor> cntrls = new HashMap<String,IPropertyEditor>();
        
    /**
     * One listener instance shared by the editors made by the generic factory path. The list and
     * agency editors each get their own new instance.
     */
    private AbstractAdminEditor.PropertyEditorChangeListener pcecl = this.new PropertyEditorChangeListener();

    /**
     * Writes the audit row that deleteBranch stores before it removes a branch.
     */
    private AuditTableDAO auditTableDAO = new AuditTableDAO();
    /**
     * Set from DataModelUtil.isUserViewOnly each time a right form is built.
     */
    boolean viewOnly = false;
    /**
     * True only while createPartControl runs the first search. The "No data was found" dialog is
     * skipped during that time, so opening an empty list does not raise an error.
     */
    private boolean opening = false;
    
    private final String column_Branch = "Branch ID"; //$NON-NLS-1$
    
    /**
     * Search criterion on the branchId field, offering the EQ and NE operators and a combo filled
     * by a BranchContentAndLabelProvider. createTopForm hands it to BranchMap, and
     * refreshListProviders gives it a fresh content provider.
     */
    private SearchCriteria branchSC = new SearchCriteria(
        "branchId", column_Branch, new Operator[] {Operator.EQ, Operator.NE},
            new BranchContentAndLabelProvider(false), 
              new BranchContentAndLabelProvider(false), SearchCriteria.COMBO);
    
    /**
     * Registered with the provider manager in init and removed in dispose. An event carries the
     * provider's old id as a String in its old value and the updated Provider in its new value.
     * Rows whose provider id matches the old id get the new field values, the agency combo is
     * refilled, and the clean or dirty state of the editor is kept.
     */
    PropertyChangeListener branchProviderListener  = new PropertyChangeListener () {

        public void propertyChange(PropertyChangeEvent event) {
            // An event without an old id still refreshes the paging form, then carries on to
            // refill the combo.
            if (event.getOldValue() == null) {
				searchArea.getSearchForm().getPagingForm().refreshPagingForm(false);
			}
            // Events can come before the table exists, and everything below needs the table.
            if(getTableViewer() == null) {
				return;
			}
            
            
            Provider provider = (Provider) event.getNewValue();
            String id = (String) event.getOldValue();
            if(null != id) {
                List<Branch> changedBranch = new ArrayList<Branch>();
                // The fields are copied into each row's own Provider object instead of swapping
                // the object, so anything else holding that Provider sees the change too.
                for (int i = 0; i < getTableViewer().getTable().getItemCount(); i++) {
                    Branch branch = (Branch) getTableViewer().getElementAt(i);
                    if( null != branch.getProvider() 
                          && branch.getProvider().getId().equals(id)){
                        copyProvider(provider, branch.getProvider());
                        changedBranch.add(branch);
                    }
                }
                // A null property list makes the viewer refresh every column of the changed rows.
                getTableViewer().update(changedBranch.toArray(), null);
            }
            
            ComboBoxEditor pEditor = (ComboBoxEditor) getEditor("B_AGENCY"); //$NON-NLS-1$         
            // The current combo text is read before the list is reloaded, so it can be restored
            // afterwards.
            String selItem = (String) pEditor.getValue();
            try {
				getProviderList();
			} catch (SearchException e) {
				LogUtils.log("SearchException:" + e.getMessage(), 
            			 "KH", //$NON-NLS-1$
            			  e);
			}
            // The dirty flag is recorded before setItems and setValue run. A clean editor can then
            // be set back to clean after the refill.
            boolean checkIsDirtyReset = isDirty();
                     
            ComboBoxFieldEditor fieldEditor = (ComboBoxFieldEditor) pEditor.getFieldEditor(null);
            fieldEditor.getComboField().setItems(fieldEditor.getItems());
            // The selected entry is replaced by the new display name only when its facility id
            // equals the changed provider's old id. For example, if "X" was selected and provider
            // X changed, the combo shows X's new name. Otherwise the previous text is selected
            // again.
            if(id != null && id.equals(AdminUtil.getProviderFacId(selItem))) {
                pEditor.setValue(AdminUtil.getSingleDisplayProviderName(provider));
            }else{
                pEditor.setValue(selItem);
            }
            
            // For users who are not system administrators, the first combo item is selected. The
            // dirty flag is saved and put back around the select so that this choice does not
            // count as an edit.
            if(! AdminUtil.isUserSystemAdmin(getLoggedInUser()) ) {
        	    boolean oldIsDirty = isDirty();
        	    fieldEditor.getComboField().select(0);
        	    setDirty(oldIsDirty);
        	}
      
            
            // The flag is only reset when the editor was clean before. An editor that was already
            // dirty stays dirty.
            if(!checkIsDirtyReset) {
                setDirty(checkIsDirtyReset);
            }
            
        }       
    };
      
    /**
     * Attached to the search form in createTopForm, and also called directly by triggerSearch.
     * BranchSearchUtil decides whether the criteria go through oldSearch or through startNoWindow.
     */
    SearchListener sl = new SearchListener() {
        
        public void searchPerformed(SearchEvent event) {
            SearchCriteria[] criteria = event.getSearchCriteria();
            
            BranchSearchUtil sfu = new BranchSearchUtil(criteria, searchArea);
                        
            sfu.setDescriptions(BranchMap.getDescriptions());
            sfu.setMethodHashMap(BranchMap.getMethodHashMap());
            
            // oldSearch runs its own Hibernate query and fills the table itself, so this path
            // returns at once.
            if ( sfu.useOldSearch(criteria) ) {            	
            	oldSearch();
            	return;
           }
            
        // The table is emptied before the search runs, so rows from the previous search are not
        // shown while the new one loads.
        results = new ArrayList<Branch>();
        AdminListModel model = new AdminListModel(results);               
        setBranchModel(model);      
        getTableViewer().setInput(model);
        if (results.size() > 0) {
			getTableViewer().getTable().select(0);
		}
        
       try {
        		try { 
					// startNoWindow returns the full list of matches, which is stored in the
					// search form for paging. SearchUtil.subRange then cuts it to the window set
					// by the paging form's start position and records per page. For example, a
					// start of 100 with 100 records per page asks for rows 100 to 199.
					results = (Collection<Branch>) sfu.startNoWindow();
			            searchArea.getSearchForm().setResults(results);
			            PagingModel hpm = new PagingModel();
			            hpm.setStart(searchArea.getSearchForm().getPagingForm().
			            getPagingModel().getStartPosition());
			            hpm.setMaxLength(searchArea.getSearchForm().getPagingForm().
			            getPagingModel().getRecordsPerPage());
			            results = SearchUtil.subRange(hpm, results);
	        	} catch (InvocationTargetException e) {
	        		e.printStackTrace();
	        		return;
	        	} catch ( IndexOutOfBoundsException e) {  
			           } catch (InterruptedException e) {
		        	   e.printStackTrace();
		        	   return;
	        	}              
            
		} catch(OutOfMemoryError e) {
			MessageDialog.openError(PlatformUI.getWorkbench().
					getActiveWorkbenchWindow().getShell(), "Search Error", 
					"Out of memory.  Please refine your search.");
		} catch (Exception e) {
			ExceptionHandler.handleException(e, false);
		}

        // The table shows whatever results now holds, including the empty list after a failed
        // search. setFocus then runs createNew when the table is empty and clean.
        setTableViewerInput();
        setFocus();
           
       // A null result, or an empty one outside the first open, updates the result text and
       // reports that no data was found.
       if (results == null || (results.size() == 0 && ! opening)) {
           searchArea.getSearchForm().getPagingForm().setResultText();
			MessageDialog.openError(PlatformUI.getWorkbench().
		    getActiveWorkbenchWindow().getShell(), "Search Error",
		    "No data was found.  Please refine your search.");
		}
        }

        // Replaces the shown collection with the one passed in and rebuilds the table model. The
        // elements are cast to Branch without any check.
        public void refreshList(Collection<?> res) {
            results = (Collection<Branch>) res; 
            setTableViewerInput();
           
        }
        
    };

    /**
     * Loads every branch except those whose branchId is "N" or "P", ordered by branchId, in a
     * transaction on the current session. Non-system administrators only get branches of their own
     * agency. The whole list goes into results, and the paging form only gets the total count.
     */
    private void oldSearch() {
        Transaction tx = null;
        try {
            results = new ArrayList<Branch>();
            Session session = null;
            session = Activator.getDefault().getSessionFactory().
            	getCurrentSession(); 
            tx = session.beginTransaction();
            // In client mode the Branch region of the second-level cache is evicted, so the query
            // reads rows from the database instead of cached entities.
            if(client) {
				Cache hibernateCache = session.
					getSessionFactory().getCache(); 
                hibernateCache.evictEntityRegion(Branch.class); 
                
			}
            Criteria criteria = session.createCriteria(Branch.class);
            criteria.add(Restrictions.ne("branchId", "N")); //$NON-NLS-1$ //$NON-NLS-2$
            criteria.add(Restrictions.ne("branchId", "P")); //$NON-NLS-1$ //$NON-NLS-2$
            criteria.addOrder(Order.asc("branchId")); //$NON-NLS-1$
            //restrict non-system admins to the branches of their own agency
            if ( ! AdminUtil.isUserSystemAdmin(AdminUtil.getLoggedInUser())){
                criteria.createAlias("provider", "prov"); //$NON-NLS-1$ //$NON-NLS-2$
                criteria.add(Restrictions.eq("prov.id",  //$NON-NLS-1$
                             AdminUtil.getLoggedInUser().getProvider().getId()));
            } 
            results = criteria.list();    
            searchArea.getSearchForm().setResults(results);        
            PagingForm pf = searchArea.getSearchForm().getPagingForm();
            org.ifmc.qms.paging.model.PagingModel pagingModel = 
                    pf.getPagingModel();
            // When the paging form has no model yet, one is created with 100 records per page, so
            // that setTotalRecords and setResultText have a model to work on.
            if (pf.getPagingModel() == null) {
                pagingModel = new org.ifmc.qms.paging.
                    model.PagingModel();
                pagingModel.setRecordsPerPage(RECORDS_PER_PAGE);
                pf.setPagingModel(pagingModel);
            }       
            pagingModel.setTotalRecords(results.size());        
            PagingModel hpm = new PagingModel();
            hpm.setStart(pagingModel.getStartPosition());
            hpm.setMaxLength(pagingModel.getRecordsPerPage());
            // The commit comes after the paging model is set. If anything fails, the catch below
            // rolls back the still active transaction.
            tx.commit();
            pf.setResultText();
        } catch(Exception e) {
            // On failure results keeps whatever was assigned before the exception, either the
            // empty list or the full query result. The no-data check below then still runs.
            if (tx != null && tx.isActive()) {
                tx.rollback();
            }
            e.printStackTrace();
        }
        
        setTableViewerInput();
        setFocus();
       if (results == null || (results.size() == 0 && ! opening)) {
           searchArea.getSearchForm().getPagingForm().setResultText();
			MessageDialog.openError(PlatformUI.
			getWorkbench().
			getActiveWorkbenchWindow().getShell(), "Search Error", //$NON-NLS-1$
			"No data was found.  Please refine your search."); //$NON-NLS-1$
		}
        
        
    }
    
    /**
     * Copies seven facility fields from src into des: both address lines, state code, facility id,
     * name, national provider id and termination date. The id of des and every other field stay as
     * they were.
     */
    private void copyProvider(Provider src, Provider des) {
        des.setFacilityAddress1(src.getFacilityAddress1());
        des.setFacilityAddress2(src.getFacilityAddress2());
        des.setFacilityStateCode(src.getFacilityStateCode());
        des.setFacilityId(src.getFacilityId());
        des.setFacilityName(src.getFacilityName());
        des.setFacilityNationalProviderId(src.getFacilityNationalProviderId());
        des.setTerminationDate(src.getTerminationDate()); 
    }
    
    /**
     * Content and label provider for the agency search criterion. refreshListProviders replaces it
     * with a new instance.
     */
    private ProviderContentAndLabelProvider pclp_provider = 
        new ProviderContentAndLabelProvider();
    
    public BranchEditor() {
		super();
	}

	public IForm createTopForm() {
	    // branchSC is handed to BranchMap first, then the search area is loaded with the provider
	    // list provider. Attaching sl routes each search on this form to this editor.
	    BranchMap.setBranchSC(branchSC);
	    searchArea = BranchMap.loadSearchArea(pclp_provider);
		searchArea.getSearchForm().addSearchListener(sl);
		return searchArea;
	}
	
    public Control createRightFormEditors(Composite parent, 
    		IWidgetSettings iwidgetsettings) {
 		// Two-column grid, so each field editor's label and input sit side by side. Any failure
 		// inside is passed to ExceptionHandler, and the composite is still returned.
 		Composite comp = new Composite(parent, 
 				iwidgetsettings.getStyle("Composite.Style")); //$NON-NLS-1$
		iwidgetsettings.setupControl(comp);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		comp.setLayout(gridLayout);
		SimplePropertyEditorFactory factory = new SimplePropertyEditorFactory();
		setViewOnly(DataModelUtil.isUserViewOnly());
	if (!detailType.startsWith("Actions"))	 { //$NON-NLS-1$
	    try {
	    	EList<Question> q = qForCat2;
	    	Iterator<Question> ques = q.iterator();  
 	    	while (ques.hasNext()){
 	    		Question question = ques.next();
 	    		   		 
 	    		String questionName = question.getName();
 	    		
 	    		// A required question's label gets a trailing "*", while the accessible name gets
 	    		// " required field" instead.
 	    		String questionDesc = 
 	    			question.getDescription() + 
 	    			(Decision.TRUE.equals( question.getRequired()) ? "*" : ""); //$NON-NLS-1$ //$NON-NLS-2$
 	    			 
 	    		final String accessibleName = 
 			           StringUtils.trimToEmpty(
 			        	question.getDescription() + 
 			        	(Decision.TRUE.equals( question.getRequired()) ? 
 				    		" required field" : "")); //$NON-NLS-1$  //$NON-NLS-2$
 			    		 
 	    		// Questions with no display type get no editor. They are left out of cntrls and
 	    		// are not validated here.
 	    		Display display = question.getDisplayType();
 	    	    if (display == null) {
 	    	    	continue;
 	    	    }   	    	
 	    	    
 	    	    // Each answer becomes a name and description pair. Only the generic combo adapter
 	    	    // further down reads this list, as its fixed list of choices.
 	    	    EList<Answer> a = question.getAnswer();
 	    	   	Iterator<Answer> ans = a.iterator();
 	    	   	final List<ComboValueDesc> listOfComboVals = new ArrayList<ComboValueDesc>();
 	    	    	while(ans.hasNext()){
 	    	    		Answer answer = ans.next();
 	    	    		String an = answer.getName();
 	    	    		String aDesc = answer.getDescription();
	    	    	    final ComboValueDesc cv = new ComboValueDesc(an, aDesc);
 	    	    		listOfComboVals.add(cv);
 	    	    	}
 	    	    	// Display values 1 and 15 get a ListValueAdapter whose store does nothing, so
 	    	    	// the editor never writes back into the question object. Both paths make the
 	    	    	// second control fill the row with a width hint of 72.
 	    	    	if ( display.getValue() == 1) {   	    	    	   		
 	    	    	 IModelPropertyEditorAdapter input = new ListValueAdapter() {
	    	    	     public void store() { }
	    	    	 };
	    	    	 input.setModelObject(question);
	    	    	  PropertyEditor pe =  factory.createEditor(iwidgetsettings,
	  						display.getValue(),questionDesc,input,false,question);
 	    	    	   	
	    	    	pe.setRequired(Decision.TRUE.equals(question.getRequired()));
	    	    	pe.setLabelText(questionDesc);
	    	    	 
	    	    		    Control[] peCtl = 
	    	    				pe.getFieldEditor(comp).getControls(comp);   	    			
	    	    	        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
	    	    	        gridData.widthHint = 72;
	    	    	        // Index 1 is taken as the input control, so the field editor must
	    	    	        // return at least two controls.
	    	    	        peCtl[1].setLayoutData(gridData);
	    	    		 
 	    	        pe.getInput().addValueChangeListener(this.new PropertyEditorChangeListener());  	    	                       
 	    	        // The validator is registered under the question name. The editor goes into
 	    	        // cntrls for the maximum length and accessibility pass at the end.
 	    	        registerValidator(questionName, pe, validationListener);
 	                cntrls.put(questionName, pe);
 	    	    		continue;

				} else if ( display.getValue() == 15 ) {   	    	    	   		
	    	    	 IModelPropertyEditorAdapter input = new ListValueAdapter() {
	    	    	     public void store() { }
	    	    	 };
	    	    	 input.setModelObject(question);
	    	    	  PropertyEditor pe =  factory.createEditor(iwidgetsettings,
	  						display.getValue(),questionDesc,input,false,question);
	    	    	pe.setRequired(Decision.TRUE.equals(question.getRequired()));
	    	    	pe.setLabelText(questionDesc);
	    	    	 
	    	    	// Unlike display value 1, a failure while laying out this editor is only
	    	    	// logged. The editor is still registered and stored.
	    	    	try {
	    	    		    Control[] peCtl = 
								pe.getFieldEditor(comp).getControls(comp);   	    			
							GridData gridData = 
								new GridData(GridData.FILL_HORIZONTAL);
	    	    	        gridData.widthHint = 72;
	    	    	        peCtl[1].setLayoutData(gridData);
	    	    	} catch (Exception e) {
	    	    		LogUtils.log(e.getMessage(), "KH", e);
	    	    	}
	    	    		 
 	                pe.getInput().addValueChangeListener(this.new PropertyEditorChangeListener());  	    	                      
 	                registerValidator(questionName, pe, validationListener);
 	                cntrls.put(questionName, pe);
 	    	    		continue;
 	    	    		
 	    	    }
 	    	    // getValue returns the value of a ComboValueDesc. Otherwise it looks for an answer
 	    	    // whose description equals the value's text and returns that answer's name. For
 	    	    // example, with an answer named "A1" described as "First", the value "First"
 	    	    // becomes "A1". A value that matches nothing is returned as it is.
 	    	    IModelPropertyEditorAdapter input = new  DefaultComboBoxValueAdapter() {    
 	    	    	public Object getValue() {
 	    	    		Object o =  super.getValue();
 	    	    		if (o instanceof ComboValueDesc) {
 	    	    			ComboValueDesc comboDesc = 
 	    	    				((ComboValueDesc) o);
 	    	    			if (comboDesc != null) {
								return comboDesc.getValue();
							}
 	    	    		}
 	    	    			Question q = getQuestion();
 	    	    			if (q != null) {
									EList<Answer> a = q.getAnswer();
									Iterator<Answer> ans = a.iterator();
									while(ans.hasNext()){
										Answer answer = ans.next();
											String an = answer.getName();
											String aDesc = answer.getDescription();
										    if(aDesc.equals(o.toString())) {
												return an;
											}
									}
 	    	    			}
 	    	    		return o;
 	    	    	}
 	    	    	// Labels for ComboValueDesc items come from their toString, and any other
 	    	    	// element falls back to the default label text.
 	    	    	protected ILabelProvider createLabelProvider() {
 	    	    		return new LabelProvider() {

 	    	    			public String getText(Object element) {
 	    	    				if (element instanceof ComboValueDesc) {
	    	    					ComboValueDesc cvd = (ComboValueDesc) element;
									return cvd.toString();
 	    	    				} 	 
 	    	    				return super.getText(element);
 	    	    			}
 	    	    		};
 	    	    	}
 	    	    	// The input element is ignored. The combo always offers the answers captured
 	    	    	// for this question.
 	    	    	protected IListContentProvider createListContentProvider(
                            Object object) {
                        return new DefaultAttributeListContentProvider () {
                            public Object[] getElements(Object inputElement) {
                            	return listOfComboVals.toArray();
                            }
                        };
                    }	    	    		           
                };	    	    
  
 	    	    input.setModelObject(question); 	    	
                                     
 	    	  // The agency question gets its own ComboBoxEditor, backed by
 	    	  // ComboBoxAdapter("Provider"), so its items come from getProviderList instead of the
 	    	  // question's answers. It is enabled only when the question's enable flag is TRUE,
 	    	  // and it is 145 wide, wider than the other fields.
 	    	  if ("B_AGENCY".equals(questionName)) { //$NON-NLS-1$
                	  ComboBoxEditor providerComboEditor = 
                		   new ComboBoxEditor(iwidgetsettings);
                	  providerComboEditor.setQuestion(question);
                	  providerComboEditor.setLabelText(questionDesc);    
                	  providerComboEditor.setRequired(Decision.TRUE.equals(
                			question.getRequired()));                	  
                	  providerComboEditor.setInput(new ComboBoxAdapter("Provider")); //$NON-NLS-1$                 	
                	                	
                      ComboBoxFieldEditor providerComboFieldEditor = 
                    	  (ComboBoxFieldEditor) providerComboEditor.getFieldEditor(comp);
        	          providerComboFieldEditor.setEnabled(
        	        		  Decision.TRUE.equals(question.getEnable()));
        	          providerComboFieldEditor.setDropDown(true);
        	                       
                     
        	          Control [] providerComboEditorCtl = 
        	        	  providerComboFieldEditor.getControls(comp);
        	          GridData providerGridData = new GridData(GridData.FILL_HORIZONTAL);
        	          providerGridData.widthHint = 145;
                      final String accessibleDescription = 
                    	  StringUtils.trimToEmpty(question.getDescription() + 
                    			  (Decision.TRUE.equals( question.getRequired()) ? 
                    			   " required field" : "")); //$NON-NLS-2$ //$NON-NLS-1$  
        	          providerComboEditorCtl[1].setLayoutData(providerGridData);
        	          // Two accessible listeners are added. The field editor's reports the
        	          // description with " required field", and the control's reports
        	          // accessibleName and also prints it to standard output.
        	          AccessibleListener providerAccessibleListener = new AccessibleAdapter() {
        	    		      public void getName(AccessibleEvent event) {
        	    		          event.result = accessibleDescription;
        	    		      }
        	    		  };
        	    		  providerComboFieldEditor.setAccessibleListener(providerAccessibleListener);
        	    		  providerComboFieldEditor.getAccessible().addAccessibleListener(providerAccessibleListener);
        	    		  Accessible accessible = providerComboEditorCtl[1].getAccessible();
                          accessible.addAccessibleListener(new AccessibleAdapter() {
                            public void getName(AccessibleEvent e) {
                                    super.getName(e);
                                    e.result = accessibleName;
                                    System.out.println("Accessible: "+accessibleName); //$NON-NLS-1$
                            }
                          });
                          
                  	  // The value listener, validator and cntrls entry match the other editors,
                  	  // and continue skips the generic factory path below.
                  	  providerComboEditor.getInput().addValueChangeListener(this.new PropertyEditorChangeListener());  
    	    	                    
        	          registerValidator(questionName, providerComboEditor, validationListener);
                	  cntrls.put(questionName, providerComboEditor);
                	  continue;
                  }  	  
 	          // Every remaining question is built by the factory with the generic combo adapter.
 	          // Trimming is switched off for string editors.
 	          PropertyEditor pe = factory.createEditor(iwidgetsettings,
					display.getValue(),questionDesc,input,false, question);
	            pe.setRequired(Decision.TRUE.equals(question.getRequired()));
		    	if (pe instanceof StringEditor) {
					StringEditor se = (StringEditor) pe;
					se.setEnableTrim(false);
				}
		   	    	    	
 	          try {

 					QMSFieldEditor fieldEditor = pe.getFieldEditor(parent);
 					// A maximum length is applied only when the question gives a numeric integer
 					// string. For example, "10" sets a limit of 10, while an empty value or "abc"
 					// leaves the editor's default.
 					if (question.getMaxLength() != null && !(question.getMaxLength().equals("")) //$NON-NLS-1$
 							&& NumberUtils.isNumericInteger(question.getMaxLength())) {
						fieldEditor.setMaxLength(new Integer(question.getMaxLength()).intValue());
					}
 					
 					
 					if ( fieldEditor instanceof ComboBoxFieldEditor) {
 						ComboBoxFieldEditor combo = (ComboBoxFieldEditor) fieldEditor;
 						combo.setDropDown(true);
 					}
 					
 					
 					Control[] peCtl = fieldEditor.getControls(comp);
 					
	 		    	GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
	 		    	// SSN fields get a width hint of 75, every other field 72.
	 		    	if (fieldEditor instanceof SSNFieldEditor){ 	
	    	        	gridData.widthHint = 75;
	    	    	}	else {
	    	    		gridData.widthHint = 72;
	    	    	}	    	    	
	 		    	peCtl[1].setLayoutData(gridData);  
	 		    	Accessible accessible = peCtl[1].getAccessible();
	                
	                accessible.addAccessibleListener(new AccessibleAdapter() {
	                        public void getName(AccessibleEvent e) {
	                                e.result = accessibleName;
	                        }
	                });	    	    	      
 		    	} catch (NullPointerException e1) {
 		    		
 		    	} 
 		       
 		    	pe.getInput().addValueChangeListener(pcecl);
 		    	registerValidator(questionName, pe, validationListener);
 		    	cntrls.put(questionName, pe);
				
 	    	} //end while loop for questions
	
 	      //finally set maxlength on controls where necessary
 	    	      Set<String> keys = cntrls.keySet();
 	    	      Iterator<String> iterator = keys.iterator();
	          while (iterator.hasNext()){
	    	      String questionName = iterator.next();
	    	          	      
	          PropertyEditor editor = (PropertyEditor) cntrls.get(questionName);

	          QMSFieldEditor qmsFieldEditor = editor.getFieldEditor(null);          
	          Question question = editor.getQuestion();
			  if (question.getMaxLength() != null && !(question.getMaxLength().equals("")) //$NON-NLS-1$
					&& NumberUtils.isNumericInteger(question.getMaxLength())) {
				    	qmsFieldEditor.setMaxLength(new Integer (question.getMaxLength()).intValue());
			  } 
			    	
				 setAccessibleDesc(qmsFieldEditor);
			}

	        return comp;
	    	
	    } catch (Exception e1) {
	    	ExceptionHandler.handleException(e1, true);
	    	LogUtils.log(e1.toString(),"KH");
	    }
	    
		} else if(AdminUtil.isAdmin()){
		  	createButtonArea(comp, iwidgetsettings);
		}
	    
	    return comp;
	}
   
    /**
     * One column of buttons. Add is always created, while delete is created only for users without
     * the "Data Entry" role. Delete starts disabled until refreshConsumerButtons sees exactly one
     * selected row.
     */
    public void createButtonArea(Composite parent, IWidgetSettings settings) {
        Composite buttonComp = new Composite(parent, 
              	settings.getStyle("Composite.Style")); //$NON-NLS-1$
        settings.setupControl(buttonComp);
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 1;
        gridLayout.marginLeft = 0;
        gridLayout.marginRight = 0;
 		buttonComp.setLayout(gridLayout);
 		
 	 	// The composite is placed at the start and shifted two pixels left. The GridData below,
 	 	// with a width hint of 100, is given to both buttons.
 	 	GridData gd = new GridData(SWT.BEGINNING);
 	 	gd.horizontalIndent = -2;
 	 	buttonComp.setLayoutData(gd);
 	 	 	
 	 	GridData gridData = new GridData(SWT.BEGINNING);
 	 	gridData.horizontalIndent = -2;
 	 	gridData.widthHint = 100;
 	 	
 	 	addBranchButton = new Button(buttonComp, 
 	 		settings.getStyle("Button.Style")); //$NON-NLS-1$
 	 	settings.setupControl(addBranchButton);
 	 	addBranchButton.setText(
 	 			Messages.getString("BranchEditor.AddBranch.label")); //$NON-NLS-1$
 	 	addBranchButton.setLayoutData(gridData);
 	 	addBranchButton.addSelectionListener(new SelectionAdapter () {
	        public void widgetSelected(SelectionEvent e) {
                  createNew();   	            
	        } //end widgetSelected
 	    }); //end selection listener

 	 	
 	    // The user comes from the "USER" attribute of the session tied to the current perspective,
 	    // not from the cached loggedInUser.
 	    ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());                        
 	    User currentUser = ((User)session.getAttribute("USER"));

 	    if(AdminUtil.userHasRole(currentUser , "Data Entry")) {
 			return;
 		} 	    
 	       	    
 	    deleteBranchButton = new Button(buttonComp, 
 	    		settings.getStyle("Button.Style")); //$NON-NLS-1$
 	    settings.setupControl(deleteBranchButton);
 	    deleteBranchButton.setText(
 	    		  Messages.getString("BranchEditor.DeleteBranch.label")); //$NON-NLS-1$
 	    deleteBranchButton.setLayoutData(gridData);
 	   deleteBranchButton.setEnabled(false);
 	    
 	    deleteBranchButton.addSelectionListener(new SelectionAdapter () {
 	        public void widgetSelected(SelectionEvent e) {
 	          delete();
 	        } //end widgetSelected
 	      }); //end selection listener
  
    }

   
   
    
  /**
   * This method gets all users, to be matched against a branch
   * 
   * @param branch
   * @return List<User>
   * @throws SearchException 
   */
  public List<User> getUserCollection(Branch branch) throws SearchException {
	   // Returns every user from UserDAO.find(). branchHasUsers does the matching against the
	   // branch.
	   return new UserDAO().find();
  }
  
  /**
   * This method checks to see if a branch has User's associated with it
   * @param branch
   * @return List<User>
   */
  
  private List<User> branchHasUsers(Branch branch) {
      // A null branch gives null, not an empty list.
      if(branch == null) {
		return null;
	}
	  List<User> userCollection = null;	  
	  List<User> retUserCollection = new ArrayList<User>();
	 
	  try {
		  	userCollection = getUserCollection(branch);	
		  	if(userCollection != null && userCollection.size() > 0) {
		  		Iterator<User> iter = userCollection.iterator();
		  		User user = null;		  		
		  	    while(iter.hasNext()) {
		  	    	user = iter.next();
		  	    	if (user.getBranch() != null) {
		  	    		Branch userBranch = user.getBranch();
		  	    		// Branch ids are compared without regard to case, and users without a
		  	    		// branch are skipped. A SearchException prints the error and returns
		  	    		// whatever was gathered so far, which is an empty list if the lookup
		  	    		// itself failed.
		  	    		if (branch.getId().equalsIgnoreCase(userBranch.getId())){	 	    	
		  	    			retUserCollection.add(user);
		  	    		}
		  	    	   
		  	    	}
		  	    }	
		  	}
		  	
	  } catch (SearchException e) {
		System.out.println("Error in branchHasUsers(): " + e.toString()); //$NON-NLS-1$
	}
	return retUserCollection;
	}
  /**
   * This method checks to see if a branch has assessments associated with it
   * @param branch
   * @return List<TopicLT>
   */
    private List<TopicLT> branchHasAsmt(Branch branch, boolean exported) {
	  // Wraps getAsmtCollection. On a SearchException it prints the error and returns null.
	  List<TopicLT> asmtCollection = null;	  
	  
	  try {
		  			  
		  	asmtCollection = getAsmtCollection(branch, exported);
		  	
	  } catch (SearchException e) {
		System.out.println("Error in branchHasUsers(): " + e.toString()); //$NON-NLS-1$
	}
	  
	return asmtCollection;
	}
    
    public int getAsmtCount(Branch branch, boolean exp) {
    	// A null branch, or a failed count, gives 0. With exp true only rows with status
    	// EXPORT_READY or EXPORTED are counted. For example, a branch with three assessments, one
    	// of them EXPORTED, gives 1 with exp and 3 without. doSave uses the exported count to
    	// protect branch id and state changes, and delete uses the full count.
    	if (branch == null) {
    		return 0;
    	}

    	TopicLTDAO topicLTDao = new TopicLTDAO();
    	CriteriaQuery query = new CriteriaQuery();
    	query.add(new Criterion[] { Restrictions.eq("branch", branch)} ); //$NON-NLS-1$
    	if (exp) {
    		Disjunction or = Restrictions.disjunction();
    	    or.add(Restrictions.eq("status", "EXPORT_READY")); //$NON-NLS-1$ //$NON-NLS-2$
    	    or.add(Restrictions.eq("status", "EXPORTED")); //$NON-NLS-1$ //$NON-NLS-2$
    		query.add(new Criterion[] { or } );
    	}
    	
    	try{
    		return topicLTDao.count(query);
    	}catch (SearchException e) {
			e.printStackTrace();
		}
		return 0;
		
    }
    
    /**
     * This method returns the assessments that belong to a branch
     * 
     * @param branch
     * @param exp
     * @return List<TopicLT>
     */
    public List<TopicLT> getAsmtCollection(Branch branch, boolean exp) 
    throws SearchException {     
       // Runs the same branch and status filter as getAsmtCount, but as a Criteria on the current
       // session inside its own transaction. The AssessmentSearchUtil is built with null arguments
       // and only runs the criteria. On a SearchException the transaction is rolled back and the
       // exception is thrown on.
       Session session = null;
       try {
           session = Activator.getDefault().getSessionFactory().
				getCurrentSession();
       } catch (org.hibernate.HibernateException e) {
           e.printStackTrace();
       } catch (HibernateException e) {
           e.printStackTrace();
       }
       Transaction t = session.beginTransaction();
       List<TopicLT> results = null;
       
       AssessmentSearchUtil asu = new AssessmentSearchUtil(null, null);
           
       Criteria c = session.createCriteria(TopicLT.class, "top");	     //$NON-NLS-1$
       c.add(Restrictions.eq("branch", branch)); //$NON-NLS-1$
       
       if (exp) {
			Disjunction or = Restrictions.disjunction();
		    or.add(Restrictions.eq("status", "EXPORT_READY")); //$NON-NLS-1$ //$NON-NLS-2$
		    or.add(Restrictions.eq("status", "EXPORTED")); //$NON-NLS-1$ //$NON-NLS-2$
			c.add(or);
		}
		
          
       try {
           results = asu.getTopicLTSearchResultsWithCriteria(c);
       } catch (SearchException e) {
           t.rollback();
           throw e;
       }
       
  
       t.commit();
       
      return results;
    }

    
  /**
   * This method deletes the selected branch
   */
    
	private void deleteBranch() {
		// In 508 mode an empty selection shows a message and stops. delete508Dialog returns 2 for
		// cancel and -1 for exit, and both stop here. The value 0 makes the window close after a
		// successful delete.
		ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
		boolean enable508 = StringUtils .equalsIgnoreCase((String) session.getAttribute("enable508features"), Boolean.TRUE.toString()); //$NON-NLS-1$
		IStructuredSelection selection = (IStructuredSelection) getTableViewer().getSelection();
		int rc = 0;
		
		if (enable508) {
			if ((selection == null) || (selection.isEmpty())) {	
				delete508MessageNoSelection();
				return;		    
			}
			rc = delete508Dialog();
			
			// Cancel
			if (rc == 2) 	{
				return;		    
			    // Exit
			} else if (rc == -1) {
				return;			    
			} 
		}
		try {
			if (selection != null && ! selection.isEmpty()) {	
				Branch branch = (Branch) selection.getFirstElement();
				DeleteBranchModel delBrMod = new DeleteBranchModel();
				
				Shell activeShell = getSite().getWorkbenchWindow().getShell();

				// A branch with users gets a DeleteBranchWizard listing those users, and the users
				// check comes first, so a branch with both users and assessments shows only the
				// users. A branch with assessments gets the wizard with its TopicLT rows. In both
				// cases this method returns without deleting.
				List<User> hasUsers = branchHasUsers(branch);
				List<TopicLT> hasAssessments = branchHasAsmt(branch, false);			
			    
				if (hasUsers.size() != 0) {
					User user = new User();
					delBrMod.setUsers(hasUsers);
					delBrMod.setBranch(branch);
					
					DeleteBranchWizard deleteBW = new DeleteBranchWizard(user, null);
			        deleteBW.setModel(delBrMod);
			        WizardDialog d = new WizardDialog(getSite().getShell(), deleteBW);
				    d.open();
				    return;			
			    } else if (hasAssessments.size() != 0) {
			    	Topic topic = new Topic();
			    	delBrMod.setTopicLT(hasAssessments);
					delBrMod.setBranch(branch);
					DeleteBranchWizard deleteBW = new DeleteBranchWizard(topic, null);
			        deleteBW.setModel(delBrMod);
			        WizardDialog d = new WizardDialog(getSite().getShell(), deleteBW);
				    d.open();
				    return;
			    }		
	            
			    // Without 508 mode a Yes or No dialog asks for confirmation. In 508 mode,
			    // delete508Dialog has already asked, so the model is marked confirmed directly.
			    if (!enable508) {
                    // There are no users and assessments 					
	            MessageDialog md = new MessageDialog(activeShell, 
	            	"Delete Branch?",					 //$NON-NLS-1$
	            	null, "Are you sure you wish to delete this Branch?",					 //$NON-NLS-1$
					MessageDialog.QUESTION, new String[] {
	               	      IDialogConstants.YES_LABEL,
	            	      IDialogConstants.NO_LABEL }, 0);
			    	int response = md.open();			
			
					// Index 0 is Yes. No, with index 1, and closing the dialog, which returns -1,
					// both end the method.
					if (response == 0) {
						delBrMod.setConfirmed(true);
					} else if (response == 1 || response == -1) {
						return;
					}
			    } else {
			    	delBrMod.setConfirmed(true);
			    }
						
				// Nothing is deleted when the login session has timed out.
				if ( delBrMod.isConfirmed() && !LoginTimeOutManager.isSessionTimedOut()) {
					IRunnableWithProgress runnableWithProgress = new IRunnableWithProgress() {
						public void run(IProgressMonitor monitor) throws InvocationTargetException,	InterruptedException {
							try {
								monitor.beginTask(Messages.getString("BranchEditor.DeleteBranchProgressMessage"), 1); //$NON-NLS-1$
								User currentUser = AdminUtil.getLoggedInUser();
								// An audit row is saved before the branch is removed. It holds
								// table "branch", the branch id as key, event "D", the current
								// user and the current time. If the branch delete then fails, the
								// audit row has already been written.
								AuditTable audit = new AuditTable();
					     		audit.setAtUpdatedUser(currentUser.getId());
					     		audit.setAtTable("branch"); //$NON-NLS-1$
					     		audit.setAtTableKey(branch.getId());
					       	    Calendar cal = Calendar.getInstance();
					     		audit.setAtUpdatedDate(cal.getTime());	
					     		audit.setAtEvent("D"); //$NON-NLS-1$
					     		
					     		auditTableDAO.save(audit);
					     		
								// In client mode any lock row stored under this branch id is
								// removed, and the list model is told that the form's branch
								// changed, before the branch itself is deleted.
								if(client) {
									LockTableDAO ltDao = new LockTableDAO();
									LockTable lt = ltDao.find(branch.getId());
									if (lt != null) {
										ltDao.delete(new LockTable[] {lt});
										getBranchModel().objectChanged(getBranch());					
                                    }
								}
		
								BranchDAO brDAO = new BranchDAO();
								brDAO.delete(new Branch[] {branch});

								monitor.worked(1);
							} catch (Exception e) {
								throw new InvocationTargetException(e);
							} finally {
								monitor.done();
							}
						}
					};
	
					ProgressMonitorDialog dialog = new ProgressMonitorDialog(
							activeShell);
					try {
						// The delete runs in a forked thread and cannot be cancelled. Its errors
						// come back here, and the row is removed only when the delete went through.
						dialog.run(true, false, runnableWithProgress);
						getBranchModel().removeObject(branch);
						setTableViewerInput();
					} catch (InvocationTargetException e) {
						// The cause inside the InvocationTargetException is what gets shown, since
						// the runnable wraps every failure.
						ExceptionHandler.handleException(e.getCause(), true);
						return;
					} catch (InterruptedException e) {
						ExceptionHandler.handleException(e, false);
					}
				} else {
					return;
				}
			}
		}catch (Exception e) {
			ExceptionHandler.handleException(e,true);
			LogUtils.log("Not able to delete data.", getClass().getPackage().getName(), e);
			return;
		}
		// In 508 mode, an rc of 0 closes the window and any other rc shows the 508 confirmation
		// message. This also runs when nothing was selected outside 508 mode.
		if (enable508) {
			if (rc == 0) {
				closeWindow();
				return;
			}
			delete508Message();
		}
		
  }  
  
    @Override
    /**
     * This method creates the part control and runs the initial search
     */
    public void createPartControl(Composite parent) {
        super.createPartControl(parent);
        getFormPage().setTitle("Branch Information"); //$NON-NLS-1$
        // The opening flag is set only around the first search, which keeps searchPerformed and
        // oldSearch from reporting an empty list as an error when the screen first opens.
        opening = true;
        triggerSearch();
        opening = false;
    }

    /**
     * This method perform a search from a trigger event
     */
    private void triggerSearch() {
		// The "selectedBranch" property is read and then cleared, so a branch requested from
		// elsewhere is searched for only once. A non-empty value searches on id with EQ. An empty
		// one sends an empty criteria array, and setResultText runs afterwards in both cases.
		String selectedBranchID = PropertiesUtil.getProperty("selectedBranch", ""); //$NON-NLS-1$ //$NON-NLS-2$
		PropertiesUtil.setProperty("selectedBranch", ""); //$NON-NLS-1$ //$NON-NLS-2$
		if (selectedBranchID.length() > 0) {
			SearchCriteria brIdCriteria = new SearchCriteria();
			brIdCriteria.setFieldName("id"); //$NON-NLS-1$
			brIdCriteria.setValue(selectedBranchID);
			brIdCriteria.setOp(Operator.EQ);
			SearchCriteria criteria[] = new SearchCriteria[] {brIdCriteria};
			SearchEvent se = new SearchEvent(criteria, false);
			sl.searchPerformed(se);
			searchArea.getSearchForm().getPagingForm().setResultText();
		} else {
			SearchCriteria criteria[] = new SearchCriteria[0];
			SearchEvent se = new SearchEvent(criteria, false);
			sl.searchPerformed(se);
			searchArea.getSearchForm().getPagingForm().setResultText();
		}
	}
          
     /**
     * This method refreshes the consumer buttons
     */
    public void refreshConsumerButtons() {            
        // The delete button is enabled only when exactly one row is selected. It is left alone
        // when it was never created or has been disposed.
        if (getTableViewer() != null) {   
            StructuredSelection ss = (StructuredSelection) getTableViewer( ).
               getSelection();
            if (deleteBranchButton != null && 
            		! deleteBranchButton.isDisposed()) { 
                 
               	deleteBranchButton.setEnabled((ss.size() == 1)); 
            }
  
       }
    }
    
    /**
     * This method sets the model as table Viewer input
     */
    public void setTableViewerInput() {
    	try {
	        // A new AdminListModel is built around results on every call. When there are rows, the
	        // first one is selected and the selection is set again with reveal, so the row is
	        // scrolled into view and selection listeners see it.
	        AdminListModel model = new AdminListModel(results);               
	        setBranchModel(model);
	        getTableViewer().setInput(model);
	        if(results.size() > 0) {
	        	getTableViewer().getTable().select(0);
	        	getTableViewer().setSelection(getTableViewer().getSelection(), true);
	        }
        }catch (Exception e) {}
     
    }
    
    /**
     * This method gets the table viewer columns
     * @return String[]
     */
    public String[] getTableColumnsNames() {

        return BranchMap.getTableColumnNames();
    }
    
    /**
     * This method gets the table viewer column text
     * @param Object
     * @param int
     * @return String
     */
    public String getTableColumnText(Object element, int columnIndex) {
        // Each cell comes from BranchMap.getDesc for that column. ChoiceLight arrays are joined
        // with commas, leaving out entries marked not assessed. For example, A, B (not assessed)
        // and C give "A,C", and an array where every entry is not assessed gives "".
        String result = ""; //$NON-NLS-1$
        
        Object o = null;
        
        Branch branch = (Branch) element;  
        o = BranchMap.getDesc(branch, columnIndex, true);
        
        if (o instanceof ChoiceLight[]) {
            ChoiceLight[] value = (ChoiceLight[]) o;            
            boolean firstTime = true;

			for (ChoiceLight c : value) {
                 if (c.isNotAssessed()) {
					continue;
				}
                 if (!firstTime) {
                     result += "," + c.getName(); //$NON-NLS-1$
                 } else {
					result = c.getName();
				}
                 firstTime = false;
            }
            
            return result;
        }

        result = o.toString();
                    
        return result;
    }
    
    /**
     * This method saves a branch
     * @param Branch
     * @return Branch
     */
    public Branch save(Branch savableBranch) {  
       // The old key is read before the form is collected, because collecting may change the
       // branch id. The form data is collected into the current branch, then savableBranch is
       // saved under the old key through the branch manager. When the save throws, the error is
       // shown and savableBranch comes back unsaved.
       String oldKey = getBranch().getId();

        try {
            collectUserEnteredData(getBranch());
            return AdminUtil.
            getBranchManager().save(savableBranch, oldKey);            
        } catch (Exception e) {
            ExceptionHandler.handleException(e, true);            
        }
        return savableBranch;
    }
    
    /**
    	 * This method performs a refresh on focus for this editor part
    	 */
    public void setFocus() {
    	Shell activeShell = getSite().getShell();
		// Runs under a busy cursor. An empty table with no unsaved edits starts a new record. A
		// clean editor focuses the table and selects the last row used, or row 0. A dirty editor
		// only gets focus, so pending edits are not replaced by a selection change. A
		// "selectedBranch" value set while the editor was away starts a new search.
		BusyIndicator.showWhile(activeShell.getDisplay(), new Runnable() {
			public void run() {
				if (getTableViewer() == null || getTableViewer().getTable() == null) {
					return;
				} else if (getTableViewer().getTable().isDisposed()) {
					return;
				}  
				if (getTableViewer().getTable().getItemCount() == 0 && !isDirty()) {
					createNew();	
				}else if (! isDirty()) {
					getTableViewer().getTable().setFocus();
					if (getLastSelectedRow() > -1) {
						getTableViewer().getTable().select(getLastSelectedRow());
					} else {
						getTableViewer().getTable().select(0);	
						setLastSelectedRow(0);
					}
					getTableViewer().setSelection(getTableViewer().getSelection(), true);
				} else if (isDirty()) {   // Don't lose their data.
					getTableViewer().getTable().setFocus();
				}
				//check to see if any events happened while we were gone
				if (! PropertiesUtil.getProperty("selectedBranch", "").equalsIgnoreCase("")) { //$NON-NLS-1$ //$NON-NLS-2$
					triggerSearch(); 
				}

			}});
    	refreshListProviders();
    }

	private void refreshListProviders() {
		// The agency criterion gets a new provider instance, and the branch criterion a new
		// BranchContentAndLabelProvider, so that refreshLists rebuilds the search combos from
		// current data.
		if (searchArea.getProviderSearchCriteria() != null) {
			pclp_provider = new ProviderContentAndLabelProvider();
			searchArea.getProviderSearchCriteria().setListContentProvider(pclp_provider);
			searchArea.getProviderSearchCriteria().setLabelProvider(pclp_provider);
			BranchMap.getBranchSC().setListContentProvider(new BranchContentAndLabelProvider(false));
		}
		searchArea.getSearchForm().refreshLists();
	}

    
   protected List<ValidationError> doValidate(
            Map<String, FormData> fieldMap) throws ExpressionEngineException {
        List<ValidationError> errors = super.doValidate(fieldMap);
        List<ValidationError> removeErrors = new ArrayList<ValidationError>();
        
  
        errors.removeAll(removeErrors);
        return errors;
    }
   /**
    * Set while the duplicate message is open, so a second save arriving during that dialog does
    * not open another one.
    */
   private boolean dupeMsgOpen = false;
    /**
     * This method saves branch to database
     */
    public void doSave(IProgressMonitor monitor) {
        // A branch locked by another user cancels the monitor. isLocked has already told the user
        // who holds the lock.
        if (isLocked()) {
			monitor.setCanceled(true);
			return;
		}
        int rc = 0;
        ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());                        
        boolean forceAutoSaveAll  = StringUtils.equalsIgnoreCase((String) session.getAttribute("forceAutoSaveAll"), Boolean.TRUE.toString()); //$NON-NLS-1$
        boolean enable508 = StringUtils.equalsIgnoreCase((String) session.getAttribute("enable508features"), Boolean.TRUE.toString());   //$NON-NLS-1$
        // In 508 mode without a forced save-all, save508Dialog asks first. A return of 2 cancels
        // the monitor, -1 just returns, and 0 closes the window after a successful save.
        if (enable508 && !forceAutoSaveAll) {
        	rc = save508Dialog();
        	// Cancel
        	if (rc == 2) {
				monitor.setCanceled(true);
				return;
			// Exit
			} else if (rc == -1){
				return;
			}
        }
        try { 
            if(LoginTimeOutManager.isSessionTimedOut()){
				return;
			}
            setSaving(true);
            
            Branch newBranch = new Branch();
            newBranch = collectUserEnteredData(newBranch);
            Branch curBranch = getBranch();
            // on save all with no agency selected, restore the saved agency field
            if (forceAutoSaveAll && newBranch.getProvider() == null && curBranch != null) {
            	BranchMap.refreshFieldWithSavedData(curBranch, validationMap, "B_AGENCY");
            	System.out.println("Refreshing branch provider at save all");
            }
            
        	// Only set for an existing branch. It becomes true when the branch id changes, or when
        	// the id stays the same but the state code changes, both compared without case. For
        	// example, "001"/"TX" to "001"/"OK" sets it, and "abc" to "ABC" does not.
        	boolean changingRequiredData = false;
            if (curBranch != null) {
            	newBranch.setId(curBranch.getId());
                 if (newBranch.getBranchId().equalsIgnoreCase(curBranch.getBranchId())) {
                    if (! newBranch.getStateCode().equalsIgnoreCase(curBranch.getStateCode())) {
                    	changingRequiredData = true;
                    	}                    
                } else {
                	changingRequiredData = true;
                }
            }
            
            // check if branch exists in system
            String existDuplicate = branchMatchCriteria(newBranch);

            if (existDuplicate.length() > 0) {
            	monitor.setCanceled(true);
            	if(!dupeMsgOpen ) {
                    dupeMsgOpen = true;
	                MessageDialog.openError(getSite().getShell(), 
	            		Messages.getString("BranchEditor.DuplicateBranch.message"), //$NON-NLS-1$
	            		existDuplicate);
	                dupeMsgOpen = false;
                }
	                return;
            }
            
            MoveBranchModel moveBrMod = new MoveBranchModel();
        	// Problems are collected into one message, one per line: the form validation text, the
        	// exported-assessment message when exported assessments exist and the id or state is
        	// changing, and the terminated-agency message.
        	String error = validateFields();
        	
        	String exportedMessage = 
        		Messages.getString("BranchEditor.ExportedAsmnt.errorMessage"); //$NON-NLS-1$
        	int asmntCount = getAsmtCount(getBranch(), true);
        	
        	if (asmntCount > 0 && changingRequiredData) {
        		if ( error != null ) {
        			error = error + "\n" +  exportedMessage;         			
        		} else {
					error = exportedMessage;
				}
        	}    
        	
        	String terminatedAgencyMessage = 
        		Messages.getString("BranchEditor.TerminatedFacility.errorMessage"); //$NON-NLS-1$
        	Provider provider = getSelectedProvider();
        	// A new branch needs an agency with no termination date, or one that is still in the
        	// future. An existing branch may keep its original agency even when that agency is
        	// terminated, but a different agency must pass the same date test.
        	if (getBranch() == null) {
	        	if (provider != null) {
	        		if (! validNewBranchProvider(getSelectedProvider())){
		        		if ( error != null ) {
		        			error = error + "\n" +  terminatedAgencyMessage;         			
		        		} else {
							error = terminatedAgencyMessage;
						}
	        		}        		
	        	}
        	} else {
        		if (provider != null) {
        			if (originalBranch.getProvider() != null && getSelectedProvider().getId().equals(originalBranch.getProvider().getId()) || validNewBranchProvider(getSelectedProvider())) {
        			} else {
        				if ( error != null ) {
		        			error = error + "\n" +  terminatedAgencyMessage;         			
		        		} else {
							error =  terminatedAgencyMessage;
						}
        			}
	        	}
        	}
        	
        	// The form is collected once more only to check the agency's CCN. A missing CCN shows
        	// a warning but does not stop the save.
        	Branch br = new Branch();
        	br = collectUserEnteredData(br);
        	Provider savingProvider = br.getProvider();
        	
        	if (savingProvider != null && 
        			(savingProvider.getFacilityCmsCertificationNumber() == null ||
        			savingProvider.getFacilityCmsCertificationNumber().length() == 0 )) {
  
        		MessageDialog.openWarning(getSite().getShell(), "Warning", "Inconsistent CCN " +
        			" (M0010)/ Branch ID( M0016) values:  A Branch record is being updated and there is no CCN (M0010) on the Agency screen.");
        	}
            // Any collected error cancels the monitor. The dialog is skipped on a forced save-all,
            // so that save just fails for this editor.
            if ( error != null ) {
        		if(!forceAutoSaveAll) {
					openError(error);                                
	            }              	
        		monitor.setCanceled(true);
        		return;
        	}
            // With no current branch this is a create. createNew() clears thisBranch, so a null
            // branch here means the form holds a new record.
            if (curBranch == null) {
                // A new record gets a fresh branch from AdminManager as the current branch. save()
                // then collects the form into it before saving newBranch.
                Branch branch = AdminManager.getInstance().createNewBranch();
                setBranch(branch);
            }
                       
            //save. add the object to list and refresh ui
            if (curBranch == null) {
            	// The create and update user come from the session user's id, or "SYSTEM" when it
            	// has none. The create date is cleared before the save.
            	IUser user = (User) session.getAttribute("USER"); //$NON-NLS-1$
            	newBranch.setUpdateUser(user.getId()==null?"SYSTEM":user.getId()); //$NON-NLS-1$
            	newBranch.setCreateDate(null);
            	newBranch.setCreateUser(user.getId()==null?"SYSTEM":user.getId()); //$NON-NLS-1$
            	setBranch(save(newBranch));
                // The saved branch is added to the list model and selected again, and the paging
                // form is refreshed to count the new row.
                getBranchModel().addObject(getBranch());              
                reselectRow(getBranch()); 
                searchArea.getSearchForm().getPagingForm().refreshPagingForm(false);
            } else {
            	
            	Provider oldProvider = getBranch().getProvider();
            	
				// When the facility id stays the same, the branch is saved directly. A changed or
				// previously missing agency counts as a move: a branch with users opens the
				// MoveBranchWizard and stops, a branch with any assessments shows an error and
				// stops, and otherwise the branch is saved.
				Boolean isNotChangingFacilities = oldProvider != null && oldProvider.getFacilityId().equalsIgnoreCase(savingProvider.getFacilityId());          	 
				if( isNotChangingFacilities ) {		        	
					setBranch(save(curBranch));
	                //refresh saved object in lists
	                getBranchModel().objectChanged(getBranch());
				} else {
	            	//Branch has users.  send user(s) to warning wizard
	            	List<User> hasUsers = branchHasUsers(getBranch());
	            	if (hasUsers != null && hasUsers.size() > 0) {
	            		
	            		User user = new User();
	    				moveBrMod.setUsers(hasUsers);
	    				moveBrMod.setBranch(getBranch());
	    				
	    				MoveBranchWizard moveBW = new MoveBranchWizard(user, null);
	    				moveBW.setModel(moveBrMod);  	    				
	    				WizardDialog d = new WizardDialog(getSite().getShell(), moveBW);
	    				d.open();
	    				return;
	            		
	            	}
	            	if (getAsmtCount(getBranch(), false) > 0) {
						MessageDialog.openError(
								PlatformUI.
	    			    getWorkbench().
	    			    getActiveWorkbenchWindow().getShell().getShell(),
	    				"Move Branch", //$NON-NLS-1$
	    				Messages.getString("BranchEditor.Asmnt.moveMessage")); //$NON-NLS-1$
		    			return;
	            	}
	            	
		        	setBranch(save(curBranch));
	                //refresh saved object in lists
	                getBranchModel().objectChanged(getBranch());	      
				}
            }
            // The dirty flag is cleared only on a path that reached a save. Every earlier return
            // leaves the edits marked as unsaved.
            setDirty(false);
        } catch (Exception e) {
            ExceptionHandler.handleException(e, true);
            LogUtils.log(e.getMessage(), "error", e);            //$NON-NLS-1$
            LogUtils.log("Not able to save data.", getClass().getPackage().getName(), e);              //$NON-NLS-1$
            return;
        }      

        if (enable508 & !forceAutoSaveAll) {
	        if (rc == 0) {	
				closeWindow();
				return;
		    } 
	        save508Message();
	
        }   
         // The search combos are rebuilt after a save, so they include any branch or agency the
         // save changed.
         refreshListProviders();
    }
    
    private String branchMatchCriteria(Branch savingBranch) throws 
    org.ifmc.qms.search.util.SearchException, HibernateException {
        // The check runs only when both the branch id and the state code are non-blank, and it
        // matches on agency, state and branch id. The branch's own row is excluded by id. For
        // example, saving row 5 with the same three values as row 7 returns the "exists" message
        // followed by the list of matched fields. Otherwise it returns "".
        BranchDAO rdao = new BranchDAO();	
    	String matchedCriteria = 
    		"Branch ID, Branch State, Agency."; //$NON-NLS-1$
    	List<Branch> duplicateBranches = null;
         
        //match agency, branchId and branchState
		if (StringUtils.isNotBlank(StringUtils.trimToEmpty(savingBranch.getBranchId()))
				&& StringUtils.isNotBlank(StringUtils
						.trimToEmpty(savingBranch.getStateCode())) ) {
			CriteriaQuery cqBranch = new CriteriaQuery();
			cqBranch.add(new Criterion[] { Restrictions.eq("provider",  //$NON-NLS-1$
					savingBranch.getProvider()) });
			cqBranch.add(new Criterion[] { Restrictions.eq("stateCode", //$NON-NLS-1$
					savingBranch.getStateCode()) });
			cqBranch.add(new Criterion[] { Restrictions.eq("branchId", //$NON-NLS-1$ 
					savingBranch.getBranchId()) });
			if(savingBranch.getId() != null) {
				cqBranch.add(new Criterion[] { Restrictions.ne("id",  //$NON-NLS-1$
				savingBranch.getId() ) });
			}
			duplicateBranches = rdao.find(cqBranch);
			if (duplicateBranches.size() > 0) {
				return Messages.getString(
						"BranchEditor.BranchExists.message") +  //$NON-NLS-1$
						"\n" + matchedCriteria;  //$NON-NLS-1$
			}
		} 
        
        return ""; //$NON-NLS-1$
    }
    
    /**
     * Check existed data found on searching database, if any, we assume it is duplicated.
     * @param duplicateBranches
     * @return
     */
    private boolean isDuplicate(Collection<Branch> duplicateBranches) {
        boolean existDuplicate = false;
        if ( duplicateBranches != null && ! duplicateBranches.isEmpty()) {
			existDuplicate = true;
		}
        return existDuplicate;
    }
    /**
     * This method disposes the branch editor
     */
    public void dispose() {
    	// In client mode this releases the row lock held for the logged-in user. It also removes
    	// both listeners added in init, disposes the buttons and clears "selectedBranch", so a
    	// later open does not jump to an old selection.
    	AdminLockTableUtil rltu = new AdminLockTableUtil(null, "branch", client); //$NON-NLS-1$    
        if (client) {
        	rltu.doRecordUnlock(getSite().getWorkbenchWindow().getShell(), getLoggedInUser());        	
        }
   
        
        AdminManager.getInstance().removeListener(providerComboBoxListener);
        AdminUtil.getProviderManager().removeListener(branchProviderListener);
         if (deleteBranchButton != null && ! deleteBranchButton.isDisposed()) {
             deleteBranchButton.dispose();
             deleteBranchButton = null;
         }
         if (addBranchButton != null && ! addBranchButton.isDisposed()) {
             addBranchButton.dispose();
             addBranchButton = null;
         }
         PropertiesUtil.setProperty("selectedBranch", "");  //$NON-NLS-1$ //$NON-NLS-2$
         
         super.dispose();
    }
    /**
     * This method initializes a branch editor
     * @param IEditorSite
     * @param IEditorInput
     * @throws PartInitException
     */
    public void init(IEditorSite site, IEditorInput input) 
            throws PartInitException {
        // The agency list is loaded before the listeners are added, because both listeners read
        // the agency combo. Any Throwable becomes a PartInitException, and the editor does not
        // open.
        super.init(site, input);
      	try {
      		getProviderList();          
      		AdminManager.getInstance().
      		addListener(providerComboBoxListener);
    		AdminUtil.getProviderManager().
    		addListener(branchProviderListener);
		} catch (Throwable t) {
			throw new PartInitException("Unable to initialize Editor", t); //$NON-NLS-1$
		}
    }
    
    /**
	 * This method gets the agency list
	 * @throws SearchException
	 */
    public void getProviderList() throws SearchException {
        // A system administrator gets every agency. Any other user gets only the agency of their
        // own provider. providerList is then rebuilt from the map, so the combo text and the map
        // keys stay in step.
        User u = getLoggedInUser();
        if( AdminUtil.isUserSystemAdmin ( u ) ) {
            providerMap = 
                AdminUtil.getAllDisplayProviderNamesForDropdown();   
        } else {
            providerList = new ArrayList<String>(1);
            providerMap = 
                AdminUtil.getAllDisplayProviderNamesForDropdown(
                          u.getProvider());   
        }
        providerList = AdminUtil.createProviderList(providerMap);
    }

    public User getLoggedInUser() {
    	// The user is read from the session once and kept for the life of the editor.
    	if(loggedInUser ==null) {
    	    ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());                        
    	    loggedInUser = ((User)session.getAttribute("USER")); //$NON-NLS-1$
    	}
        return loggedInUser;
    }
    
    public IForm createBottomForm() {
        // One RightForm is added per category of the model named "Branch", then an "Actions" form
        // unless AdminUtil.isTheUserCDACAbstractor is true. If no model has that name, the loop
        // leaves mod at the last model in the list.
        super.createBottomForm();
     	ScrolledFormContainer formContainer = new ScrolledFormContainer();
     
     	getSplitFormContainer().setRightForm(formContainer);
     	
     	Project p = ProjectUtils.getProject();
     	Model model = null;
     	
     	EList<org.ifmc.qms.project.Model> m = p.getModel();
     	Iterator<org.ifmc.qms.project.Model> iter = m.iterator();
     	org.ifmc.qms.project.Model mod = null;
     	
     	while(iter.hasNext()) {
     		mod = iter.next();

     		if("Branch".equals(mod.getName()) ) { //$NON-NLS-1$
     			break;
     		}
     	}
     	
    	PluginResourceManager prm = new PluginResourceManager();
     	model = prm.loadModel(mod);
     		
     		if (model != null) {	
     			EList<Category> el = model.getCategory();
     			Iterator<Category> it = el.iterator();
     			
     		
     			while (it.hasNext()){
     				Category cat = it.next();
     			
     				RightForm rightForm = new RightForm(cat.getDescription(),
     					  			cat.getQuestion());
     				formContainer.addForm(rightForm);	
     			}	
     		
     		}
    
	        if(! AdminUtil.isTheUserCDACAbstractor(AdminUtil.getLoggedInUser())){
    		  RightForm rightForm = new RightForm("Actions", null);  //$NON-NLS-1$
    		  formContainer.addForm(rightForm);
    		} 		
	        createRightForms(formContainer);
	        return getSplitFormContainer();
    }

	 /**
	  * A form holding one heading and its questions. When it is drawn, it copies both into the
	  * editor's shared fields and builds its editors through createRightFormEditors.
	  */
	 public class RightForm extends NonExpandableForm {

		private EList<Question> qForCat;
		
	    public RightForm(String headingText,EList<Question> q) {
		    setHeadingText(headingText);
		    this.qForCat = q;
       }//end constructor
	
	    protected Control createClientArea(Composite parent,
	            IWidgetSettings iwidgetsettings) {
	    	// These two assignments must come before createRightFormEditors, which reads both
	    	// fields.
	    	detailType = getHeadingText();
	    	BranchEditor.this.qForCat2 =	qForCat;
    	    return createRightFormEditors(parent, iwidgetsettings);
	    	
	    } //end createClientArea	 
	 }//end RightForm class

	 public void refreshDataOnSelectionChanged(SelectionChangedEvent event) {
        //Unlock the originally selected row
        IStructuredSelection ssel = (IStructuredSelection) event.getSelection();
       	// The selected row becomes both the current branch and the original branch. In client
       	// mode, a row that is not already locked by this user has the previously held lock
       	// released and a lock taken on it if no one else holds one. Loading the saved data then
       	// clears the dirty flag.
       	thisBranch = (Branch) ssel.getFirstElement();
        originalBranch = (Branch) ssel.getFirstElement();
        AdminLockTableUtil rltu = new AdminLockTableUtil(thisBranch.getId(), "branch", client); //$NON-NLS-1$
        
        if (client && (originalBranch != null) && !rltu.isLockedByCurrentUser()) {
       		rltu.doRecordUnlock(getSite().getWorkbenchWindow().getShell(), getLoggedInUser());
       		rltu.doRecordLockIfNotLocked();        	
       	} 
       	refreshGUIWithSavedData(thisBranch);   
        setDirty(false);
			
    }  
	 
	 public void refreshGUIWithSavedData(Object obj) {
		    Branch branchObj = (Branch) obj;
    	    IStructuredSelection selection = 
    	        (IStructuredSelection) getTableViewer().getSelection();
    	    Branch branch = (Branch) selection.getFirstElement();
            // The form is loaded only when obj is the selected row, compared by id without case.
            // Every branch form field is then refreshed from it, and the agency combo shows its
            // provider's display name, or nothing. Otherwise the method calls itself with the
            // selected row, so the form always follows the table selection.
            if (branch != null && branchObj != null && branch.getId().equalsIgnoreCase(branchObj.getId())) {
                    setBranch(branchObj);
                    
                    for(int i = 0 ; i < FormFields.branchFormFields.size() ; i++) {
                        String formField = FormFields.branchFormFields.get(i);
                        BranchMap.refreshFieldWithSavedData(branchObj, validationMap, formField);
                    }
                 
                    Provider p = branchObj.getProvider();
                    if(p == null) {
						getEditor("B_AGENCY").setValue(null); //$NON-NLS-1$
					} else {
						getEditor("B_AGENCY").setValue( //$NON-NLS-1$
						AdminUtil.getSingleDisplayProviderName(p));
					}
                   
             } else {
                 refreshGUIWithSavedData(branch);
             }   	       

	    }
		public boolean isViewOnly() {
			
			return viewOnly;
		}
	   	
    	public void setViewOnly(boolean viewOnly) {
    		this.viewOnly = viewOnly;
    	}

        
        /**
         * For "Provider" the agency list is reloaded each time the combo asks for its elements.
         * Any other field name returns null.
         */
        private class ComboBoxAdapter extends DefaultComboBoxValueAdapter {  
        	private String fieldName = null;
        	
        	public ComboBoxAdapter(String fieldName) {
        	    this.fieldName = fieldName;
        	}
        	
            protected IListContentProvider createListContentProvider(
                    Object object) {
                return new DefaultAttributeListContentProvider () {	                    
                    public Object[] getElements(Object inputElement) {
                        String [] items = null;
                        if(fieldName.equals("Provider")) { //$NON-NLS-1$
                            try {
								getProviderList();
							} catch (SearchException e) {
								e.printStackTrace();
							}
                            items = providerList.toArray(new String[providerList.size()]);
                        } 
                      
                        return items;
                    }
                };
            }
        }

    	@Override
	    	/**
	         * This method clears a branch selection
	         */
	    public	void createNew() {
	        // When there are unsaved edits and the user declines to discard them, the previous row
	        // is selected again and no new record starts. Otherwise the row lock is released in
	        // client mode, the form is cleared and the table is deselected. Focus moves to the
	        // agency field, thisBranch is set to null, and the delete button is disabled because
	        // nothing is selected.
	        if (isDirty() && ! dirtyConfirmation()) {
	            getTableViewer().getTable().setSelection(getLastSelectedRow());
		    return;
		}
		
		//Unlock the currently selected row
		AdminLockTableUtil rltu = new AdminLockTableUtil(null, "branch", client); //$NON-NLS-1$
		if (client) {
			rltu.doRecordUnlock(getSite().getWorkbenchWindow().getShell(), getLoggedInUser());
		}
		
		setNewFlag(true);
		closeValidator();
		
	    clear();
	    if(getTableViewer() != null) {
	        getTableViewer().getTable().deselectAll();
	        getEditor("B_AGENCY").getFieldEditor(null).setFocus(); //$NON-NLS-1$
	    }
	    
	    initializePersistanceObject();
	    refreshConsumerButtons();
	    setNewFlag(false);	    
	}
	
	/**
    * This method initializes a branch object
    */
    public void initializePersistanceObject(){
         // A null current branch is what doSave reads as a new record.
         thisBranch = null;
         
    }
    
    /**
     * This method collects all the user entered data on branch
     * @return Branch
     * @param Branch
     * @throws Exception
     */
    public Branch collectUserEnteredData(Branch branch) 
        throws Exception {   
     
        // Each branch form field is copied from the validation map into the branch through
        // BranchMap. The provider is then looked up from the agency combo text through
        // providerMap, and the first provider found is used. When none is found, the branch's
        // provider is set to null.
        if (branch == null) {
            branch = new Branch();
        }
        
        for(int i = 0 ; i < FormFields.branchFormFields.size() ; i++) {
            String formField = FormFields.branchFormFields.get(i);
            BranchMap.collectUserEnteredData(branch, validationMap, formField);
        }
        
        Collection<Provider> providers = AdminManager.getInstance().
                        getProvidersWithId(
                            providerMap.get(getStringValue(getEditor("B_AGENCY")))); //$NON-NLS-1$
        
        Provider p = null;
        if(! providers.isEmpty()) {
            p = providers.iterator().next();
        }
        
        branch.setProvider(p);
        return branch;            
        
    }
    
    /**
    * This method gets a branch object
    * @return Branch
    */
    public Branch getBranch() {
        return thisBranch;
    }
    
    /**
    * This method sets a branch object
    * @param Branch
    */
    public void setBranch(Branch branch) {
         thisBranch = branch;
    }
    
/**
 * This method gets a list model of branch
 * @return AdminListModel
 */
public AdminListModel getBranchModel() {
        return branchModel;
}

/**
 * This method sets a list model of branch
 * @param AdminListModel
 */
public void setBranchModel(AdminListModel branchModel) {
        this.branchModel = branchModel;
}

public void setProviderList(List<String> providerList) {
    this.providerList = providerList;
}

/**
 * This reacts only to the "PROVIDER" property. Its old value is compared with each row's provider
 * id, and every match has its provider replaced by the new object.
 */
public PropertyChangeListener providerComboBoxListener  = new PropertyChangeListener () {

    public void propertyChange(PropertyChangeEvent event) {
        if(event.getPropertyName().equals("PROVIDER")) {
            if(getTableViewer() == null) {
				return;
			}
            Provider p = (Provider) event.getNewValue();
            String oldVal = (String) event.getOldValue();
            if(null != oldVal) {
                ArrayList<Branch> changedBranch = new ArrayList<Branch>();
                for (int i = 0; i < getTableViewer().getTable().getItemCount(); i++) {
                    Branch branch = (Branch) getTableViewer().getElementAt(i);
                    if(null != branch.getProvider() 
                          && branch.getProvider().getId().equals(oldVal)){
                        // Unlike branchProviderListener, this swaps in the new Provider object
                        // instead of copying fields into the old one.
                        branch.setProvider(p);
                        changedBranch.add(branch);
                    }
                }
                getTableViewer().update(changedBranch.toArray(), null);
            }
                
            ComboBoxEditor pEditor = (ComboBoxEditor) getEditor("B_AGENCY"); //$NON-NLS-1$         
            String selItem = (String) pEditor.getValue();
            try {
                // The combo list is rebuilt from every provider for every user, without the system
                // administrator check in getProviderList.
                Collection<Provider> providers = AdminManager.getInstance().getProviders();
                BranchEditor.this.providerList = AdminBllUtil.getDisplayProviderNames(providers);
            } catch (HibernateException he) {
                ExceptionHandler.handleException(he, true);
            }
            // As in branchProviderListener, a clean editor is kept clean after the combo is refilled.
            boolean checkIsDirtyReset = isDirty();
                     
            ComboBoxFieldEditor providerComboFieldEditor = (ComboBoxFieldEditor) pEditor.getFieldEditor(null);
            providerComboFieldEditor.getComboField().setItems(providerComboFieldEditor.getItems());
            if(oldVal != null && oldVal.equals(AdminUtil.getProviderFacId(selItem))) {
                pEditor.setValue(AdminBllUtil.getDisplayProviderName(p));
            }else{
                pEditor.setValue(selItem);
            }
            
            if(!checkIsDirtyReset) {
                setDirty(checkIsDirtyReset);
            }
        }
    }       
};

    @Override
protected FormValidator getFormvalidator() throws ExpressionEngineException 
{
	    // Validation rules come from the validator registered under "branch".
	    return FormValidatorFactory.createValidator("branch");  //$NON-NLS-1$
}
    @Override
    protected QMSFieldEditor createFieldEditor(PropertyEditor pe, Composite parent) {
        // The question is attached to the field editor before its controls are created on the
        // parent.
        QMSFieldEditor fieldEditor = pe.getFieldEditor(parent);    
        fieldEditor.setQuestion(pe.getQuestion());  
        fieldEditor.getControls(parent);
        return fieldEditor;
    }

    public void delete() {
        // Users with the "Data Entry" role, or a branch locked by another user, stop here. A
        // branch with any assessments, or a form with unsaved edits, shows an error. This check
        // counts the assessments of the branch in the form, while deleteBranch works on the
        // selected table row.
        ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());                        
        User currentUser = ((User)session.getAttribute("USER")); //$NON-NLS-1$

        if(AdminUtil.userHasRole(currentUser , "Data Entry")) { //$NON-NLS-1$
			return;
		} 
      	if( isLocked() ) {
      		return;
		}
        if ( getAsmtCount(getBranch(),  false) > 0) {
			MessageDialog.openError(
					PlatformUI.
				    getWorkbench().
				    getActiveWorkbenchWindow().getShell().getShell(),
					"Delete Branch", //$NON-NLS-1$
					Messages.getString("BranchEditor.Asmnt.deleteMessage")); //$NON-NLS-1$
			return;
		} else if ( isDirty() ) {
			MessageDialog.openError(
					PlatformUI.
				    getWorkbench().
				    getActiveWorkbenchWindow().getShell().getShell(),
					"Delete Branch", //$NON-NLS-1$
					"This record is currently not saved.  Please save before deleting."); //$NON-NLS-1$
			return;
		}
        deleteBranch();                
    }
    
    /**
     * This method gets a selected provider object
     * 
     * @return
     */
    private Provider getSelectedProvider() {
    	// Same lookup as collectUserEnteredData. A HibernateException is logged and gives null.
    	Collection<Provider> providers = new ArrayList<Provider>();
    	try {
			providers = AdminManager.getInstance().
			getProvidersWithId(
					providerMap.get(getStringValue(getEditor("B_AGENCY"))));  //$NON-NLS-1$
		} catch (HibernateException e) {
			LogUtils.log("HibernateException:" + e.getMessage(), "KH", e);
		}
    	
		Provider p = null;
		if(! providers.isEmpty()) {
		    p = providers.iterator().next();
		}
		
		return p;
    }
    private boolean validNewBranchProvider(Provider p) {
    	
    	// A null provider is never valid. A provider is valid when it has no termination date, or
    	// when that date is still after the current moment. For example, a termination date of
    	// tomorrow passes, and one earlier today fails.
    	if (p != null) {
    		if (p.getTerminationDate() == null 
    			||  p.getTerminationDate().after(new Date())){
    			return true;
    		}
    	}
    	
    	return false;
    	
    }
    
    private boolean isLocked() {
		// Only a saved branch in client mode can be locked. When a lock exists, the first row lock
		// names the holder. Another user's lock shows that user's id and returns true, while a
		// lock held by the current user returns false.
		if (getBranch() != null && getBranch().getId() != null) {
			// check whether another user holds the row lock
			AdminLockTableUtil rltu = new AdminLockTableUtil(	thisBranch.getId(), "branch", client); //$NON-NLS-1$
	      	if (client && rltu.isLocked()) { 
				String lockedUser = ""; //$NON-NLS-1$
				List<LockTable> rowLocks = LockTableUtil.getRowLocks(thisBranch.getId(), "branch", false);	 //$NON-NLS-1$
				if (rowLocks != null && rowLocks.size() > 0) {
					LockTable lockTable = rowLocks.get(0);
					lockedUser = lockTable.getUserId();
					if (! lockedUser.equalsIgnoreCase(getLoggedInUser().getId())) {
						MessageBox messageBoxErr = new MessageBox(getSite().getShell(), SWT.ICON_ERROR);
						messageBoxErr.setText(Messages.getString("BranchEditor.RowLock.label")); //$NON-NLS-1$
						messageBoxErr.setMessage(MessageFormat.format(Messages.getString("BranchEditor.RowLock.message"), lockedUser)); //$NON-NLS-1$
						messageBoxErr.open();
						return true;
					}						
				}	
						
			}
		}
      	return false;
	}

    
	@Override
		public void accessiblelPopup() {
		// Shows the screen description for screen-reader users in a message box.
		String screenText = Messages.getString("BranchEditor.508ScreenDescription");	 //$NON-NLS-1$
		MessageBox mb = new MessageBox(getSite().getShell(), SWT.ICON_QUESTION | SWT.OK);
		mb.setMessage(screenText);
		mb.setText("Branch Administration Screen");	 //$NON-NLS-1$
		mb.open();
	}
	
	private void setAccessibleDesc(QMSFieldEditor qmsFieldEditor) {
	    // The message key is "Branch508." plus the question name in upper case. Sentences for the
	    // maximum length and the required flag are added after it. For example, a required
	    // question "b_state" with a maximum length of "2" reads Branch508.B_STATE followed by "
	    // This field has a max length of 2. This is a required field."
	    String qName = qmsFieldEditor.getQuestion().getName();
	    String msg508 = Messages.getString ( "Branch508." + qName.toUpperCase()); //$NON-NLS-1$
	    if (qmsFieldEditor.getQuestion().getMaxLength() != null && qmsFieldEditor.getQuestion().getMaxLength().length() > 0) {
	        msg508 = msg508 +	 " This field has a max length of " + qmsFieldEditor.getQuestion().getMaxLength() + "."; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	    }
	    if (qmsFieldEditor.getQuestion().getRequired() == Decision.TRUE) {
	        msg508 = msg508 +	 " This is a required field.";	 //$NON-NLS-1$
	    }
	    qmsFieldEditor.setAccessibleDescription(msg508);
	}
	
	public TableViewer createTableViewer(Composite parent,
			IWidgetSettings settings) {
		//Provide a separate description for screen reading tools
		super.createTableViewer(parent, settings);
		final TableViewer tableViewer = getTableViewer();
		
		// The accessible name of the table describes the selected row through
		// AdminUtil.getTable508Message. With no selection the index is -1, Table.getItem throws,
		// and the name falls back to "Branch list.".
		tableViewer.getTable().getAccessible().addAccessibleListener(new AccessibleAdapter() {
		    public void getName(AccessibleEvent e) {
		            super.getName(e);
		            String s508 = "";   //$NON-NLS-1$
		            if (tableViewer.getTable().getSelection() == null) {
		                s508 = "Branch list.  ";     //$NON-NLS-1$
		            } else {
		                try {
		                	TableItem item = tableViewer.getTable().getItem(tableViewer.getTable().getSelectionIndex());
		                	s508 = AdminUtil.getTable508Message("Branch List", tableViewer.getTable(), item); //$NON-NLS-1$ 
		                } catch (Exception e1) {
		                    s508 = "Branch list."; //$NON-NLS-1$
		                }
		            }
		            e.result = s508;

		    }
		});

		return tableViewer;
	}
}
