/*
 * Provides the admin editor for user accounts: a table of users on the left and three detail forms
 * (user detail, activation detail, agency detail) on the right. Selecting a row loads the stored
 * User, fills the detail editors and, in client mode, takes a row lock on that record. Saving
 * copies the editor values into a User, runs field validation, the three-year date limits and
 * several rules about how many System Administrators must remain, then persists through
 * CommonManager and updates the table model. Deleting checks the same administrator rules and the
 * audit table, then writes an audit row and removes the user inside a progress dialog. The fields
 * user (null while a new record is entered), providerMap/branchMap and providerList/branchList are
 * shared by most methods, and init must run before the forms are built because the combo boxes
 * read the lists it loads.
 */
package com.eldano.jhaven.admin.ui.editors;

import com.eldano.jhaven.admin.AdminManager;
import com.eldano.jhaven.admin.ui.Messages;
import com.eldano.jhaven.admin.util.AdminBllUtil;
import com.eldano.jhaven.admin.util.AdminUtil;
import com.eldano.jhaven.app.PluginResourceManager;
import com.eldano.jhaven.dao.AuditTableDAO;
import com.eldano.jhaven.dao.BranchDAO;
import com.eldano.jhaven.dao.LockTableDAO;
import com.eldano.jhaven.dao.UserDAO;
import com.eldano.jhaven.dao.dt.AuditTable;
import com.eldano.jhaven.dao.dt.Branch;
import com.eldano.jhaven.dao.dt.LockTable;
import com.eldano.jhaven.dao.dt.Provider;
import com.eldano.jhaven.dao.dt.SecurityRole;
import com.eldano.jhaven.dao.dt.User;
import com.eldano.jhaven.dao.dt.UserHistory;
import com.eldano.jhaven.dao.dt.UserLT;
import com.eldano.jhaven.dao.util.AdminLockTableUtil;
import com.eldano.jhaven.dao.util.AgeCalculation;
import com.eldano.jhaven.dao.util.CommonManager;
import com.eldano.jhaven.dao.util.LockTableUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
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
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.hibernate.criterion.Restrictions;
import org.ifmc.qms.admin.editors.AbstractAdminEditor;
import org.ifmc.qms.admin.editors.AdminListModel;
import org.ifmc.qms.datamodel.Category;
import org.ifmc.qms.datamodel.Decision;
import org.ifmc.qms.datamodel.Model;
import org.ifmc.qms.datamodel.Question;
import org.ifmc.qms.exception.ExceptionHandler;
import org.ifmc.qms.expression.engine.data.DataTypes;
import org.ifmc.qms.expression.engine.data.SingleData;
import org.ifmc.qms.expression.engine.exception.ExpressionEngineException;
import org.ifmc.qms.form.validation.FormData;
import org.ifmc.qms.form.validation.FormValidator;
import org.ifmc.qms.form.validation.FormValidatorFactory;
import org.ifmc.qms.hibernate.HibernateException;
import org.ifmc.qms.hibernate.SearchException;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;
import org.ifmc.qms.hibernate.dao.Order;
import org.ifmc.qms.project.Project;
import org.ifmc.qms.security.actions.PasswordRotator;
import org.ifmc.qms.security.ui.timeout.LoginTimeOutManager;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.topic.util.DataModelUtil;
import org.ifmc.qms.ui.forms.IForm;
import org.ifmc.qms.ui.forms.ScrolledFormContainer;
import org.ifmc.qms.ui.model.attribute.IListContentProvider;
import org.ifmc.qms.ui.model.attribute.adapter.DefaultAttributeListContentProvider;
import org.ifmc.qms.ui.model.attribute.adapter.DefaultComboBoxValueAdapter;
import org.ifmc.qms.ui.model.attribute.editor.CheckBoxEditor;
import org.ifmc.qms.ui.model.attribute.editor.CheckBoxFieldEditor;
import org.ifmc.qms.ui.model.attribute.editor.ComboBoxEditor;
import org.ifmc.qms.ui.model.attribute.editor.ComboBoxFieldEditor;
import org.ifmc.qms.ui.model.attribute.editor.DateEditor;
import org.ifmc.qms.ui.model.attribute.editor.DateFieldEditor;
import org.ifmc.qms.ui.model.attribute.editor.PhoneEditor;
import org.ifmc.qms.ui.model.attribute.editor.QMSFieldEditor;
import org.ifmc.qms.ui.model.attribute.editor.StringEditor;
import org.ifmc.qms.ui.widget.IWidgetSettings;
import org.ifmc.qms.util.DateUtils;
import org.ifmc.qms.util.EncryptionUtil;
import org.ifmc.qms.util.LogUtils;
import org.ifmc.qms.util.PerspectiveUtils;
import org.ifmc.qms.util.ProjectUtils;

public class UserEditor extends AbstractAdminEditor {

    public final static String USER_EDITOR_ID = "com.eldano.jhaven.admin.ui.editors.usereditor";	
    private ComboBoxFieldEditor providerComboFieldEditor;
    private ComboBoxFieldEditor branchComboFieldEditor;
    private CheckBoxEditor passwordResetEditor;
    private CheckBoxFieldEditor passwordResetFieldEditor;
    /**
     * Used only by collectUserEnteredData, which asks it to rotate the password of the user being
     * edited when the reset box is checked.
     */
    private PasswordRotator pwsRotator = new PasswordRotator();
    /**
     * resetRoles and resetRolesNew act on this field only when it is not null.
     */
    private ComboBoxEditor userTypeComboEditor = null;
    private StringEditor accountStatusEditor;

    private String[] userTypeList;
    /**
     * The record loaded from the selected table row, or null while a new user is being entered;
     * doSave uses null to choose between creating and updating.
     */
    private User user;
    /**
     * List model behind the table; save results are added to it for new users or reported as
     * changed for existing ones.
     */
    private AdminListModel userModel;
    private boolean viewOnly;
    /**
     * Display strings for the agency combo, rebuilt by getProviderList and read by ComboBoxAdapter
     * each time the combo asks for its items.
     */
    private List<String> providerList;
    /**
     * Display strings for the branch combo, rebuilt by getBranchList for the chosen agency;
     * ComboBoxAdapter replaces null with an empty list.
     */
    private List<String> branchList;

 // to populate the model
    private static final Model standardUserModel = getStandardModel("User");
    /**
     * Maps each agency display name shown in the combo to the provider id used to fetch the
     * Provider.
     */
    private HashMap<String, String> providerMap = new HashMap<String, String>();
    /**
     * Maps each branch display name shown in the combo to its Branch, whose id is used to reload
     * the record on save.
     */
    private HashMap<String, Branch> branchMap = new HashMap<String, Branch>();
    /**
     * Every field editor passed to registerFieldForHelp, keyed by its question name;
     * createPartControl walks it to set accessible descriptions.
     */
    private Map<String, QMSFieldEditor> cntrls = new HashMap<String, QMSFieldEditor>();

    /**
     * These headings also select the editors: RightForm copies its heading into detailType and
     * createRightFormEditors compares it with these constants.
     */
    public final static String USER_DETAIL = "User Detail * = Required Field";    
    public final static String PROVIDER_DETAIL = "Agency Detail";
    public final static String ACT_DETAIL = "Activation Detail";
    
    /**
     * The shared JFace font registry, in which init registers the bold font that
     * getTableColumnFont returns for locked rows.
     */
    private FontRegistry registry;
	
	private final String LOCKED_FONT = "locked-abstraction-font";

    /**
     * Guards the termination-date information dialog in validateTermDateForAbs; the dialog opens
     * only while this is false.
     */
    private boolean isTermUserValidationFired = false;
    
    /**
     * Kept so the traverse listener can tell whether focus is leaving the termination date, and so
     * the date text can be reset after a refused save or delete.
     */
    private DateFieldEditor terminationDateEditor;
    
	/**
	 * Filled lazily from the session attribute "USER" by getLoggedInUser; doSave also reads this
	 * field directly once getLoggedInUser has filled it.
	 */
	private User loggedInUser = null;
	private ArrayList<String> formFields = new ArrayList<String>();
	/**
	 * The three account status labels come from the message bundle; refreshGUIWithSavedData and
	 * collectUserEnteredData choose one for the read-only status field.
	 */
	private static final String userAccountStatusLocked = Messages.getString("UserEditor.AccountStatus.Locked.text");

	private static final String userAccountStatusNormal = Messages.getString("UserEditor.AccountStatus.Normal.text");

	private static final String userAccountStatusTerminated = Messages.getString("UserEditor.AccountStatus.TerminatedDate.text");

    /**
     * Set by RightForm.createClientArea immediately before createRightFormEditors runs, so it
     * always holds the heading of the form currently being built.
     */
    private String detailType;

	/**
	 * Compared, ignoring case, with the role description selected in the User Type combo during
	 * doSave.
	 */
	private String SYSTEM_ADMIN = "System Administrator";

	/* (non-Javadoc)
	 * @see org.eclipse.ui.part.EditorPart#createPartControl(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	public void createPartControl(Composite parent) {
		// Accessible descriptions below are set only for editors already in cntrls, so the field
		// editors have to exist once this call returns.
		super.createPartControl(parent);
		getFormPage().setTitle("User Information");
		/* set accessibility */
        Set<String> keys = cntrls.keySet();
        Iterator<String> iterator = keys.iterator();
        while (iterator.hasNext()) {
            String questionName = iterator.next();
            QMSFieldEditor editor = cntrls.get(questionName);
            // Each editor gets a description built from its question metadata; see
            // setAccessibleDesc.
            setAccessibleDesc(editor);
        }
	}
	
	/* (non-Javadoc)
	 * @see org.ifmc.qms.admin.editors.AbstractAdminEditor#createBottomForm()
	 */
	@Override
	public IForm createBottomForm() {
		// The three detail forms are added in this order, and each one's heading decides which
		// editors createRightFormEditors builds for it.
		super.createBottomForm();
		   // Create the form
        ScrolledFormContainer formContainer = new ScrolledFormContainer();
        getSplitFormContainer().setRightForm(formContainer);

         final RightForm rightForm1 = new RightForm(
                USER_DETAIL);
        formContainer.addForm(rightForm1);
        final RightForm rightForm2 = new RightForm(
                ACT_DETAIL);
        formContainer.addForm(rightForm2);
        final RightForm rightForm3 = new RightForm(
        		PROVIDER_DETAIL);
        formContainer.addForm(rightForm3);

        // Builds the registered forms inside the container; each RightForm then calls back into
        // createRightFormEditors through createClientArea.
        createRightForms(formContainer);
        return getSplitFormContainer();
	}

    /**
     * Builds the editors for the form named by detailType in a two-column grid, label first and
     * input second, which is why controls[1] receives the fill-horizontal layout. Each field
     * follows the same steps: text limit and label, registerFieldForHelp to attach question
     * metadata, layout, a change listener, and a validator under its question name. That name is
     * the key that getEditor and validationMap lookups use elsewhere in this class, so renaming it
     * here breaks loading, saving and validation. If detailType matches no constant, an empty
     * composite is returned.
     */
    public Control createRightFormEditors(Composite parent, IWidgetSettings iwidgetsettings){
    	
        // The view-only flag is read again each time a form is built.
        setViewOnly(DataModelUtil.isUserViewOnly());
        Composite comp = new Composite(parent, iwidgetsettings.getStyle("Composite.Style"));
        iwidgetsettings.setupControl(comp);
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 2;
        comp.setLayout(gridLayout);
        Control[] controls = null;
        if (this.detailType.equals(UserEditor.USER_DETAIL)) {
            StringEditor userIDEditor = new StringEditor(iwidgetsettings);
            // The user ID is limited to 20 characters; the first and last names use the same
            // limit.
            userIDEditor.setTextLimit(20);
            userIDEditor.setLabelText("User ID*");
            userIDEditor.setRequired(true);
            registerFieldForHelp(userIDEditor.getFieldEditor(parent), "USER_ID");
            controls = userIDEditor.getFieldEditor(comp).getControls(comp);
            controls[1].setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            userIDEditor.getInput().addValueChangeListener(new PropertyEditorChangeListener());
            registerValidator("USER_ID", userIDEditor,validationListener);
            
            StringEditor firstNameEditor = new StringEditor(iwidgetsettings);
            firstNameEditor.setTextLimit(20);
            firstNameEditor.setLabelText("First Name*");
            firstNameEditor.setRequired(true);

            registerFieldForHelp(firstNameEditor.getFieldEditor(parent), "USER_1ST_NAME");
            controls = firstNameEditor.getFieldEditor(comp).getControls(comp);
            controls[1].setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            firstNameEditor.getInput().addValueChangeListener(new PropertyEditorChangeListener());
            registerValidator("USER_1ST_NAME", firstNameEditor,validationListener);
            formFields.add("USER_1ST_NAME");
            
            StringEditor mInitialEditor = new StringEditor(iwidgetsettings);
            mInitialEditor.setTextLimit(8);
            mInitialEditor.setLabelText("Middle Name");

            registerFieldForHelp(mInitialEditor.getFieldEditor(parent), "USER_MDL_NAME");
            controls = mInitialEditor.getFieldEditor(comp).getControls(comp);
            controls[1].setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            mInitialEditor.getInput().addValueChangeListener(new PropertyEditorChangeListener());
            registerValidator("USER_MDL_NAME", mInitialEditor,validationListener);
            formFields.add("USER_MDL_NAME");
            
            StringEditor lastNameEditor = new StringEditor(iwidgetsettings);
            lastNameEditor.setTextLimit(20);
            lastNameEditor.setLabelText("Last Name*");
            lastNameEditor.setRequired(true);

            registerFieldForHelp(lastNameEditor.getFieldEditor(parent), "USER_LAST_NAME");
            controls = lastNameEditor.getFieldEditor(comp).getControls(comp);
            controls[1].setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            lastNameEditor.getInput().addValueChangeListener(new PropertyEditorChangeListener());
            registerValidator("USER_LAST_NAME", lastNameEditor,validationListener);
            formFields.add("USER_LAST_NAME");
            
            PhoneEditor phoneEditor = new PhoneEditor(iwidgetsettings);
            phoneEditor.setLabelText("Phone");
            phoneEditor.setTextLimit(15);

            registerFieldForHelp(phoneEditor.getFieldEditor(parent), "USER_PHNE_NUM");
            controls = phoneEditor.getFieldEditor(comp).getControls(comp);
            controls[1].setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            phoneEditor.getInput().addValueChangeListener(new PropertyEditorChangeListener());
            registerValidator("USER_PHNE_NUM", phoneEditor,validationListener);
            formFields.add("USER_PHNE_NUM");
            
            StringEditor extNumberEditor = new StringEditor(iwidgetsettings);
            extNumberEditor.setLabelText("Ext.");
            extNumberEditor.setTextLimit(8);

            registerFieldForHelp(extNumberEditor.getFieldEditor(parent), "USER_PHNE_EXTNS_NUM");
            controls = extNumberEditor.getFieldEditor(comp).getControls(comp);
            controls[1].setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            extNumberEditor.getInput().addValueChangeListener(new PropertyEditorChangeListener());
            registerValidator("USER_PHNE_EXTNS_NUM", extNumberEditor,validationListener);
            formFields.add("USER_PHNE_EXTNS_NUM");
            
            StringEditor emailEditor = new StringEditor(iwidgetsettings);
            emailEditor.setLabelText("Email");
            emailEditor.setTextLimit(50);
            registerFieldForHelp(emailEditor.getFieldEditor(parent), "USER_EMAIL_ADR_TXT");
            controls = emailEditor.getFieldEditor(comp).getControls(comp);
            controls[1].setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            emailEditor.getInput().addValueChangeListener(new PropertyEditorChangeListener());
            registerValidator("USER_EMAIL_ADR_TXT", emailEditor,validationListener);
            formFields.add("USER_EMAIL_ADR_TXT");
            
            GridData gridData = null;
            // The role combo draws its items from userTypeList, loaded in init, through the
            // "UserType" branch of ComboBoxAdapter.
            ComboBoxEditor userTypeComboEditor = new ComboBoxEditor(iwidgetsettings);
            userTypeComboEditor.setLabelText("User Type*");
            userTypeComboEditor.setRequired(true);
            userTypeComboEditor.setInput(new ComboBoxAdapter("UserType"));
            ComboBoxFieldEditor userTypeComboFieldEditor = (ComboBoxFieldEditor)userTypeComboEditor.getFieldEditor(comp);
            userTypeComboFieldEditor.setEnabled(true);
            userTypeComboFieldEditor.setDropDown(true);
            registerFieldForHelp(userTypeComboEditor.getFieldEditor(comp), "USER_ROLE_ID");
            controls = userTypeComboFieldEditor.getControls(comp);
            gridData = new GridData(GridData.FILL_HORIZONTAL);
            // A fixed height and width keep the drop-down list at a set size rather than
            // stretching with the column.
            gridData.heightHint = 60;
            gridData.widthHint = 145;
            controls[1].setLayoutData(gridData);
            userTypeComboEditor.getInput().addValueChangeListener(new PropertyEditorChangeListener());
            registerValidator("USER_ROLE_ID", userTypeComboEditor,validationListener);
            formFields.add("USER_ROLE_ID");
            
            /**
             *  This should only ever be seen, if it is at all, when a user record is being viewed.
             *  viewable & enable state are controlled by various business rules - at the time of 
             *  selecting a user. 
             */
            passwordResetEditor = new CheckBoxEditor(iwidgetsettings);
            passwordResetEditor.setLabelText("Reset Password/Unlock The Account");
            passwordResetFieldEditor = (CheckBoxFieldEditor)passwordResetEditor.getFieldEditor(comp);
            registerFieldForHelp(passwordResetEditor.getFieldEditor(parent), "PASSWORD_RESET");
            controls = passwordResetFieldEditor.getControls(comp);
            // The visible text comes from the label column; the checkbox itself is the first
            // control and is aligned to the start of its cell.
            passwordResetFieldEditor.setLabelText("");
            gridData = new GridData();
            gridData.horizontalAlignment = GridData.BEGINNING;
            controls[0].setLayoutData(gridData);
            passwordResetEditor.getInput().addValueChangeListener(new PropertyEditorChangeListener());

        }
        else if (this.detailType.equals(UserEditor.ACT_DETAIL)) {
            // The activation date is required; collectUserEnteredData and doSave parse it with the
            // pattern MM-dd-yyyy.
            DateEditor dateEditor = new DateEditor(iwidgetsettings);

            dateEditor.setLabelText("Activation Date*");
            dateEditor.setRequired(true);

            registerFieldForHelp(dateEditor.getFieldEditor(parent), "USER_ACTVTN_DT");
            controls = dateEditor.getFieldEditor(comp).getControls(comp);
            dateEditor.getInput().addValueChangeListener(new PropertyEditorChangeListener());
            registerValidator("USER_ACTVTN_DT", dateEditor,validationListener);

            DateEditor termDateEditor = new DateEditor(iwidgetsettings);
           
            termDateEditor.setLabelText("Termination Date");
            // The field editor is stored, not the DateEditor, because the traverse listener
            // compares its focus control and doSave and delete reset its text.
            this.terminationDateEditor = (DateFieldEditor) termDateEditor.getFieldEditor(comp);

            registerFieldForHelp(termDateEditor.getFieldEditor(parent), "USER_TRMNTN_DT");
            controls = this.terminationDateEditor.getControls(comp);
            termDateEditor.getInput().addValueChangeListener(new PropertyEditorChangeListener());
            /* the termination date gets its own traverse validation (dates and user role) */
            registerValidator("USER_TRMNTN_DT", termDateEditor,new TermDatesAndUserRoleTraverseListener());
            // Shown read-only; refreshGUIWithSavedData, collectUserEnteredData and createNew write
            // Normal, Terminated or Locked into it.
            accountStatusEditor = new StringEditor(iwidgetsettings);
            accountStatusEditor.setLabelText("Account Status");

            registerFieldForHelp(accountStatusEditor.getFieldEditor(parent), "USER_ACCT_STATUS");
            Control[] lockEditorCtl = accountStatusEditor.getFieldEditor(comp).getControls(comp);
            lockEditorCtl[1].setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            accountStatusEditor.getInput().addValueChangeListener(new PropertyEditorChangeListener());
            registerValidator("USER_ACCT_STATUS", accountStatusEditor,validationListener);
            formFields.add("USER_ACCT_STATUS");
        }
        else if (this.detailType.equals(UserEditor.PROVIDER_DETAIL)) {
            ComboBoxEditor providerComboEditor = new ComboBoxEditor(iwidgetsettings);
            GridData gridData = null;
            providerComboEditor.setLabelText("Agency*");
            providerComboEditor.setRequired(true);
            providerComboEditor.setInput(new ComboBoxAdapter("Provider"));
            // Stored in a field because collectUserEnteredData reads the combo text directly, and
            // populateProviderList replaces its items and selection.
            providerComboFieldEditor = (ComboBoxFieldEditor)providerComboEditor.getFieldEditor(comp);
            providerComboFieldEditor.setEnabled(true);
            providerComboFieldEditor.setDropDown(true);
            registerFieldForHelp(providerComboFieldEditor, "USER_PROVIDER");
            controls = providerComboFieldEditor.getControls(comp);
            gridData = new GridData(GridData.FILL_HORIZONTAL);
            gridData.widthHint = 145;
            controls[1].setLayoutData(gridData);
            providerComboEditor.getInput().addValueChangeListener(new PropertyEditorChangeListener());
            registerValidator("USER_PROVIDER", providerComboEditor,validationListener);
            // Choosing an agency rebuilds the branch combo for that provider: display name, then
            // id through providerMap, then the first Provider AdminManager returns for that id,
            // passed to getBranchList. When the name has no id, getBranchList receives null.
            providerComboFieldEditor.getComboField().addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
			    	try {
		                String selectedProvider = getEditor("USER_PROVIDER").getValue().toString();
				    	if (selectedProvider.length() > 0) {
		                    Provider p = null;
		                    if (selectedProvider != null) {
		                        String providerId = providerMap.get(selectedProvider);
		                        if (providerId != null) {
		                            Collection<Provider> providers = AdminManager.getInstance().getProvidersWithId(providerId);
		                            if (!providers.isEmpty()) {
		                                p = providers.iterator().next();
		                            }
		                        }
		                    }
		                    getBranchList(p);
		    	        } else {
		                	// With no agency chosen the branch choices are cleared, so no branch
		                	// from a previous agency stays selectable.
		                	branchComboFieldEditor.getComboField().removeAll();
		    	        }
			        } catch (Exception ess) {
		                // A failure is printed and the branch combo keeps its previous items.
		                ess.printStackTrace();
			        }	    		        			        
	            };
            });
            gridData = null;

            ComboBoxEditor branchComboEditor = new ComboBoxEditor(iwidgetsettings);
            branchComboEditor.setLabelText("Branch");
            // The branch is optional; doSave only warns when it is left blank.
            branchComboEditor.setRequired(false);
            branchComboEditor.setInput(new ComboBoxAdapter("Branch"));
            // Stored in a field because getBranchList, collectUserEnteredData, populateBranchList
            // and createNew change its items or read its text.
            branchComboFieldEditor = (ComboBoxFieldEditor)branchComboEditor.getFieldEditor(comp);
            branchComboFieldEditor.setEnabled(true);
            branchComboFieldEditor.setDropDown(true);
            registerFieldForHelp(branchComboEditor.getFieldEditor(comp), "USER_BRANCH");
            controls = branchComboFieldEditor.getControls(comp);
            gridData = new GridData(GridData.FILL_HORIZONTAL);
            gridData.heightHint = 60;
            gridData.widthHint = 145;
            controls[1].setLayoutData(gridData);
            branchComboEditor.getInput().addValueChangeListener(new PropertyEditorChangeListener());
            registerValidator("USER_BRANCH", branchComboEditor,validationListener);
            formFields.add("USER_BRANCH");
        }
    	return comp;
    }

    /**
     * Builds the screen-reader text for one field from the message key "User508." plus the
     * upper-cased question name, then appends the maximum length and a required note when the
     * question defines them. For example, a question with a max length of "20" that is required
     * ends with "This field has a max length of 20. This is a required field."
     */
    private void setAccessibleDesc(QMSFieldEditor qmsFieldEditor) {
        String qName = qmsFieldEditor.getQuestion().getName();
        String msg508 = Messages.getString("User508." + qName.toUpperCase());
        if (qmsFieldEditor.getQuestion().getMaxLength() != null
                && qmsFieldEditor.getQuestion().getMaxLength().length() > 0) {
            msg508 +=  (" This field has a max length of " + qmsFieldEditor.getQuestion().getMaxLength() + ".");
        }
        if (qmsFieldEditor.getQuestion().getRequired() == Decision.TRUE) {
            msg508 += (" This is a required field.");
        }
        qmsFieldEditor.setAccessibleDescription(msg508);
    }

    /**
     * Finds the branches whose provider equals the given one, sorted by branchId in ascending
     * order.
     */
    public Collection<Branch> getBranchCollection(Provider provider) throws SearchException{
    	BranchDAO branchDAO = new BranchDAO();
    	CriteriaQuery query = new CriteriaQuery();
    	query.add(Restrictions.eq("provider", provider));
    	query.add(Order.asc("branchId"));
    	return branchDAO.find(query);
    }

    /* Validates the termination/activation dates and the user role when tabbing out of a field */
    class TermDatesAndUserRoleTraverseListener  implements TraverseListener {
        /**
         * Runs only when TAB moves focus out of a registered field. Leaving the termination date
         * validates that date, the selected role and the user ID; leaving any other field
         * validates only the role and the ID. The entered termination and activation dates are
         * then checked against the three-year limit. Any error opens a dialog and cancels the
         * traversal so focus stays put; otherwise leaving the termination date may show an
         * information dialog about assessments.
         */
        public void keyTraversed(TraverseEvent e) {
        	// make sure use tab key to traverse. 
            if (e.keyCode != SWT.TAB) return;
           
        	try {
       	// The event source is compared with the termination date's focus control to pick which
       	// fields go into the validation map.
       	Control source = (Control) e.getSource();
        Map<String, FormData> valueMap = new LinkedHashMap<String, FormData>();
        if (source == terminationDateEditor.getFocusControl()) {
       		try {
            	// The termination date is passed as Date-typed data; if building it fails the
            	// error is printed and the date is left out of the validation map.
            	FormData termFD = new FormData(new SingleData(getStringValue(validationMap.get("USER_TRMNTN_DT")), DataTypes.Type.Date));
                valueMap.put("USER_TRMNTN_DT", termFD);
           	} catch (Exception pe) {
               	pe.printStackTrace();
           	}
   		   
       		String selectedRoles = getEditor("USER_ROLE_ID").getValue().toString();
        	valueMap.put("USER_ROLE_ID", new FormData(new SingleData(selectedRoles, DataTypes.Type.String),Boolean.FALSE));
       		valueMap.put("USER_ID", new FormData(new SingleData(getStringValue(validationMap.get("USER_ID")), DataTypes.Type.String),Boolean.FALSE));
       	}
       	else {
       		valueMap.put("USER_ROLE_ID",getSingleData(validationMap.get("USER_ROLE_ID")));
       		valueMap.put("USER_ID", new FormData(new SingleData(getStringValue(validationMap.get("USER_ID")), DataTypes.Type.String),Boolean.FALSE));
       	}
   		// The validator from getFormvalidator checks only the fields placed in valueMap, in
   		// insertion order.
   		String error = validateFields(valueMap);
		Date date = null;
		// The day before the entered date is what gets measured. If dayBefore cannot parse the
		// text it returns null, parse then throws, and the catch leaves date null.
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
		try {
			String d = getStringValue(validationMap.get("USER_TRMNTN_DT"));
			if (d != null && d.length() > 0) {
				date = sdf.parse(dayBefore(d));
			} else
				date = null;
		} catch (Exception e1) {
			e1.printStackTrace();
		}
        float ageYear = AgeCalculation.getFutureYearDiff(date);
        // Three years or more produces the termination message; it is appended after a newline
        // when validation already reported errors.
        if (ageYear >= 3) {
        	if (error != null && error.length() > 0) 
        		error += "\n" + ("03990019 Termination Date cannot be later than 3 years from today.");
        	else
        		error = "03990019 Termination Date cannot be later than 3 years from today.";
        }
		Date date1 = null;
		SimpleDateFormat sdf1 = new SimpleDateFormat("MM-dd-yyyy");
		try {
			String d = getStringValue(validationMap.get("USER_ACTVTN_DT"));
			if (d != null && d.length() > 0) {
				date1 = sdf1.parse(dayBefore(d));				
			} else
				date1 = null;
		} catch (Exception e1) {
			e1.printStackTrace();
		}
        // Same measurement as for the termination date, using the day before the entered
        // activation date.
        float ageYear1 = AgeCalculation.getFutureYearDiff(date1);
        System.out.println("act dt diff: " + ageYear1);
        
        if (ageYear1 >= 3) {
        	if (error != null && error.length() > 0) 
        		error += "\n" + ("03990014 Activation Date cannot be later than 3 years from today.");
        	else
        		error = "03990014 Activation Date cannot be later than 3 years from today.";
        }
        
        // Setting doit to false keeps focus in the field, and selecting all of its text lets the
        // user type over the rejected value.
        if (error != null) openError(error);
    	e.doit = (error == null);
    	if (!e.doit) {
            if (source instanceof Text) {
                ((Text) source).selectAll();
            }
        }
    	else { 
        	// The flag is cleared just before the call so the dialog's guard passes whenever TAB
        	// leaves a valid termination date, and it is set again afterwards.
        	if (source == terminationDateEditor.getFocusControl()) {
        		isTermUserValidationFired = false;
        		validateTermDateForAbs();
        		isTermUserValidationFired = true;
        	}
        }
        	} catch (Exception ee) {ee.printStackTrace();}
      }
        
     }
    /**
     * Shows an information dialog once a termination date has been entered, unless the session
     * attribute "forceAutoSaveAll" is the string "true"; errors are printed and ignored.
     */
    private void validateTermDateForAbs() {
    	try {
    		 ISession forceAutoSaveAllSession = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
    			String forceAutoSaveAll = (String) forceAutoSaveAllSession.getAttribute("forceAutoSaveAll");

    	if (!isTermUserValidationFired && terminationDateEditor.getDate() != null && !StringUtils.equals(forceAutoSaveAll, Boolean.TRUE.toString())) {
    			// Clears the shared default dialog image so the information box opens without it.
    			MessageDialog.setDefaultImage(null);
     			
                MessageDialog.openInformation(getEditorSite().getShell(),
                "Termination Date", "An assessment associated with a terminated User ID will update \n" +
                                "to an active User ID when an active user opens an assessment.");
    	}
    	} catch (Exception e) {e.printStackTrace();}
    }
	/**
	 * Locked users appear in the bold font registered in init; everything else uses the default
	 * column font.
	 */
	@Override
	public Font getTableColumnFont(Object element, int columnIndex) {
		if (isLocked((UserLT) element))
			return registry.get(LOCKED_FONT);
		return super.getTableColumnFont(element, columnIndex);
	}
	
	/**
	 * A row counts as locked once either the password lock counter or the security question lock
	 * counter reaches 3; for example counters 3 and 0 give true, and 2 and 2 give false.
	 */
	private boolean isLocked(UserLT user) {
		if (user.getLockCounter() < 3 && user.getSecurityQuestionLockCounter() < 3)
			return false;
		return true;
	}	

	/**
	 * Returns true only in client mode when the loaded user's row is locked and the first row lock
	 * belongs to a different user ID, compared ignoring case; in that case an error naming the
	 * lock holder is shown. No loaded user, a user without an ID, or a lock held by the current
	 * user all give false. doSave and delete stop when this returns true.
	 */
	private boolean isLocked() {
		
		if (user == null)
			return false;
		if (user.getId() == null)
		  return false;

		// client comes from the base editor and controls whether row locking is used at all.
		AdminLockTableUtil rltu = new AdminLockTableUtil(user.getId(),"user", client);
		if (client && rltu.isLocked()) {
			String lockedUser = "";
			List<LockTable> rowLocks = LockTableUtil.getRowLocks(user.getId(), "user", false);
			if (rowLocks != null && rowLocks.size() > 0) {
				LockTable lockTable = rowLocks.get(0);
				lockedUser = lockTable.getUserId();
				// A lock held by the logged-in user does not block that user's own save or delete.
				if (lockedUser.equalsIgnoreCase(getLoggedInUser().getId())) {
					return false;
				} else {
					MessageBox messageBoxErr = new MessageBox(getSite().getShell(), SWT.ICON_ERROR);
					messageBoxErr.setText(Messages.getString("UserEditor.RowLock.label"));
					messageBoxErr.setMessage(MessageFormat.format(Messages.getString("UserEditor.RowLock.message"), lockedUser));
					messageBoxErr.open();
					return true;
				}
			}
		} else 
			return false;
		return false;
	}	

	/* (non-Javadoc)
	 * @see org.ifmc.qms.admin.editors.AbstractAdminEditor#refreshDataOnSelectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent)
	 */
	public void refreshDataOnSelectionChanged(SelectionChangedEvent event) {
		// Loads the full User for the selected row, fills the detail editors, re-enables the
		// termination date, and in client mode releases the previous lock and locks this record
		// unless the current user already holds it.
		IStructuredSelection ssel = (IStructuredSelection) event.getSelection();
		UserLT userLT = (UserLT) ssel.getFirstElement();
		try {
			// The user field is replaced even when the lookup returns null, which makes the editor
			// treat the next save as a new record.
			user = CommonManager.newInstance().findUserByUserId(userLT.getId());
            if (user != null)
            	refreshGUIWithSavedData(user);			
            terminationDateEditor.setEditable(true);
            terminationDateEditor.getImageControl().setEnabled(true);
            AdminLockTableUtil rltu = new AdminLockTableUtil(user == null ? null : user.getId(),"user", client);
            if (client && user != null && !rltu.isLockedByCurrentUser()) {
				rltu.doRecordUnlock(getSite().getWorkbenchWindow().getShell(), getLoggedInUser());
				rltu.doRecordLockIfNotLocked();
            }
            // Dirty is cleared last, so the values just loaded start out as the unchanged state.
            setDirty(false);
		} catch (SearchException se) {
			// A failed lookup is reported and the editors keep whatever they showed before.
			ExceptionHandler.handleException(se, true);
		}
	}

	/* (non-Javadoc)
	 * @see org.ifmc.qms.admin.editors.AbstractAdminEditor#refreshGUIWithSavedData(java.lang.Object)
	 */
	public void refreshGUIWithSavedData(Object obj) {
    	// Fills the editors only when the given user has the same ID as the selected row, ignoring
    	// case; otherwise nothing changes, not even the user field. Account status starts as
    	// Normal, becomes Terminated when the termination date has passed, and becomes Locked when
    	// either lock counter reaches 3, so Locked wins over Terminated.
    	User user = (User) obj;
    	IStructuredSelection selection = (IStructuredSelection)getTableViewer().getSelection();
    	UserLT selUsr = (UserLT) selection.getFirstElement();
        if (user != null && selUsr != null &&  selUsr.getId().equalsIgnoreCase(user.getId())) {
        	getEditor("USER_ID").setValue(user.getId());
            getEditor("USER_1ST_NAME").setValue(user.getFirstName());
            getEditor("USER_MDL_NAME").setValue(user.getMiddleName());
            getEditor("USER_LAST_NAME").setValue(user.getLastName());
            getEditor("USER_PHNE_NUM").setValue(user.getPhoneNumber());
            getEditor("USER_PHNE_EXTNS_NUM").setValue(user.getPhoneExtension());
            getEditor("USER_EMAIL_ADR_TXT").setValue(user.getEmail());
            // A missing role clears the combo; otherwise the combo shows the role description, the
            // same text collectUserEnteredData later looks up.
            SecurityRole securityRole = user.getSecurityRole();
            if (securityRole == null) {
            	getEditor("USER_ROLE_ID").setValue(null);
            } else {
            	getEditor("USER_ROLE_ID").setValue(securityRole.getDescription());
            }
            String accountStatusStr = userAccountStatusNormal;
            Provider p = user.getProvider();
            resetRoles();
            if (p == null) {
                getEditor("USER_PROVIDER").setValue(null);
            } else {
                getEditor("USER_PROVIDER").setValue(AdminUtil.getSingleDisplayProviderName(p));
            }
            try {
				// The branch items are rebuilt for the user's provider before the branch value is
				// set, so the value can match an item in the list.
				getBranchList(p);
			} catch (SearchException e1) {
				e1.printStackTrace();
			}
            Branch thisBranch = user.getBranch();
            resetRoles();
            if (thisBranch == null) {
                getEditor("USER_BRANCH").setValue(null);
            } else {
                getEditor("USER_BRANCH").setValue(AdminUtil.getSingleDisplayBranchNameForDropdown(thisBranch));
            }
			Date actDate = user.getActivationDate();
			String result = "";
			try {
                if (actDate != null) {
                    // Dates are shown as MM-dd-yyyy, the same pattern collectUserEnteredData uses
                    // to parse them back.
                    result = new SimpleDateFormat("MM-dd-yyyy").format(actDate);
                }
            } catch (Exception e) {

            }

            getEditor("USER_ACTVTN_DT").setValue(result);
            
            Date termDate = user.getTerminationDate();
            String termDateStr = "";
            try {
                if (termDate != null) {
                    termDateStr = new SimpleDateFormat("MM-dd-yyyy").format(termDate);
                }
            } catch (Exception e) {

            }
            //Account status update here
            if(termDate != null && new Date().after(termDate))
            	accountStatusStr = userAccountStatusTerminated;
            
                
            getEditor("USER_TRMNTN_DT").setValue(termDateStr);
            //password reset/unlock state

           boolean isPasswordLockCounterLocked = user.getLockCounter() >= 3;
           boolean isSecurityQuestionLockCounterLocked = user.getSecurityQuestionLockCounter() >= 3;
           // A reset is needed when either lock counter is at 3 or more, when no password is
           // stored, or when the stored password differs from SecurityManager's encryption of the
           // user ID.
           boolean needsReset = 
        	 			 isPasswordLockCounterLocked 
                         || isSecurityQuestionLockCounterLocked
                         || user.getPassword()  == null
                         || !org.ifmc.qms.security.manager.SecurityManager.newInstance().encrypt(user.getId()).equals(user.getPassword());
           // Only a System Administrator or an application-role user may reset, and only when a
           // reset is needed.
           boolean canReset = (AdminUtil.isUserSystemAdmin(getLoggedInUser()) ||
                   AdminUtil.isUserApplicationRole(getLoggedInUser()))
                   && needsReset;
            // The box appears checked when no reset is needed, and it is enabled only when a reset
            // is both needed and allowed.
            passwordResetFieldEditor.setBooleanValue(!needsReset);
            passwordResetFieldEditor.setEnabled(canReset);

          //Account status update here
            if(isPasswordLockCounterLocked || isSecurityQuestionLockCounterLocked)
            	accountStatusStr = userAccountStatusLocked;
            
            accountStatusEditor.setValue(accountStatusStr);
            // Status is display-only; it is never edited by the user.
            accountStatusEditor.getFieldEditor(null).setEditable(false);;
            // The ID of an existing user is shown read-only.
            if(getEditor("USER_ID") != null) {
        	  getEditor("USER_ID").getFieldEditor(null).setEditable(false);
        	}
            else {
                  getEditor("USER_ID").getFieldEditor(null).setEditable(true);
	              getEditor("USER_ID").getFieldEditor(null).setEnabled(true);		
        }
        // The user field now holds the same object passed in, which later saves update.
        setUser(user);
      }
	}
	
	/**
	 * Returns true when removing the given user would leave no administrator without a termination
	 * date. It counts stored users with AdminUtil.SYSTEM_ADMIN_ROLE_ID and those among them with a
	 * termination date, then adds one to the second count for the user being deleted. For example,
	 * 3 administrators with 2 of them terminated and the deleted user not terminated gives 3 == 2
	 * + 1, so the delete is refused.
	 */
	private boolean lastWithoutTerminationDateAtDelete(UserLT user) {
		boolean retVal = false;
		try	{
			UserDAO userDao = new UserDAO();
			List<User> lstUser = new ArrayList<User>();
			lstUser.addAll(userDao.find());
			int numSysAdmins = 0;
			int numSysAdminsWithTermDt = 0;
			if (lstUser != null && lstUser.size() > 0)
				for (int i=0;i<lstUser.size();i++) {
					if (lstUser.get(i).getSecurityRole().getId().equals(AdminUtil.SYSTEM_ADMIN_ROLE_ID)) {
						numSysAdmins++;
						if (lstUser.get(i).getTerminationDate() != null) {
							numSysAdminsWithTermDt++;

						}
					}
				} 
			if (user.getTerminationDate() == null && numSysAdmins >= 1 && numSysAdmins == ++numSysAdminsWithTermDt) {
				retVal = true;
			}
		} catch (Exception e) {}
		return retVal;
	}
	
	/**
	 * Returns true when the save would leave no administrator without a termination date, judged
	 * from the form values against every other stored user with AdminUtil.SYSTEM_ADMIN_ROLE_ID.
	 * Any exception gives false.
	 */
	private boolean lastWithoutTerminationDateAtSave()	{
		boolean retVal = true;
		// A fresh User receives the form values so the loaded record is not modified by this
		// check.
		User userBeingAddedOrUpdated = new User();
		Date userBeingAddedOrUpdatedTermDt = null;
		try	{
			// collectUserEnteredData also updates the account status and role editors and, when
			// the reset box is checked for another user, calls the password rotator on this
			// temporary object.
			collectUserEnteredData(userBeingAddedOrUpdated);
			userBeingAddedOrUpdatedTermDt = userBeingAddedOrUpdated.getTerminationDate();
		} catch (Exception e1)
		{
			e1.printStackTrace();
		}
		try	{
			UserDAO userDao = new UserDAO();
			List<User> lstUser = new ArrayList<User>();
			lstUser.addAll(userDao.find());
			int numSysAdmins = 0;
			int numSysAdminsWithTermDt = 0;
			// Each counted user must have a security role; a null role throws and the outer catch
			// returns false. The loaded record is left out: the form holds its new values.
			if (lstUser != null && lstUser.size() > 0) {
				for (int i=0;i<lstUser.size();i++) {
					if (lstUser.get(i).getSecurityRole().getId().equals(AdminUtil.SYSTEM_ADMIN_ROLE_ID) && !lstUser.get(i).equals(getUser())) {
						numSysAdmins++;
						if (lstUser.get(i).getTerminationDate() != null) {
							numSysAdminsWithTermDt++;
						}
					}
				} 
			}
			else {
				// With no stored users at all, saving an administrator who already has a
				// termination date is refused.
				if (userBeingAddedOrUpdated.getSecurityRole().getId().equals(AdminUtil.SYSTEM_ADMIN_ROLE_ID) && userBeingAddedOrUpdatedTermDt != null) {
					return true;
				}
			}
			// No other administrators exist, and the form sets an administrator with a termination
			// date, so nobody would be left without one.
			if (numSysAdmins == 0 && userBeingAddedOrUpdated.getSecurityRole().getId().equals(AdminUtil.SYSTEM_ADMIN_ROLE_ID) && userBeingAddedOrUpdatedTermDt != null) {
				return true;
			}
			else if (numSysAdmins ==  numSysAdminsWithTermDt && userBeingAddedOrUpdated.getSecurityRole().getId().equals(AdminUtil.SYSTEM_ADMIN_ROLE_ID)) {
				// Every other stored user with role id "7" already has a termination date; refuse
				// only when the loaded record had none and the form now sets one. This needs a loaded
				// record, so a new user here throws and the catch returns false.
				if (getUser().getTerminationDate() == null && userBeingAddedOrUpdated.getTerminationDate() != null) {
					return true;
				}
				else
					retVal = false;
			}
			else if (numSysAdmins > numSysAdminsWithTermDt) {
				retVal = false;
			}
			else
			{
				if (userBeingAddedOrUpdated.getSecurityRole().getId().equals(AdminUtil.SYSTEM_ADMIN_ROLE_ID) && userBeingAddedOrUpdatedTermDt != null) {
					return true;
				}
				else
				{
					retVal = false;
				}
			} 
		} catch (Exception e) {
			return false;
		}
		return retVal;
	}
	
	/**
	 * Returns true when the loaded user holds AdminUtil.SYSTEM_ADMIN_ROLE_ID, the form selects a
	 * different role, and this is the only administrator without a termination date. No loaded
	 * user, an unchanged role, or any exception gives false.
	 */
	private boolean lastWithoutTerminationDateAtSecurityRoleChange()	{
		boolean retVal = true;
		try	{
			User user = new User();
			if(getUser() == null)
		      return false;
			user = getUser();
			User tmpUser = new User();
			// The form values go into a separate object so the loaded role can be compared with
			// the newly selected one.
			collectUserEnteredData(tmpUser);

			if (user.getSecurityRole().getId().equals(AdminUtil.SYSTEM_ADMIN_ROLE_ID) && !tmpUser.getSecurityRole().getId().equals(AdminUtil.SYSTEM_ADMIN_ROLE_ID)) {
				UserDAO userDao = new UserDAO();
				List<User> lstUser = new ArrayList<User>();
				lstUser.addAll(userDao.find());
				int numSysAdmins = 0;
				int numSysAdminsWithTermDt = 0;
				if (lstUser != null && lstUser.size() > 0) {
					for (int i=0;i<lstUser.size();i++) {
						if (lstUser.get(i).getSecurityRole().getId().equals(AdminUtil.SYSTEM_ADMIN_ROLE_ID)) {
							numSysAdmins++;
							if (lstUser.get(i).getTerminationDate() != null) {
								numSysAdminsWithTermDt++;
							}
						}
					}
				}
				// Only a user without a termination date is checked; the pre-decrement leaves this
				// user out of the role id "7" count. Example: two such users, the other with a
				// termination date; after the decrement 1 == 1, so the change is refused because
				// no one with that role would be left without a termination date.
				if (user.getTerminationDate() == null && --numSysAdmins == numSysAdminsWithTermDt) {
					return true;
				}
				else {
					retVal = false;
				}
			}
			else
				retVal=false;
		} catch (Exception e) {
			return false;
		}
		return retVal;
	}

	/* (non-Javadoc)
	 * @see org.ifmc.qms.admin.editors.AbstractAdminEditor#doSave(org.eclipse.core.runtime.IProgressMonitor)
	 */
	public void doSave(IProgressMonitor monitor) {
		// Runs these checks in order and stops at the first one that fails: row lock, the
		// accessibility confirmation, session timeout, field validation and the three-year limits,
		// then the administrator and self-edit rules, and for new users duplicate IDs. Only after
		// all of them does it save. Marking the monitor canceled reports that nothing was saved.
		int rc = 0;
		ISession session = null;
		String forceAutoSaveAll = "";
		String enable508 = "";		

		if (isLocked()) {
			monitor.setCanceled(true);
			return;
		}

        session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
        forceAutoSaveAll = (String) session.getAttribute("forceAutoSaveAll");
        enable508 = (String) session.getAttribute("enable508features");		
		
		// The accessibility dialog runs only when "enable508features" is "true" and forced
		// auto-save-all is not. A result of 2 cancels the save, -1 returns without canceling, and
		// 0 later closes the window after a successful save.
		if (StringUtils.equals(enable508, Boolean.TRUE.toString()) && !StringUtils.equals(forceAutoSaveAll, Boolean.TRUE.toString())) {
			rc = save508Dialog();
			if (rc == 2) {
				monitor.setCanceled(true);
				return;
			}
			else if (rc == -1) return;
		}
		try {
			// A timed-out session returns without saving and without marking the monitor canceled.
			if(LoginTimeOutManager.isSessionTimedOut())
				return;
			// Validates every field registered in validationMap through the override below; the
			// two date checks then append their own messages.
			String error = validateFields();
			Date date = null;
			SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
			try {
				String d = getStringValue(validationMap.get("USER_TRMNTN_DT"));
				if (d != null && d.length() > 0) {
					date = sdf.parse(dayBefore(d));
				} else
					date = null;
			} catch (Exception e1) {
				e1.printStackTrace();
			}
	        float ageYear = AgeCalculation.getFutureYearDiff(date);
	        if (ageYear >= 3) {
	        	if (error != null && error.length() > 0) 
	        		error += "\n" + ("03990019 Termination Date cannot be later than 3 years from today.");
	        	else
	        		error = "03990019 Termination Date cannot be later than 3 years from today.";
	        }
			Date date1 = null;
			SimpleDateFormat sdf1 = new SimpleDateFormat("MM-dd-yyyy");
			try {
				String d = getStringValue(validationMap.get("USER_ACTVTN_DT"));
				if (d != null && d.length() > 0) {
					date1 = sdf1.parse(dayBefore(d));				
				} else
					date1 = null;
			} catch (Exception e1) {
				e1.printStackTrace();
			}
	        float ageYear1 = AgeCalculation.getFutureYearDiff(date1);
	    	System.out.println("act dt diff: " + ageYear1);
	        
	        if (ageYear1 >= 3) {
	        	if (error != null && error.length() > 0) 
	        		error += "\n" + ("03990014 Activation Date cannot be later than 3 years from today.");
	        	else
	        		error = "03990014 Activation Date cannot be later than 3 years from today.";
	        }
			
			if (error != null) {
				openError(error);
				monitor.setCanceled(true);
				return;
			}  
			isTermUserValidationFired = false;
			String userRole = (String) getEditor("USER_ROLE_ID").getValue();
			String userId = (String) getEditor("USER_ID").getValue();
			String branch = (String) getEditor("USER_BRANCH").getValue();
			// The activation date is parsed strictly here; text that cannot be parsed throws, and
			// the outer catch reports it and cancels the save.
			Date activationDate = new SimpleDateFormat("MM-dd-yyyy").parse((String) getEditor("USER_ACTVTN_DT").getValue());
			UserDAO userDao = new UserDAO();
			List<User> lstUser = new ArrayList<User>();
			lstUser.addAll(userDao.find());
			boolean adminExists = false;

			int numSysAdmins = 0;
			SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy");
			// Formatting and parsing back drops the time of day, so today and the logged-in user's
			// activation date compare as whole days.
			Date today = dateFormat.parse(dateFormat.format(new Date()));
			Date actDate = dateFormat.parse(dateFormat.format(getLoggedInUser().getActivationDate()));
			// The loop stops at the second administrator, so numSysAdmins ends as 0, 1 or 2; the
			// later rules only need to tell none, one and more than one apart.
			if (lstUser != null && lstUser.size() > 0)
				for (int i=0;i<lstUser.size();i++) {
					if (lstUser.get(i).getSecurityRole().getId().equals(AdminUtil.SYSTEM_ADMIN_ROLE_ID)) {
						adminExists = true;
						if (++numSysAdmins > 1)
							break;
					}
				} 

			// A future activation date is refused only when there is no administrator at all and
			// the selected role is the System Administrator description.
			if (today.before(activationDate) && !adminExists && userRole.equalsIgnoreCase(SYSTEM_ADMIN)) {
				MessageDialog.openError(getSite().getShell(), "Future Date", "No future dates are allowed for current System Administrator user.");
				monitor.setCanceled(true);
				return;			
			}
			// Of the two termination rules, the save-time rule is checked first; the role-change
			// rule runs only when that one passes.
			if (lastWithoutTerminationDateAtSave()) {
				MessageDialog.openError(getSite().getShell(), "Termination Date", "At least one administrator with no termination date required.");    	
				// The termination date text is reset to its blank pattern so the refused value
				// does not stay in the field.
				terminationDateEditor.setStringValue("  -  -    ");
				monitor.setCanceled(true);
				return;
			}
			else if (lastWithoutTerminationDateAtSecurityRoleChange()) {
				MessageDialog.openError(getSite().getShell(), "Termination Date", "At least one administrator with no termination date required.  You cannot change this user's security role as it is the only administrator without a termination date.");    	
				terminationDateEditor.setStringValue("  -  -    ");
				monitor.setCanceled(true);
				return;
			}
			else if (numSysAdmins < 1 && !userRole.equalsIgnoreCase(SYSTEM_ADMIN)) {
				MessageDialog.openError(getSite().getShell(), "Admin Required", "At least one System Administrator is required for the JHAVEN application.");    	
				monitor.setCanceled(true);
				return;
			}else if (loggedInUser.getSecurityRole().getId().equals(AdminUtil.SYSTEM_ADMIN_ROLE_ID) && userId.equalsIgnoreCase(loggedInUser.getId()) && 
							!userRole.equalsIgnoreCase(SYSTEM_ADMIN) && numSysAdmins < 2) {
				MessageDialog.openError(getSite().getShell(), "Admin Required", "At least one System Administrator is required for the JHAVEN application.");    	
				monitor.setCanceled(true);
				return;
			}else if (userId.equalsIgnoreCase(loggedInUser.getId()) && !activationDate.equals(actDate) ) {
				MessageDialog.openError(getSite().getShell(), "Activation Date", "User cannot change their own activation date.");    	
				monitor.setCanceled(true);
				return;
			}	
			
			// The logged-in user's stored termination date is compared with the one in the form,
			// but only for that user's own record.
			Date termDate = null;
			try	{
				termDate = loggedInUser.getTerminationDate();
			} catch (Exception e) {
				termDate = null;
			}

			Date terminationDate = null;
			try	{
				terminationDate = new SimpleDateFormat("MM-dd-yyyy").parse((String) getEditor("USER_TRMNTN_DT").getValue());
			} catch (Exception e) {
				terminationDate = null;
			}
			boolean equalTermDate = false;
			boolean userTermSelf = false;
			// Both empty counts as equal, and a date in the form where the stored one is empty
			// counts as self-termination. Any other difference, including two different dates,
			// gives the "cannot change" message.
			if (terminationDate == null && termDate == null) {
				equalTermDate = true;
			} else if (terminationDate != null && termDate == null) {
				userTermSelf = true;
				equalTermDate = false;
			} else if (termDate != null && terminationDate == null) {
				equalTermDate = false;			
			} else if (terminationDate.equals(termDate)) {
				equalTermDate = true;
			}
			if (userId.equalsIgnoreCase(loggedInUser.getId()) && !equalTermDate) {	
				if (userTermSelf) {
					MessageDialog.openError(getSite().getShell(), "Terminating a User", "User may not terminate themselves.");    					
				} else {
					MessageDialog.openError(getSite().getShell(), "Termination Date", "User cannot change their own termination date.");    	
				}
				// The field is restored from the loaded record's termination date before the save
				// is canceled.
				String termDateStr = "";
                try {
                    if (user.getTerminationDate() != null) {
                        termDateStr = new SimpleDateFormat("MM-dd-yyyy").format(user.getTerminationDate());
                    }
                } catch (Exception e2) {
                	e2.printStackTrace();
                }
                getEditor("USER_TRMNTN_DT").setValue(termDateStr);
				monitor.setCanceled(true);
				return;
			}
			
			
			// A blank branch only triggers a warning; the save goes on.
			if (branch.length() == 0) {
                MessageDialog.openWarning(getSite().getShell(), "Branch Association Warning", "The User has a blank default Branch association.  Assessments created by this User will have no default Branch selected when the assessment is created.");
			}
			// No loaded record means a new user, whose ID must not match a current user or one in
			// the user history.
			if (user == null) {
				//while creating a new user, check for duplicate entry
				String userID = (String)getEditor("USER_ID").getValue();
				User duplicateUser = (User)duplicateDataCheck("id", userID);
				if (duplicateUser != null) {
                    MessageDialog.openError(getSite().getShell(), "Duplicate User", "User ID must be unique.");
					monitor.setCanceled(true);
					return;
				}
				UserHistory duplicateUserHistory = (UserHistory)duplicateHistoryDataCheck("id", userID);
				if (duplicateUserHistory != null) {
                    MessageDialog.openError(getSite().getShell(), "Duplicate User", "This User ID has been used in the past.  User ID must be unique.");
					monitor.setCanceled(true);
					return;
				}
				// The new User is filled by save, and the returned table row is added to the model
				// and selected.
				user = new User();
		        UserLT lt = save(user);
                userModel.addObject(lt);
		        reselectRow(lt);
			} else {
		        // For an existing user, the loaded object is updated in place and the model is
		        // told its row changed.
		        userModel.objectChanged(save(user));
			}
			// The reset box stays checked after saving; disabling it stops the reset from being
			// triggered again.
			if (passwordResetFieldEditor.getBooleanValue()) {
				//if value is true, field should be redisabled after save occurs
				//this will restore the button to a disabled state after reset
				passwordResetFieldEditor.setEnabled(false);
			}
			setDirty(false);

		} catch (Exception e) {  
			// Any failure in the checks or the save is reported and the save is marked as
			// canceled.
			ExceptionHandler.handleException(e, true);
			monitor.setCanceled(true);
			return;
		}  
		// After a successful save under the accessibility setting, a result of 0 closes the
		// window; any other result shows the saved message.
		if (StringUtils.equals(enable508, Boolean.TRUE.toString())&& !StringUtils.equals(forceAutoSaveAll, Boolean.TRUE.toString())) {
			if (rc == 0) {
				closeWindow();
				return;
			}
			else {
				save508Message();			
			}
		} 
	}

	/**
	 * Collects the data of every field in validationMap in its key order and passes them to the
	 * base validator; returns null, meaning no errors, when nothing has been registered.
	 */
	@Override
	protected String validateFields() {
	    if (!validationMap.isEmpty()) {
	        Map<String, FormData> valueMap = new LinkedHashMap<String, FormData>();
	        Set<String> keys = validationMap.keySet();
	        for (String key : keys) {
	            FormData data = getSingleData(validationMap.get(key));
	            valueMap.put(key, data);
	        }
	        return super.validateFields(valueMap);
	    } return null;
	}
	
	/**
	 * Returns the date one calendar day earlier in MM-dd-yyyy form, so the first of a month
	 * becomes the last day of the month before. Text that cannot be parsed, or null, gives null
	 * instead of an exception.
	 */
	private static String dayBefore(String dt) throws ParseException {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
			Calendar c = Calendar.getInstance();
			c.setTime(sdf.parse(dt));
			c.add(Calendar.DATE, -1);
			return sdf.format(c.getTime());
		} catch (Exception e) {
			return null;
		}
	}	
	
	/**
	 * Copies the editor values into the given User and returns it. It also changes editor state:
	 * it may uncheck the reset box, reset the role combo, clear an agency or branch combo text
	 * that no longer resolves, and write the account status. Dates that cannot be parsed become
	 * null.
	 */
	public User collectUserEnteredData(User user) throws Exception {
		user.setId(getStringValue(getEditor("USER_ID")));
        user.setFirstName(getStringValue(getEditor("USER_1ST_NAME")));
        user.setMiddleName(getStringValue(getEditor("USER_MDL_NAME")));
        user.setLastName(getStringValue(getEditor("USER_LAST_NAME")));
        user.setPhoneNumber(getStringValue(getEditor("USER_PHNE_NUM")));
        user.setPhoneExtension(getStringValue(getEditor("USER_PHNE_EXTNS_NUM")));
        user.setEmail(getStringValue(getEditor("USER_EMAIL_ADR_TXT")));
        String accountStatusStr = userAccountStatusNormal;
        // The password is rotated only when the box is checked and the loaded user is not the
        // logged-in user; otherwise the box is unchecked.
        if (passwordResetFieldEditor != null) {
	        try {
	            if (passwordResetFieldEditor.getBooleanValue() && !(getLoggedInUser().getId().equalsIgnoreCase(getUser().getId()))) {
	                pwsRotator.rotatePassword(getStringValue(getEditor("USER_ID")), user);
	            } else {
	            	passwordResetFieldEditor.setBooleanValue(false);
	            }
	        } catch (NullPointerException e) {
	            //getUser() is null for new User records; the resulting NullPointerException is ignored.
	        }
        }
        Date activationDate = null;
        try {
        	activationDate = new SimpleDateFormat("MM-dd-yyyy").parse(getStringValue(getEditor("USER_ACTVTN_DT")));
        } catch (Exception e) {
        	activationDate = null;
        }
        user.setActivationDate(activationDate);

        Date terminationDate = null;
        try {
        	terminationDate = new SimpleDateFormat("MM-dd-yyyy").parse(getStringValue(getEditor("USER_TRMNTN_DT")));
        } catch (Exception e) {
        	terminationDate = null;
        }
        // A termination date already in the past marks the status Terminated; unlike
        // refreshGUIWithSavedData, lock counters are not consulted here.
        if(terminationDate != null && new Date().after(terminationDate))
          	accountStatusStr = userAccountStatusTerminated;
        
        user.setTerminationDate(terminationDate);

        // The agency is resolved from the combo's display text through providerMap to an id, and
        // then to the first matching Provider. A text with no id leaves the provider null, and an
        // id with no provider also clears the combo text.
        String selectedProvider = providerComboFieldEditor.getComboField().getText();
        Provider p = null;
        if (selectedProvider != null) {
            String providerId = providerMap.get(selectedProvider);
            if (providerId != null) {
                Collection<Provider> providers = AdminManager.getInstance().getProvidersWithId(providerId);
                if (!providers.isEmpty()) {
                    p = providers.iterator().next();
                } else {
					providerComboFieldEditor.getComboField().setText("");                	
                }
            }
        }
        user.setProvider(p);

        // The branch is resolved through branchMap and then reloaded by id; a failed reload clears
        // both the branch and the combo text.
        String selectedBranch = branchComboFieldEditor.getComboField().getText();
        Branch b = null;
        if (selectedBranch != null) {
            b = branchMap.get(selectedBranch);
            if (b != null) {
                try {
					b = new BranchDAO().find(b.getId());
				} catch (Exception e) {
					b = null;
					branchComboFieldEditor.getComboField().setText("");					
				}
            }
        }
        user.setBranch(b);

        // The role is looked up by the description shown in the combo.
        String selectedRoles = getEditor("USER_ROLE_ID").getValue().toString();
        SecurityRole role = null;
        if (selectedRoles != null) {
        	role = CommonManager.newInstance().getSecurityRole(selectedRoles);
        }

        // A user cannot change the role of their own loaded record; the role field is reset from
        // that record's role, and the passed user's role stays unchanged.
        if (getUser() == null || !user.getId().equals(getLoggedInUser().getId())) {
        	user.setSecurityRole(role);
        } else {
            SecurityRole securityRole = getUser().getSecurityRole();
            if (securityRole == null) {
            	getEditor("USER_ROLE_ID").setValue(null);
            } else {
            	getEditor("USER_ROLE_ID").setValue(securityRole.getDescription());
            }        	
        }
        
        accountStatusEditor.setValue(accountStatusStr);
        
        // An empty or missing home-screen setting defaults to "1".
        if (user.getShowHomeScreen() == null) 
        	user.setShowHomeScreen("1");
        else if (user.getShowHomeScreen().length() == 0)
			user.setShowHomeScreen("1");
        return user;
	}
	
    /**
     * Called by the provider listeners when a provider changes. Table rows whose provider id
     * equals the old key get the new Provider and are refreshed. The agency combo is then rebuilt
     * and the previously selected id is selected again by matching ids, ignoring case. The dirty
     * flag is saved first and restored at the end, so rebuilding the combo never marks the editor
     * as changed.
     */
    public void populateProviderList(String providerId, Provider p) throws SearchException {
		boolean oldIsDirty = isDirty();
    	if (providerId != null) {
    		List<UserLT> changedUser = new ArrayList<UserLT>();
    		int itemcount = getTableViewer().getTable().getItemCount();
    		for (int i = 0; i < itemcount; i++) {
	        	UserLT user = (UserLT) getTableViewer().getElementAt(i);
	        	Provider userProvider = user.getProvider();
	        	if (userProvider != null && userProvider.getId().equals(providerId)) {
	        		user.setProvider(p);
	        		changedUser.add(user);
	        	}
    		}
        	getTableViewer().update(changedUser.toArray(), null);
    	}
        String selectedID = "";
        try {
       	 // With nothing selected the index is -1, getItem throws, and the remembered id becomes
       	 // empty, so nothing is reselected.
       	 selectedID = providerMap.get(providerComboFieldEditor.getComboField().getItem(providerComboFieldEditor.getComboField().getSelectionIndex())); 
        } catch (Exception e) {
       	 selectedID = "";
        }
        // getProviderList then decides the final map and list from the logged-in user's role.
        providerMap = AdminUtil.getAllDisplayProviderNamesForDropdown();
        getProviderList();
        providerComboFieldEditor.getComboField().setItems(providerList.toArray(new String[providerList.size()]));
		if (selectedID != null && selectedID.length() > 0  ) {
			for (int i = 0; i < providerComboFieldEditor.getComboField().getItemCount(); i++) {
	       		String id = providerMap.get(providerComboFieldEditor.getComboField().getItem(i));
				if (id.equalsIgnoreCase(selectedID)) {			    
	       			providerComboFieldEditor.getComboField().select(i);
	       			break;
	       		}
			}
 		}
		setDirty(oldIsDirty);
	}
	
    /**
     * Same steps as populateProviderList, for branches: rows pointing at the changed branch id get
     * the new Branch, and the branch combo is rebuilt for the currently selected agency with the
     * old selection restored by id.
     */
    public void populateBranchList(String branchId, Branch b) throws SearchException {
		boolean oldIsDirty = isDirty();
    	if (branchId != null) {
    		List<UserLT> changedUser = new ArrayList<UserLT>();
    		int itemcount = getTableViewer().getTable().getItemCount();
    		for (int i = 0; i < itemcount; i++) {
	        	UserLT user = (UserLT) getTableViewer().getElementAt(i);
	        	Branch userBranch = user.getBranch();
	        	if (userBranch != null && userBranch.getId().equals(branchId)) {
	        		user.setBranch(b);
	        		changedUser.add(user);
	        	}
    		}
        	getTableViewer().update(changedUser.toArray(), null);
    	}
        String selectedID = "";
        try {
        	 selectedID = branchMap.get(branchComboFieldEditor.getComboField().getItem(branchComboFieldEditor.getComboField().getSelectionIndex())).getId(); 
        } catch (Exception e) {
       	 selectedID = "";
        }
        branchMap = AdminUtil.getAllDisplayBranchNames();
        // getBranchList rebuilds branchMap for the selected provider and already sets the combo
        // items; the next line sets them again from the same list.
        getBranchList(getSelectedProvider());
        branchComboFieldEditor.getComboField().setItems(branchList.toArray(new String[branchList.size()]));
		if (selectedID != null && selectedID.length() > 0  ) {
			for (int i = 0; i < branchComboFieldEditor.getComboField().getItemCount(); i++) {
	       		String id = branchMap.get(branchComboFieldEditor.getComboField().getItem(i)).getId();
				if (id.equalsIgnoreCase(selectedID)) {			    
	       			branchComboFieldEditor.getComboField().select(i);
	       			break;
	       		}
			}
 		}
		setDirty(oldIsDirty);
	}

	// This method returns the provider object
    private Provider getSelectedProvider() {
        Collection<Provider> providers = new ArrayList<Provider>();
        try {
            providers = AdminManager.getInstance().getProvidersWithId(
            		providerMap.get(getStringValue(getEditor("USER_PROVIDER"))));
        } catch (HibernateException e) {
            LogUtils.log("HibernateException:" + e.getMessage(),"KH",e);
        }

        Provider p = null;
        if (!providers.isEmpty()) {
            p = providers.iterator().next();
        }
        return p;
    }    

	// Right-hand detail form; its heading decides which editors are created
    public class RightForm extends NonExpandableForm {
        /**
         * The heading passed in here is what createRightFormEditors later matches against the
         * detail constants.
         */
        public RightForm(String detail) {
            setHeadingText(detail);
        }

        protected Control createClientArea(Composite parent, IWidgetSettings iwidgetsettings) {
            // Because detailType is shared, forms must be built one after another; each build
            // reads the heading stored just before it.
            detailType = getHeadingText();
            return createRightFormEditors(parent, iwidgetsettings);
        }
    }    

	/**
	 * Returns the list-table row for the saved user; a failure is logged and thrown on to doSave.
	 */
	private UserLT save(User user) throws Exception {
		// Copies the form into the given user, saves it through CommonManager, and returns the
		// table row reloaded by ID. When the saved user is the logged-in user, the session
		// attributes "USER" and "USER_ROLE" are updated, which needs a non-null role.
		User savedUserObj = null;
	    UserLT lt = null;
	
		try {
	    	collectUserEnteredData(user);
	        ISession forceAutoSaveAllSession = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
	        boolean forceAutoSaveAll = StringUtils.equalsIgnoreCase(
					(String)forceAutoSaveAllSession.getAttribute("forceAutoSaveAll"),
					Boolean.TRUE.toString());
	        // Under forced auto-save-all the agency map and list are rebuilt before saving.
	        if (forceAutoSaveAll) getProviderList();
	        savedUserObj = CommonManager.newInstance().saveUser(user, null);
	        if (savedUserObj != null) {
	            //user saved - was it the logged in user
	            ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
	            User loggedInUser = (User) session.getAttribute("USER");
	            // This local is read from the session and hides the cached loggedInUser field.
	            if(loggedInUser.getId().equals(savedUserObj.getId())) {
	                session.setAttribute("USER", savedUserObj);
	                SecurityRole role = user.getSecurityRole();
	                session.setAttribute("USER_ROLE", role.getDescription());
	            }
	        }
	        lt = CommonManager.newInstance().findLT(user.getId());
		} catch (Exception e) {
			LogUtils.log("Not able to save data.", "org.ifmc.qms.admin", e);
			throw e;
		}
		return lt;
	}


    /* Creates a new record when the table is empty, otherwise restores the table selection
	 * @see org.ifmc.qms.admin.editors.AbstractAdminEditor#setFocus()
	 */
	public void setFocus() {
                // Runs under a busy cursor. An empty table with no unsaved changes starts a new
                // record; otherwise a clean editor restores the last selected row, or row 0, and
                // an editor with unsaved changes only puts focus on the table.
                Shell activeShell = getSite().getShell();
                BusyIndicator.showWhile(activeShell.getDisplay(), new Runnable() {
			
                    @Override
                    public void run() {
                    	// Returns early once the table is gone, for example after the editor has
                    	// been disposed.
                    	if (getTableViewer() == null || getTableViewer().getTable() == null || getTableViewer().getTable().isDisposed()) return;
                    	if (getTableViewer().getTable().getItemCount() == 0 && !isDirty()) {
		                        createNew();
	                    } else if (!isDirty()) {
                            getTableViewer().getTable().setFocus();
                            if (getLastSelectedRow() > -1) {
                            	getTableViewer().getTable().select(getLastSelectedRow());
                            } else {
                            	getTableViewer().getTable().select(0);
                            	setLastSelectedRow(0);
                            }
                        	// Passing the current selection back to the viewer reveals it and
                        	// notifies selection listeners.
                        	getTableViewer().setSelection(getTableViewer().getSelection(),true);
                        } else if (isDirty()){
                            getTableViewer().getTable().setFocus();
                        }
                    }			
            });
    }
	/* (non-Javadoc)
	 * @see org.ifmc.qms.admin.editors.AbstractAdminEditor#getTableColumnsNames()
	 */
	public String[] getTableColumnsNames() {
		// The column order here must match the indexes 0 to 7 used in getTableColumnText.
		String[] columns = { "User ID", "First Name", "Last Name",
				"User Type", "Agency", "Branch" ,"Activation Date", "Termination Date" };
		return columns;
	}
	/* (non-Javadoc)
	 * @see org.ifmc.qms.admin.editors.AbstractAdminEditor#setTableViewerInput()
	 */
	public void setTableViewerInput() {		
		// Loads the user table rows; on a HibernateException the table gets an empty model and the
		// error is shown, and any other exception is ignored.
		try {
			try {
				List<UserLT> userList = CommonManager.newInstance().findLT();
				userModel =  new AdminListModel(userList);
			} catch (HibernateException he) {
				userModel = new AdminListModel();
				ExceptionHandler.handleException(he, true);
			} 
			getTableViewer().setInput(userModel);			
		} catch (Exception e) {}
		}
	/* (non-Javadoc)
	 * @see org.ifmc.qms.admin.editors.AbstractAdminEditor#getTableColumnText(java.lang.Object, int)
	 */
	public String getTableColumnText(Object element, int columnIndex) {
		// Returns the text for one table cell; missing values, date formatting failures and
		// unknown column indexes give an empty string.
		String result = "";
		UserLT user = (UserLT) element;
        switch (columnIndex) {
        case 0:
            result = user.getId();
            break;
        case 1:
            result = user.getFirstName();
            break;
        case 2:
            result = user.getLastName();
            break;
        case 3:
            SecurityRole securityRole = user.getSecurityRole();
            if (securityRole != null) 
            	result = securityRole.getDescription();
            break;
        case 4:
            if (user.getProvider() != null) {
                result = AdminUtil.getSingleDisplayProviderName(user.getProvider());
            }
            break;
        case 5:
            if (user.getBranch() != null) {
                result = AdminUtil.getSingleDisplayBranchName(user.getBranch());
            }
            break;
        case 6:
        	Date actDate = user.getActivationDate();
            try {
                if (actDate != null) {
                    result = DateUtils.getDate(actDate, "MM-dd-yyyy");
                }
            } catch (Exception e) {

            }
            break;
        case 7:
        	Date termDate = user.getTerminationDate();
            try {
                if (termDate != null) {
                    result = DateUtils.getDate(termDate, "MM-dd-yyyy");
                }
            } catch (Exception e) {

            }
            break;
        }
		return result;
	}
	/* (non-Javadoc)
	 * @see org.ifmc.qms.admin.editors.AbstractAdminEditor#init(org.eclipse.ui.IEditorSite, org.eclipse.ui.IEditorInput)
	 */
    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        // The agency list and the user types are loaded before any form is built, because the
        // combos read them. A failure aborts opening the editor with a PartInitException.
        super.init(site, input);
		try {
			getProviderList();
			userTypeList = AdminBllUtil.getAllUserTypeList();
		} catch (Throwable t) {
               throw new PartInitException("Unable to initialize the User Editor", t);
		}
		
		// These four listeners keep the agency and branch combos and the table rows current;
		// dispose removes the same four.
		AdminManager.getInstance().addListener(providerListListener);
        AdminManager.getInstance().addListener(branchListListener);
        AdminUtil.getProviderManager().addListener(userProviderListener);
        AdminUtil.getBranchManager().addListener(userBranchListener);
		// The shared JFace registry keeps one locked font for every User editor.
		registry = JFaceResources.getFontRegistry();
		registry.put(LOCKED_FONT, new FontData[] {new FontData("Arial",9, SWT.BOLD)});
    }

	/**
	 * A System Administrator or application-role user sees every agency; a data-entry or view-only
	 * user sees only their own provider; any other role gets an empty map. providerList is then
	 * built from whichever map results.
	 */
	public void getProviderList() throws SearchException 
	{
		User u = getLoggedInUser();
        if (AdminUtil.isUserSystemAdmin(u)
		    || AdminUtil.isUserApplicationRole(u)) {
        	providerMap = AdminUtil.getAllDisplayProviderNamesForDropdown();
        } else {
			providerList = new ArrayList<String>(1);
			providerMap.clear();
	        if (AdminUtil.isTheUserDataEntry(u) || AdminUtil.isTheUserViewOnly(u)) {
	            providerMap = AdminUtil.getDisplayProviderNamesHashMap(u.getProvider());
	        }        	
        }
        providerList = AdminUtil.createProviderList(providerMap);
    }
	
    /**
     * Same role split as getProviderList, but a view-only user sees their branch only when one is
     * set. The resulting list is pushed straight into the branch combo, so the agency detail form
     * must already be built.
     */
    public void getBranchList(Provider p) throws SearchException 
	{
		User u = getLoggedInUser();
        if (AdminUtil.isUserSystemAdmin(u)
		    || AdminUtil.isUserApplicationRole(u)) {
        	branchMap = AdminUtil.getAllDisplayBranchNamesForDropdown(p);        	
        } else {
			branchList = new ArrayList<String>(1);
			branchMap.clear();
	        if (AdminUtil.isTheUserDataEntry(u) || (AdminUtil.isTheUserViewOnly(u) && u.getBranch() != null)) {
	            branchMap = AdminUtil.getDisplayBranchNameForDropdown(u.getBranch());
	        }        	
        }
        branchList = AdminUtil.createBranchList(branchMap);
        branchComboFieldEditor.getComboField().setItems(branchList.toArray(new String[branchList.size()]));
	}
    
	/* (non-Javadoc)
	 * @see org.ifmc.qms.admin.editors.AbstractAdminEditor#dispose()
	 */
	@Override
	public void dispose() {
		// In client mode the record lock held by this editor is released before the widgets go
		// away.
		AdminLockTableUtil rltu = new AdminLockTableUtil(null,"user", client);
		if (client) {
			rltu.doRecordUnlock(getSite().getWorkbenchWindow().getShell(), getLoggedInUser());
		}
		passwordResetFieldEditor = null;
		// The checkbox editor is disposed and both references are cleared before the base editor
		// is disposed; the listeners are removed afterwards.
		passwordResetEditor.dispose();
		passwordResetEditor = null;
		super.dispose();
		AdminManager.getInstance().removeListener(providerListListener);
        AdminManager.getInstance().removeListener(branchListListener);
        AdminUtil.getProviderManager().removeListener(userProviderListener);
        AdminUtil.getBranchManager().removeListener(userBranchListener);

	}
	/**
	 * The field argument is not used; the lookup is by user ID only.
	 */
	public User duplicateExists(String field, String  userID) throws Exception {
		return CommonManager.newInstance().findUserByUserId(userID);
	}
	public UserHistory duplicateHistoryExists(String field, String  userID) throws Exception {
		return CommonManager.newInstance().findUserHistoryByUserId(userID);
	}
	/**
	 * Both duplicate checks turn the value into a string and look it up as a user ID; a non-null
	 * result means the ID is already taken.
	 */
	public Object duplicateDataCheck(String field, Object obj) throws Exception {
		return duplicateExists(field, obj.toString());
	}
	public Object duplicateHistoryDataCheck(String field, Object obj) throws Exception {
		return duplicateHistoryExists(field, obj.toString());
	}
	
	/**
	 * @return Returns the userModel.
	 */
	public AdminListModel getUserModel() {
		return userModel;
	}
	/**
	 * @param userModel The userModel to set.
	 */
	public void setUserModel(AdminListModel userModel) {
		this.userModel = userModel;
	}
    /**
     * Reacts only to "PROVIDER" events, in which the new value is the changed Provider and the old
     * value is its id as a string; failures are reported without stopping the editor.
     */
    PropertyChangeListener providerListListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(final PropertyChangeEvent event) {
            if (event.getPropertyName().equals("PROVIDER")) {
            	Provider p = (Provider)event.getNewValue();
               	String key = (String)event.getOldValue();
                try {
                    LogUtils.log("propertyChange2(): " + key + ":" + p.getFacilityName(), "KH");
                    populateProviderList(key, p);
                } catch (Throwable t) {
					ExceptionHandler.handleException(t, false);
                }

            }
        }

    };
    
    /**
     * Reacts only to "BRANCH" events; the new value is the Branch and the old value is its id as a
     * string.
     */
    PropertyChangeListener branchListListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(final PropertyChangeEvent event) {
            if (event.getPropertyName().equals("BRANCH")) {
            	Branch br = (Branch)event.getNewValue();
               	String key = (String)event.getOldValue();
                try {
                    LogUtils.log("propertyChange2(): " + key + ":" + br.getName(), "KH");
                    populateBranchList(key, br);
                } catch (Throwable t) {
					ExceptionHandler.handleException(t, false);
                }
            }
        }
    };

    
    /**
     * Unlike providerListListener, this one handles every event from the provider manager without
     * checking the property name.
     */
    private PropertyChangeListener userProviderListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(final PropertyChangeEvent event) {
        	Provider p = (Provider)event.getNewValue();
        	String key = (String)event.getOldValue();
            try {
                LogUtils.log("propertyChange(): " + key + ":" + p.getFacilityName(), "KH");
                populateProviderList(key, p);
            } catch (Throwable t) {
				ExceptionHandler.handleException(t, false);
            }
        }
    };
    /**
     * Handles every event from the branch manager without checking the property name.
     */
    private PropertyChangeListener userBranchListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(final PropertyChangeEvent event) {
        	Branch br = (Branch)event.getNewValue();
        	String key = (String)event.getOldValue();
            try {
                LogUtils.log("propertyChange(): " + key + ":" + br.getName(), "KH");
                populateBranchList(key, br);
            } catch (Throwable t) {
				ExceptionHandler.handleException(t, false);
            }
        }
    };

    
	/* (non-Javadoc)
	 * @see org.ifmc.qms.admin.editors.AbstractAdminEditor#createNew()
	 */
	@Override
	public void createNew() {
		// When the user declines to discard unsaved changes, the previous row is selected again
		// and nothing is reset.
		if (isDirty() && !dirtyConfirmation()) {
			getTableViewer().getTable().setSelection(getLastSelectedRow());
			return;
		}
		// In client mode any lock on the previously shown record is released, since no record will
		// be loaded.
		AdminLockTableUtil rltu = new AdminLockTableUtil(null,"user", client);
		if (client) {
			rltu.doRecordUnlock(getSite().getWorkbenchWindow().getShell(), getLoggedInUser());
		}
		// The new-record flag is set while the fields are cleared and defaulted, and unset at the
		// end.
		setNewFlag(true);
		closeValidator();
		clear();
		getTableViewer().getTable().deselectAll();
		resetRolesNew();
        // A new user's ID must be typed in, so its field is made editable and given focus.
        QMSFieldEditor userEditor = getEditor("USER_ID").getFieldEditor(null);
        userEditor.setEnabled(true);
        userEditor.setEditable(true);
        userEditor.setFocus();
		// The activation date defaults to today in MM-dd-yyyy form.
		getEditor("USER_ACTVTN_DT").setValue(DateUtils.getDate(new Date(), "MM-dd-yyyy"));
		passwordResetFieldEditor.setBooleanValue(true);
		passwordResetFieldEditor.setEnabled(false);
		// Clearing the user field makes the next doSave run the duplicate checks and create a
		// record.
		initializePersistanceObject();
		refreshConsumerButtons();
        accountStatusEditor.setValue(userAccountStatusNormal);
        // The branch choices are emptied until an agency is chosen.
        branchComboFieldEditor.getComboField().removeAll();
        setNewFlag(false);
	}
	
	public void initializePersistanceObject(){
		user = null;
	}
	public User getUser() {
		return user;
	}
	public void setUser(User user) {
		this.user = user;
	}
	
	/**
	 * Cached after the first lookup, so a later change to the session "USER" attribute is not seen
	 * through this method.
	 */
	public User getLoggedInUser() {
		if(loggedInUser == null) {
            ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
            loggedInUser = (User) session.getAttribute("USER");
        }
		return loggedInUser;
	}
	/*
	 * (non-Javadoc)
	 * @see org.ifmc.qms.admin.editors.AbstractAdminEditor#getFormvalidator()
	 */
	protected FormValidator getFormvalidator() throws ExpressionEngineException {
		// Field rules come from the validator named "user".
		return FormValidatorFactory.createValidator("user");
	} 
	
	public boolean isViewOnly() {
		return viewOnly;
	}
	public void setViewOnly(boolean viewOnly) {
		this.viewOnly = viewOnly;
	}
	
	/* (non-Javadoc)
	 * @see org.ifmc.qms.admin.editors.AbstractAdminEditor#delete()
	 */
	@Override
	public void delete() {
		// Runs these checks in order and stops at the first that fails: row lock, unsaved changes,
		// the accessibility dialog, deleting one's own ID, the last administrator without a
		// termination date, and the last administrator. It then requires that the user never
		// appears in the audit table as the updating user, and after confirmation writes a delete
		// audit row and removes the user in a progress dialog.
		if (isLocked())
			return;
		if(isDirty()) {
           	MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().getShell(),
					"Delete User", "This record is currently not saved.  Please save before deleting.");
			return;
		}
		
		int rc = 0;
		ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
        String enable508 = (String) session.getAttribute("enable508features");		
		if (StringUtils.equals(enable508, Boolean.TRUE.toString())) {
			rc = delete508Dialog();
			// Under the accessibility setting a result of 2 or -1 cancels the delete; that dialog
			// also stands in for the yes/no confirmation further down.
			if (rc == 2 || rc == -1)
				return;
		}

		try {
	        boolean confirm = false;
	
			IStructuredSelection selection = (IStructuredSelection)getTableViewer().getSelection();
			if (selection != null && !selection.isEmpty()) {
				UserLT user = (UserLT) selection.getFirstElement();
				if (getLoggedInUser().getId().equals(user.getId())) {
					MessageBox mb = new MessageBox(getSite().getShell(), SWT.ICON_INFORMATION
							| SWT.OK);
					mb.setMessage("Cannot delete own user id.");
					mb.setText("Delete User?");
					mb.open();    			
					return;
				} else {
				 	if (user.getSecurityRole().getId().equals(AdminUtil.SYSTEM_ADMIN_ROLE_ID) && lastWithoutTerminationDateAtDelete(user)) {
						MessageDialog.openError(getSite().getShell(), "Termination Date", "At least one administrator with no termination date required.");    	
						terminationDateEditor.setStringValue("  -  -    ");
						return;
					}
					// The record checked here is loaded by the ID shown in the detail form, not by
					// the selected row.
					String userId = (String)getEditor("USER_ID").getValue();
					UserDAO userDao = new UserDAO();
					User selUser = userDao.getUser(userId);
					List<User> lstUser = new ArrayList<User>();
					lstUser.addAll(userDao.find());
					int numSysAdmins = 0;
					if (lstUser != null && lstUser.size() > 0)
						for (int i=0;i<lstUser.size();i++) {
							if (lstUser.get(i).getSecurityRole().getId().equals(AdminUtil.SYSTEM_ADMIN_ROLE_ID)) {
								// Counting stops at the second administrator, so numSysAdmins <= 1
								// means there is one administrator or none.
								if (++numSysAdmins > 1)
									break;
							}
						} 
					if (numSysAdmins <= 1 && selUser.getSecurityRole().getId().equals(AdminUtil.SYSTEM_ADMIN_ROLE_ID)) {
						MessageDialog.openError(getSite().getShell(), "Admin Required", "At least one System Administrator is required for the JHAVEN application.");    	
						return;    				
					}
				}
				User u = new User();
				u.setId(user.getId());
				// The ID is a bound value of the audit query, so it is used as it is.
				String usr = user.getId();
				AuditTableDAO atDao = new AuditTableDAO();
				CriteriaQuery q = new CriteriaQuery();
				q.add(Restrictions.eq("atUpdatedUser", usr));
				q.add(Restrictions.neProperty("atUpdatedUser", "atTableKey"));
				int userCount = atDao.count(q);
				// Only a user who never appears as the updating user in the audit table, other than
				// on a row keyed by that same ID, can be deleted; otherwise an error is shown and
				// nothing is removed.
				if (userCount == 0) {
					if (!StringUtils.equals(enable508, Boolean.TRUE.toString())) {
					String [] labels = new String[]{IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL}; 
				
					MessageDialog 
					md = 	new MessageDialog(getSite().getShell(), "Delete User?", null,
							"Are you sure you wish to delete this User?",
	        MessageDialog.QUESTION, labels, 0);
					int response = md.open();
					if(response == 0) {
	                    confirm = true;
					} else if(response == 1 || response == -1) {
	                    return;
	                }
					} else {
						confirm = true;
					}
				} else {
					MessageBox mb = new MessageBox(getSite().getShell(), SWT.ICON_ERROR | SWT.OK);
					mb.setMessage("Cannot delete a user that has updated records.");
					mb.setText("Error");
					mb.open();
				}
	
				if (confirm) {
					if(LoginTimeOutManager.isSessionTimedOut())
						return;
					// Runs in the progress dialog. It writes an audit row with event "D", table
					// "users" and the encrypted user ID; a failure to write it is ignored. In
					// client mode it then removes the record's lock row, and finally deletes the
					// user; other failures are reported.
					IRunnableWithProgress runnableWithProgress = new IRunnableWithProgress() {
						public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
			                try {
			                    getLoggedInUser();
								String userId = (String)getEditor("USER_ID").getValue();
								UserDAO userDao = new UserDAO();
								User selUser = userDao.getUser(userId);
			                	monitor.beginTask("Deleting selected user", 1);
								try {
									Date now = new Date();
									AuditTable audit = new AuditTable();
									audit.setAtEvent("D");
									audit.setAtTable("users");
									audit.setAtTableKey(EncryptionUtil.en(selUser.getId()));
									audit.setAtUpdatedDate(now);
									audit.setAtUpdatedUser(AdminUtil.getLoggedInUser().getId());
									AuditTableDAO atd = new AuditTableDAO();
									atd.save(audit);
								} catch (Exception e) {}
								if (client) {
									LockTableDAO ltDao = new LockTableDAO();
									LockTable lt = ltDao.find(selUser.getId());
									if(lt != null) {	
										ltDao.delete(lt);
										userModel.objectChanged(getUser());
									}
								}
								userDao.delete(selUser);
			                    monitor.worked(1);
			                } catch (Exception e) {
								ExceptionHandler.handleException(e, false);
			                } finally {
			                    monitor.done();
			                }
						}
					};
	
					Shell activeShell = getSite().getWorkbenchWindow().getShell();
					ProgressMonitorDialog dialog = new ProgressMonitorDialog(activeShell);
	
			        try {
			            // Runs forked and cannot be canceled from the dialog.
			            dialog.run(true,false, runnableWithProgress);
			        } catch (InvocationTargetException e) {
						ExceptionHandler.handleException(e, false);
			        } catch (InterruptedException e) {
						ExceptionHandler.handleException(e, false);
			        } finally {
                     // The row is removed and the table reloaded from the database whether or not
                     // the delete succeeded.
                     getTableViewer().remove(user);
	              	setTableViewerInput();
			        }
				}
			}
		} catch (Exception e) {
			LogUtils.log("Not able to delete data.", "org.ifmc.qms.admin", e);
			return;
		}
		// After the delete under the accessibility setting, a result of 0 closes the window; any
		// other result shows the deleted message.
		if (StringUtils.equals(enable508, Boolean.TRUE.toString())) {
			if (rc == 0) {
				closeWindow();
				return;
			}
			else {
				delete508Message();			
			}
		} 
	}

	/**
	 * When the role combo editor field is set, gives it a fresh item adapter, a change listener,
	 * and the traverse listener that checks dates and role together.
	 */
	public void resetRoles() {
		
		if ( userTypeComboEditor != null) {
			userTypeComboEditor.setInput(new ComboBoxAdapter(
        "UserType"));

			userTypeComboEditor.getInput().addValueChangeListener(new PropertyEditorChangeListener());
		    registerValidator("USER_ROLE_ID", userTypeComboEditor, new TermDatesAndUserRoleTraverseListener());
		} 
	}
	
	/**
	 * Same steps as resetRoles; createNew calls this one.
	 */
	public void resetRolesNew() {
		if ( userTypeComboEditor != null) {
			userTypeComboEditor.setInput(new ComboBoxAdapter(
        "UserType"));
			userTypeComboEditor.getInput().addValueChangeListener(new PropertyEditorChangeListener());
		    registerValidator("USER_ROLE_ID", userTypeComboEditor, new TermDatesAndUserRoleTraverseListener());
		}
		
	 }

    /**
     * Attaches the question metadata with the same name, or null when none matches, and records
     * the editor for accessibility; registering a name again replaces the earlier entry.
     */
    public void registerFieldForHelp(QMSFieldEditor fieldEditor, String fieldName) {
        fieldEditor.setQuestion(getQuestion(fieldName));
        cntrls.put(fieldName, fieldEditor);
     }
        
	@Override
	public void accessiblelPopup() {
        // Shows the screen description from the message bundle in an information box.
        String screenText = Messages.getString("UserEditor.508ScreenDescription");
        MessageBox mb = new MessageBox(getSite().getShell(), SWT.ICON_QUESTION | SWT.OK);
        mb.setMessage(screenText);
        mb.setText("User Administration Screen");
        mb.open();
	}

	/**
	 * Supplies combo items by field name. The lists are read each time the content provider is
	 * asked, so lists rebuilt later show up, and an unknown name yields null.
	 */
	private class ComboBoxAdapter extends DefaultComboBoxValueAdapter {
		private String fieldName = null;
		public ComboBoxAdapter (String fieldName) {
			super();
			this.fieldName = fieldName;
		}
		protected IListContentProvider createListContentProvider(Object object) {
			return new DefaultAttributeListContentProvider() {
				public Object[] getElements(Object inputElement) {
					String[] items = null;
					if (StringUtils.equals(fieldName, "Provider")) {
						items = providerList.toArray(new String[providerList.size()]);
					}
					else if (StringUtils.equals(fieldName, "UserType")) {
		                items = userTypeList;
					} 
					else if (StringUtils.equals(fieldName, "Branch")) {
						// The branch list can still be null before any agency has been resolved,
						// so an empty list stands in for it.
						if (branchList == null)
							branchList = new ArrayList<String>();
						items = branchList.toArray(new String[branchList.size()]);
					}
					return items;
				}
			};
		}
	}	
   	/**
   	 * Walks the project's models until one has the given name and loads it with
   	 * PluginResourceManager; if no name matches, the last model iterated is the one loaded.
   	 */
   	private static Model getStandardModel(String fileName) {
		Project p = ProjectUtils.getProject();
		Model model = null;
		org.ifmc.qms.project.Model mod = null;
		EList<org.ifmc.qms.project.Model> m = p.getModel();
		ListIterator<org.ifmc.qms.project.Model> iter = m.listIterator();
		while (iter.hasNext()) {
			mod = iter.next();
			if (mod.getName().equals(fileName))
				break;	
		}
		PluginResourceManager prm = new PluginResourceManager();
		model = prm.loadModel(mod);
		return model;
	}
	
    /**
     * Returns the first question, across categories in order, whose name matches ignoring case, or
     * null when none does.
     */
    private static Question getQuestion(String formName) {
        EList< Category> cat = standardUserModel.getCategory();
        for (Category c:cat) {
            EList< Question> ques = c.getQuestion();
            for (Question q: ques) {
                if (q.getName().equalsIgnoreCase(formName))
                    {
                        return q;
                    }
            }
        }
        return null;
    }
    @Override
    public TableViewer createTableViewer(Composite parent, IWidgetSettings settings) {
    	// Adds an accessible name to the user table that describes the selected row through
    	// AdminUtil.getTable508Message. If building it fails, for example because no row is
    	// selected and getItem receives -1, the name falls back to "User list."
    	super.createTableViewer(parent, settings);
    	/* set the accessibility */
        final TableViewer tableViewer = getTableViewer();
        tableViewer.getTable().getAccessible().addAccessibleListener(new AccessibleAdapter(){
			@Override
			public void getName(AccessibleEvent e) {
				super.getName(e);
				String s508 = "";
				if (tableViewer.getTable().getSelection() == null) {
					s508 = "User list.  ";
				} else {
					try {
			            TableItem item = tableViewer.getTable().getItem(tableViewer.getTable().getSelectionIndex());
			            s508 = AdminUtil.getTable508Message("User List", tableViewer.getTable(), item);
					} catch (Exception e1) {
						s508 = "User list.";
					}
				}
				e.result = s508;
			}});
    	return tableViewer;
    }
	
}
