/*
 * Edits agency records (Provider objects) in an Eclipse workbench editor: a table of agencies on
 * one side and, on the other, right-hand forms built from the categories and questions of the
 * project's "Agency" model. Selecting a row loads the record into the question editors, which are
 * keyed by question name. In client mode, selecting a row also takes a row lock. doSave validates
 * the form and the measure preferences, rejects a duplicate facility id and state pair, copies the
 * editor values into the provider, and stores both the provider and its preferences. delete
 * refuses while any user, patient or branch refers to the agency; otherwise it writes an audit row
 * and removes the record. The preferences form keeps a checkbox tree of topics and measures in
 * step with ProviderPreferencesModel, for the time period chosen in its combo. Focus and key
 * activity in the associated-branches list is tracked in a flag that setDirty consults.
 */
package com.eldano.jhaven.admin.ui.editors;

import com.eldano.jhaven.admin.AdminManager;
import com.eldano.jhaven.admin.impl.PreferencesManager;
import com.eldano.jhaven.admin.ui.Messages;
import com.eldano.jhaven.admin.ui.model.ProviderPreferencesModel;
import com.eldano.jhaven.admin.util.AdminUtil;
import com.eldano.jhaven.app.PluginResourceManager;
import com.eldano.jhaven.app.exception.ExceptionHandler;
import com.eldano.jhaven.dao.AuditTableDAO;
import com.eldano.jhaven.dao.BranchDAO;
import com.eldano.jhaven.dao.LockTableDAO;
import com.eldano.jhaven.dao.PatientDAO;
import com.eldano.jhaven.dao.ProviderDAO;
import com.eldano.jhaven.dao.UserDAO;
import com.eldano.jhaven.dao.dt.AuditTable;
import com.eldano.jhaven.dao.dt.Branch;
import com.eldano.jhaven.dao.dt.LockTable;
import com.eldano.jhaven.dao.dt.Provider;
import com.eldano.jhaven.dao.dt.User;
import com.eldano.jhaven.dao.util.AdminLockTableUtil;
import com.eldano.jhaven.dao.util.LockTableUtil;
import com.eldano.jhaven.dao.util.ProviderMap;
import com.eldano.jhaven.formvalidation.FormFields;
import com.eldano.jhaven.topic.ui.model.ComboValueDesc;

import java.beans.PropertyChangeEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.eldano.qutf.ui.forms.NonExpandableForm;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.EList;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;
import org.ifmc.qms.admin.editors.AbstractAdminEditor;
import org.ifmc.qms.admin.editors.AdminListModel;
import org.ifmc.qms.datamodel.Answer;
import org.ifmc.qms.datamodel.Category;
import org.ifmc.qms.datamodel.Decision;
import org.ifmc.qms.datamodel.Display;
import org.ifmc.qms.datamodel.Model;
import org.ifmc.qms.datamodel.Question;
import org.ifmc.qms.expression.engine.data.DataTypes;
import org.ifmc.qms.expression.engine.data.SingleData;
import org.ifmc.qms.expression.engine.exception.ExpressionEngineException;
import org.ifmc.qms.expression.engine.utils.NumberUtils;
import org.ifmc.qms.form.validation.FormData;
import org.ifmc.qms.form.validation.FormValidator;
import org.ifmc.qms.form.validation.FormValidatorFactory;
import org.ifmc.qms.hibernate.SearchException;
import org.ifmc.qms.hibernate.dao.Alias;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;
import org.ifmc.qms.hibernate.dao.Order;
import org.ifmc.qms.module.util.TopicRule;
import org.ifmc.qms.project.Project;
import org.ifmc.qms.project.TimePeriod;
import org.ifmc.qms.security.ui.timeout.LoginTimeOutManager;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.topic.ui.forms.editors.ListValueAdapter;
import org.ifmc.qms.topic.ui.forms.editors.ReadOnlyTextValueAdapter;
import org.ifmc.qms.topic.util.DataModelUtil;
import org.ifmc.qms.ui.forms.IForm;
import org.ifmc.qms.ui.forms.ScrolledFormContainer;
import org.ifmc.qms.ui.model.attribute.IListContentProvider;
import org.ifmc.qms.ui.model.attribute.adapter.DefaultAttributeListContentProvider;
import org.ifmc.qms.ui.model.attribute.adapter.DefaultComboBoxValueAdapter;
import org.ifmc.qms.ui.model.attribute.adapter.IModelPropertyEditorAdapter;
import org.ifmc.qms.ui.model.attribute.editor.ComboBoxEditor;
import org.ifmc.qms.ui.model.attribute.editor.ComboBoxFieldEditor;
import org.ifmc.qms.ui.model.attribute.editor.IPropertyEditor;
import org.ifmc.qms.ui.model.attribute.editor.PropertyEditor;
import org.ifmc.qms.ui.model.attribute.editor.QMSFieldEditor;
import org.ifmc.qms.ui.model.attribute.editor.SimplePropertyEditorFactory;
import org.ifmc.qms.ui.model.attribute.editor.StringEditor;
import org.ifmc.qms.ui.model.attribute.editor.TableEditor;
import org.ifmc.qms.ui.model.attribute.editor.TableFieldEditor;
import org.ifmc.qms.ui.widget.IWidgetSettings;
import org.ifmc.qms.util.LogUtils;
import org.ifmc.qms.util.PerspectiveUtils;
import org.ifmc.qms.util.ProjectUtils;

/**
 * Part setup runs createPartControl, which loads the ProviderMap search area first, then
 * createBottomForm, which builds one RightForm per model category. Building each RightForm calls
 * createRightFormEditors, which fills cntrls, assocBranches and, for the preferences heading, the
 * preferences model and tree that later methods rely on.
 */
public class ProviderEditor extends AbstractAdminEditor {

	public static final String PROVIDER_EDITOR_ID = "com.eldano.jhaven.admin.ui.editors.providereditor";

	/**
	 * Set from DataModelUtil.isUserViewOnly each time a right form is built. When true, list
	 * questions get a ReadOnlyTextValueAdapter, and refreshGUIWithSavedData makes every agency
	 * form field non-editable.
	 */
	boolean viewOnly = false;
	
	/**
	 * Backs the agency table. setTableViewerInput builds it again on each call; doSave adds new
	 * records to it or reports changed ones.
	 */
	private AdminListModel cartProviderModel;
	/**
	 * Record shown in the form. Null means a new, not yet created agency, so doSave first checks
	 * for a duplicate and creates one. A non-null record with a null id is created but not yet
	 * stored.
	 */
	private Provider provider;
	/**
	 * Questions of the form being built, copied in by RightForm.createClientArea just before
	 * createRightFormEditors reads them.
	 */
	private EList<Question> qForCat2;
	private static final String PREFERENCES = "Agency Preferences";
	/**
	 * Must be set before createRightFormEditors runs, because that method calls equals on it
	 * without a null check.
	 */
	private String detailType;  //to determine if this is the preferences group

	//set up controls for the preferences page
	private ProviderPreferencesModel providerPreferencesModel;
	/**
	 * Created only for the preferences heading when the user passes the admin checks in
	 * createRightFormEditors; otherwise it stays null, which TimeEditorPropChangeListener tests
	 * for.
	 */
	private CheckboxTreeViewer preferencesTreeViewer;
	/**
	 * Holds the combo text most recently read by getSelectedTimePeriod; it is overwritten on every
	 * call.
	 */
	private String selTimePeriod = null;
	/**
	 * Question name to property editor for every question control created, for example
	 * "HHA_ACY_ID" to its string editor; the second pass in createRightFormEditors walks it to set
	 * max lengths and accessible text.
	 */
	private Map<String, IPropertyEditor> cntrls =  new HashMap<String, IPropertyEditor>();
	private AuditTableDAO auditTableDAO = new AuditTableDAO();
	/**
	 * Set in createRightFormEditors when the ASSOC_BRANCHES question is met;
	 * initializePersistanceObject and getBranches dereference it, so they need that form to be
	 * built first.
	 */
	private TableFieldEditor assocBranches;
	private boolean assocBranchesClicked = false;
	private User loggedInUser = null;
	private List<String> branchList;
	/**
	 * Display text to Branch, replaced as a whole by getBranches and emptied when the form is
	 * cleared or the editor disposed.
	 */
	private HashMap<String, Branch> branchMap = new HashMap<String, Branch>();

	/**
	 * While assocBranchesClicked is true a change to dirty is dropped, so work in the branch list
	 * never enables Save; clearing the flag after a save or reload still goes through. The flag is
	 * driven by the listeners in makeABimmuneFromDirty.
	 */
	@Override
	public void setDirty(boolean isDirty) {
		if (!assocBranchesClicked || !isDirty) {super.setDirty(isDirty);}
	}

	/**
	 * While the new flag is set (createNew sets it during the reset), nothing happens. Otherwise
	 * the editor is marked dirty and PROP_DIRTY is fired so the workbench updates its save state.
	 */
	public void refreshButton(){
		if (!isNewFlag()){
			setDirty(true);
			firePropertyChange(IEditorPart.PROP_DIRTY);
		}

	}
	
	private void openBranchWindow() {
	}

	// track interaction with the branch list so that it doesn't mark the editor dirty
	private void makeABimmuneFromDirty() {
		// One listener serves all six event types registered below, and it only acts while the
		// list holds focus. Enter, down, up and double-click set the flag; exit and focus-out
		// clear it. For example, if the pointer enters the list while another field has focus, the
		// else branch clears the flag, so edits elsewhere can still mark the editor dirty.
		Listener mouseListener = new Listener () {
		public void handleEvent(Event e) {
			if (assocBranches.getFocusControl().isFocusControl()) {		
			switch (e.type) {

				case SWT.MouseDown:  
					assocBranchesClicked = true;
					break;

				case SWT.MouseUp: 
					assocBranchesClicked = true;
					break;

				case SWT.MouseEnter:
					assocBranchesClicked = true;
					break;

				// Leaving the list with the pointer clears the flag, so a later change in another
				// field can make the editor dirty again.
				case SWT.MouseExit:
					assocBranchesClicked = false;
					break;

				case SWT.MouseDoubleClick:
					assocBranchesClicked = true;
					openBranchWindow();
					break;

				case SWT.FocusOut:
					assocBranchesClicked = false;
					break;
			}
			}else{assocBranchesClicked = false;}
		}
		};
		
		// Each event type the switch handles is registered here on the list's focus control; an
		// event type that is not registered never reaches the switch.
		assocBranches.getFocusControl().addListener(SWT.MouseDown, mouseListener);
		assocBranches.getFocusControl().addListener(SWT.MouseUp, mouseListener);
		assocBranches.getFocusControl().addListener(SWT.MouseDoubleClick, mouseListener);
		assocBranches.getFocusControl().addListener(SWT.MouseEnter, mouseListener);
		assocBranches.getFocusControl().addListener(SWT.MouseExit, mouseListener);
		assocBranches.getFocusControl().addListener(SWT.FocusOut, mouseListener);
		
		// Any key pressed or released while the list has focus sets the flag, so keyboard
		// selection does not dirty the editor either. Enter also calls openBranchWindow.
		assocBranches.getFocusControl().addKeyListener(new KeyListener() {
			@Override
			public void keyReleased(KeyEvent arg0) {
				assocBranchesClicked = true;
				}
			@Override
			public void keyPressed(KeyEvent arg0) {
				assocBranchesClicked = true;
				if(arg0.keyCode == SWT.CR){
				openBranchWindow();
				}
			}
		});	
	}
	
	public void init(IEditorSite site, IEditorInput input)
			throws PartInitException {
		super.init(site, input);
	}

	/**
	 * Keeps the combo's chosen text across a reload. The model's display list is replaced by a
	 * fresh list, the combo items are taken again from the field editor, and the old text is
	 * chosen again if it is still listed. If it is not listed, the first entry is chosen. For
	 * example, if "Q2" was chosen and is still listed, it stays; if not, the first listed period
	 * is chosen.
	 */
	public void refreshTimePeriodCombo() {
		
		boolean checkIsDirtyReset = isDirty();
		providerPreferencesModel.setTimePeriodDisplay(new ArrayList<String>());
		
		String selItem = (String) getEditor("TIME_PERIOD").getValue();
	
		//load the time period combo field with our new list
		ComboBoxFieldEditor fieldEditor = (ComboBoxFieldEditor)getEditor("TIME_PERIOD").getFieldEditor(null);
		 fieldEditor.getComboField().setItems(fieldEditor.getItems());
		 
		 //if the previous selection is present set it as the selected item
		 if(providerPreferencesModel.getTimePeriodDisplay().contains(selItem)){
			 ((ComboBoxEditor)getEditor("TIME_PERIOD")).setValue(selItem);
	
		 }
		 else{
			 //if the previous selection is not present set the first item as the selected item
			 ((ComboBoxEditor)getEditor("TIME_PERIOD")).setValue(providerPreferencesModel.getTimePeriodDisplay().get(0));
		 }		
		 
		 // Setting the combo value can mark the editor dirty. If the editor was clean on entry it
		 // is set clean again; if it was already dirty it stays dirty.
		 if(!checkIsDirtyReset)
			 setDirty(checkIsDirtyReset);
	}

	/**
	 * Builds the client area of one right-hand form. A category whose heading is not "Agency
	 * Preferences" gets one editor per question, stored in cntrls under the question name, and
	 * returns it. The preferences heading gets the time period combo and the measure tree, but
	 * only for a system admin for whom isTheUserCDAC is false. Anyone else gets an empty
	 * two-column composite.
	 */
	public Control createRightFormEditors(Composite parent, IWidgetSettings iwidgetsettings) {
		// Two columns, so each question contributes a label and a control side by side; the
		// ASSOC_BRANCHES and preferences controls lay themselves out in the same grid.
		final Composite comp = new Composite(parent, iwidgetsettings.getStyle("Composite.Style"));
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		comp.setLayout(gridLayout);
		iwidgetsettings.setupControl(comp);
		
		//set viewOnly mode
		setViewOnly(DataModelUtil.isUserViewOnly());

		// The session user is read here only for the security role check on HHA_ACY_ID further
		// down.
		ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
		User loggedInUser = (User) session.getAttribute("USER"); 
		
		//----------------------------------------------------------------
		// Generate the controls from the questions of the agency model
		//----------------------------------------------------------------

		if (!detailType.equals(PREFERENCES) && qForCat2 != null) {	
			SimplePropertyEditorFactory factory = new SimplePropertyEditorFactory();

			try {
				Iterator<Question> ques = qForCat2.iterator();
				while (ques.hasNext()) {
					Question question = ques.next();
	

					String qName = question.getName();
					// Required questions get a trailing asterisk in their label, for example
					// "Agency Name" becomes "Agency Name*" when getRequired is Decision.TRUE.
					String qDesc = question.getDescription() + (question.getRequired().equals(Decision.TRUE)? "*":"");
					Display display = question.getDisplayType();
					EList<Answer> answers = question.getAnswer();
					Iterator<Answer> ans = answers.iterator();
					// Pairs of answer name and description; the combo content provider below
					// returns this list for the question, so the combo offers exactly that
					// question's answers.
					List<ComboValueDesc> comboValues = new ArrayList<ComboValueDesc>();
					while (ans.hasNext()) {
						Answer answer = ans.next();
						String an = answer.getName();
						String aDesc = answer.getDescription();
						comboValues.add(new ComboValueDesc(an, aDesc));
					}
					// A display type with value 1 gets a list adapter whose store and load do
					// nothing, or a read-only text adapter in view-only mode. All other display
					// types use the combo adapter in the else branch.
					if(display.getValue() == 1) {
						Object valueAdapter = new ListValueAdapter() {
						
							public void store() {
							}
							
							public void load() {

							}
						
						};						
						
					if(viewOnly){
						valueAdapter = new ReadOnlyTextValueAdapter();
						
					}
					PropertyEditor pe = factory.createEditor(
							iwidgetsettings, display.getValue(), qDesc,
							(IModelPropertyEditorAdapter) valueAdapter, viewOnly, question);
					pe.setQuestion(question);
					pe.setRequired(question.getRequired().equals(Decision.TRUE));
					pe.setLabelText(qDesc);

					// Asking the field editor for its controls creates them inside comp; the
					// second control gets a horizontal fill with a 72-pixel preferred width so it
					// grows with the form.
					Control[] peCtl = pe.getFieldEditor(comp).getControls(comp);
					
					GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
					gridData.widthHint = 72;
					peCtl[1].setLayoutData(gridData);
					
					// Value changes are reported to this editor, and the editor is registered for
					// validation under the question name, the same key used for cntrls.
					pe.getInput().addValueChangeListener(new AbstractAdminEditor.PropertyEditorChangeListener(this));
					registerValidator(qName, pe, validationListener);
					cntrls.put(qName, pe);
					} else {
						IModelPropertyEditorAdapter input;
						
						// the value is stored as the answer name, the combo shows the answer description
						input = new DefaultComboBoxValueAdapter()
						{						
							@Override
							public Object getValue() {
								Object value = super.getValue();								
								Question q = getQuestion();
								if(q != null){
									EList<Answer> answers = q.getAnswer();
									Iterator<Answer> ans = answers.iterator();
									while (ans.hasNext()) {
										Answer answer = ans.next();
										String an = answer.getName();
										String aDesc = answer.getDescription();
										if(aDesc.equals(value.toString()))
										{
											value = an;
											break;
										}
									}
								}
								return value;
							}			
							// Combo entries are ComboValueDesc objects, so their own toString
							// gives the text shown; anything else falls back to the default label.
							protected ILabelProvider createLabelProvider() {
								return new LabelProvider() {
									public String getText( Object element ) {
									if (element instanceof ComboValueDesc) {
										ComboValueDesc cvd = (ComboValueDesc)element;
										  return cvd.toString();
										} else {
										  return super.getText( element ); }
									}
								};
							}					
							// The input object is ignored; the combo always lists the answers
							// collected for this question.
							protected IListContentProvider createListContentProvider(Object object) {
								return new DefaultAttributeListContentProvider() {		
								public Object[] getElements(Object inputElement) {
								return comboValues.toArray(); } 
								};
							}
						};

						input.setModelObject(question);
						PropertyEditor propEditor = null;
						propEditor = factory.createEditor(
									iwidgetsettings, display.getValue(), qDesc, input, viewOnly, question);
						// The factory's editor for ASSOC_BRANCHES is replaced by a TableEditor
						// that is given the same question, label and input, so this question is
						// shown as a table field.
						if (propEditor.getQuestion().getName().equalsIgnoreCase("ASSOC_BRANCHES")) {
							propEditor = new TableEditor(iwidgetsettings);
							if (propEditor != null) {
								if (question != null) {
									propEditor.setQuestion(question);
								}
								if (qDesc != null) {
									propEditor.setLabelText(qDesc);
								}
								if (input != null) {
									propEditor.setInput(input);
								}
							}
						}

						propEditor.setRequired(question.getRequired().equals(Decision.TRUE));
						
						// Trimming is turned off for string editors, so values keep leading and
						// trailing spaces as typed.
						if (propEditor instanceof StringEditor) {
							StringEditor se = (StringEditor)propEditor;
							se.setEnableTrim(false);
							// agency ID (HHA_ACY_ID) is read-only for users with security role 9
							if (loggedInUser.getSecurityRole().getId().equals("9")) {
								if (question.getName().equalsIgnoreCase("HHA_ACY_ID")) {
									se.setEditable(false);
								}
							}
						}

						// Drop-down mode is set on the field editor before its controls are
						// created by getControls below.
						QMSFieldEditor fieldEditor = propEditor.getFieldEditor(parent);
						if(fieldEditor instanceof ComboBoxFieldEditor){
							  ComboBoxFieldEditor combo = (ComboBoxFieldEditor)fieldEditor;
							  combo.setDropDown(true);
						}
						Control[] peCtl = propEditor.getFieldEditor(comp).getControls(comp);
						
						GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
						gridData.widthHint = 72;
						peCtl[1].setLayoutData(gridData);
						propEditor.getInput().addValueChangeListener(new AbstractAdminEditor.PropertyEditorChangeListener(this));
						registerValidator(qName, propEditor, validationListener);
						cntrls.put(qName, propEditor);
					}
				}

				
			} catch (Exception e) {
				// An exception stops building the remaining questions, but it is only logged: the
				// editors already in cntrls still go through the second pass, and comp is still
				// returned.
				LogUtils.log("Exception in createRightFormEditors: " + e.getMessage(), "KH", e);
			}

			// Second pass over every created editor: it sets the max length, wires up the
			// ASSOC_BRANCHES table, and sets each control's accessible description.
			Set<String> keys = cntrls.keySet();
			Iterator<String> i = keys.iterator();
			while(i.hasNext()) {
				String questionName = i.next();
				PropertyEditor editor = (PropertyEditor)cntrls.get(questionName);
				QMSFieldEditor qmsFieldEditor = editor.getFieldEditor(null);
				
				
				Question question = editor.getQuestion();
				// Only a numeric integer string sets a limit. For example, "50" limits the field
				// to 50 characters, while null, "" or "abc" leave it unlimited.
				if (question.getMaxLength() != null && !question.getMaxLength().equals("") && NumberUtils.isNumericInteger(question.getMaxLength())) {
					qmsFieldEditor.setMaxLength(new Integer(question.getMaxLength()));
				}
				String qName = qmsFieldEditor.getQuestion().getName();
				if (qName.equalsIgnoreCase("ASSOC_BRANCHES")) {
					// The branch table allows a single selection only. Its list also gets an
					// accessible name and the dirty-tracking listeners below.
					assocBranches = (TableFieldEditor) qmsFieldEditor;
					assocBranches.setSingleSelection(true);
					
					assocBranches.getListField().addFocusListener(new FocusListener () {
						
						@Override
						public void focusGained(FocusEvent e) {
							System.out.println("focus gained");
						}
						
						@Override
						public void focusLost(FocusEvent e) {
							System.out.println("focus lost");
						}
						
					});
					
				    // Built the same way as in setAccessibleDesc. For example, with max length
				    // "10" on a required question the text is the message for key
				    // "Agency508.ASSOC_BRANCHES" followed by " This field has a max length of 10.
				    // This is a required field."
				    String msg508 = Messages.getString("Agency508." + qName.toUpperCase());
					if ((qmsFieldEditor.getQuestion().getMaxLength() != null) && (qmsFieldEditor.getQuestion().getMaxLength().length() > 0)) {
						msg508 += " This field has a max length of " + qmsFieldEditor.getQuestion().getMaxLength() + ".";
					}
					if ((qmsFieldEditor.getQuestion().getRequired()) == Decision.TRUE) {
						msg508 += " This is a required field.";
					}
					final String finalMsg = msg508;
					assocBranches.getListField().getAccessible().addAccessibleListener(new AccessibleAdapter() {
						public void getName(AccessibleEvent event) {
							//describe the list, its max length and whether it is required
							event.result = finalMsg;
						}
					});
					// Must run after assocBranches is assigned, since the listeners are attached
					// to its focus control.
					makeABimmuneFromDirty();
				}
				setAccessibleDesc(qmsFieldEditor);
			}
			return comp;

		}
		

		// The preferences form gets its controls only for a system admin for whom isTheUserCDAC is
		// false; for other users, and for a preferences heading that fails these checks, the empty
		// composite is returned.
		if (!AdminUtil.isTheUserCDAC() && AdminUtil.isUserSystemAdmin(AdminUtil.getLoggedInUser())
				&& detailType.equals(PREFERENCES)) {
			parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
			// A fresh model each time this form is built. A non-null model is what makes
			// createNew, refreshGUIWithSavedData, save and validatePreferences handle preferences.
			providerPreferencesModel = new ProviderPreferencesModel();
			
			// The time period combo lists the model's display strings through
			// TimePeriodComboBoxAdapter. Each value change goes to TimeEditorPropChangeListener,
			// which rebuilds the tree for the chosen period.
			ComboBoxEditor timePeriodEditor = new ComboBoxEditor(
					iwidgetsettings);
			timePeriodEditor.setRequired(true);
			timePeriodEditor.setLabelText("Time Period*");
			timePeriodEditor.setInput(new TimePeriodComboBoxAdapter());
			ComboBoxFieldEditor timePeriodFieldEditor = (ComboBoxFieldEditor)timePeriodEditor.getFieldEditor(comp);
			timePeriodFieldEditor.setDropDown(true);
			Control[] timePeriodEditorCtl = timePeriodFieldEditor.getControls(comp);
			timePeriodEditorCtl[1].setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

			timePeriodEditor.getInput().addValueChangeListener(new TimeEditorPropChangeListener());

			// Registered as "TIME_PERIOD", the key that getEditor uses in getSelectedTimePeriod,
			// createNew and refreshGUIWithSavedData.
			registerValidator("TIME_PERIOD", timePeriodEditor, validationListener);
			
			Label note = new Label(comp,
					iwidgetsettings.getStyle("Label.Style"));
			note.setText("Please select assessment types.");
			iwidgetsettings.setupControl(note);
			GridData labelGridData = new GridData(SWT.BEGINNING,
					GridData.END, true, false);
			labelGridData.horizontalSpan = 2;
			note.setLayoutData(labelGridData);
			
			//tree viewer for topics and measures
			preferencesTreeViewer = new CheckboxTreeViewer(comp);
			GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
			gridData.horizontalSpan = 2;
			preferencesTreeViewer.getTree().setLayoutData(gridData);
			
			//this is the content provider class representing the tree
			preferencesTreeViewer.setContentProvider(new PreferenceTreeContentProvider());
			preferencesTreeViewer.setLabelProvider(new PreferenceTreeLabelProvider());
			
			//this is the tree checked state change listener class
			preferencesTreeViewer.addCheckStateListener(
					new ICheckStateListener() {
						public void checkStateChanged(CheckStateChangedEvent event) {
							// Every check change marks the editor dirty, whether it was made on a
							// topic or on a measure.
							setDirty(true);
							
							// For a measure node: a measure cannot stay checked under an unchecked
							// topic, the model entry for the topic is updated, and the topic is
							// unchecked once none of its measures is checked. For example, with
							// topic A holding m1 and m2 both checked, unchecking m1 removes "m1"
							// and keeps A; then unchecking m2 also unchecks A.
							if(event.getElement() instanceof TopicRule){
								TopicRule topicRule = (TopicRule) event.getElement();
								String parentTopic = providerPreferencesModel.getParent(topicRule);
								LogUtils.log("checkStateChanged: TopicRule: " + topicRule.getName() + " - " + topicRule.getDescription() + " parentTopic: " + parentTopic, "KH");
								
								if(!preferencesTreeViewer.getChecked(parentTopic)){
									preferencesTreeViewer.setChecked(topicRule, false);
								}
								if(preferencesTreeViewer.getChecked(topicRule)){
									updateProviderSelectedMeasures(parentTopic, topicRule, true);	
								}
								else{
									updateProviderSelectedMeasures(parentTopic, topicRule, false);
								}
								List<TopicRule> topicMeasures = providerPreferencesModel.getMeasures(parentTopic);
								boolean isOtherTopicRuleChecked = false;
								for (TopicRule tr : topicMeasures) {
									if (preferencesTreeViewer.getChecked(tr)) {
										isOtherTopicRuleChecked = true;
										break;
									}
								}
										
								if(!isOtherTopicRuleChecked){
									preferencesTreeViewer
											.setChecked(parentTopic, false);
								}	
							}
							else{
								// For a topic node, every measure under the topic takes the
								// topic's new state. Unchecking removes each measure from the
								// model. Checking records one new SelectedMeasures entry naming
								// all of the topic's measures for the chosen period's version.
								boolean flag = false;
								if (event.getChecked()){
									flag = true;
								}
								else{
									flag = false;
								}
								
								String selectedTopic = event.getElement().toString();
	
								//get list of all children under this topic 
								List<TopicRule> measuresList = providerPreferencesModel.getMeasures(selectedTopic);
								
								if(measuresList != null){
									
									List<String> initialMeasureList = new ArrayList<String>();
									for (final TopicRule topicRuleObj : measuresList) {
										
										//give child measures the checked state of the topic
										preferencesTreeViewer.setChecked(topicRuleObj, flag);
					
										if (!flag){
											//removing child measures from the model
											updateProviderSelectedMeasures(selectedTopic, topicRuleObj, false);
										}else{
											initialMeasureList
											.add(topicRuleObj.getName());
										}
									
									}
									if (flag){
										ProviderPreferencesModel.SelectedMeasures selectedMeasure = providerPreferencesModel.new SelectedMeasures(selectedTopic, 
												initialMeasureList, getSelectedTimePeriod().getVersion().toString());
										
										providerPreferencesModel.addSelectedMeasures(selectedMeasure);
									}
								}
								
							}
						}

					});	
			// Pressing Tab in the tree validates the chosen measures before focus can leave.
			preferencesTreeViewer.getTree().addTraverseListener(new PreferencesValidationListener());
			
		}
		return comp;
		
	}
	public boolean isViewOnly() {
		return viewOnly;
	}

	public void setViewOnly(boolean viewOnly) {
		this.viewOnly = viewOnly;
	}
	/**
	 * Only Tab is handled. Any non-null result from validatePreferences, including the empty
	 * string returned after an exception, shows an error, cancels the traversal and puts focus
	 * back on the tree.
	 */
	protected class PreferencesValidationListener implements TraverseListener {
		@Override
		public void keyTraversed(TraverseEvent e) {
			if (e.keyCode != SWT.TAB) return;
			System.out.println("Tab pressed");
			String error = validatePreferences();
			if (error != null) {
				openError(error);
			}
			e.doit = error == null;
			if (!e.doit) {
				((Control)e.getSource()).setFocus();
			}
		}
		 
	}
	/**
	 * All measure names from every SelectedMeasures entry, across all topics and versions, are
	 * merged into one list and validated as the single field "PROVIDER_PREFERENCES". For example,
	 * entries A:[m1, m2] and B:[m3] are validated as [m1, m2, m3]. Returns null when there is no
	 * preferences model.
	 */
	private String validatePreferences() {
		try {
			if (providerPreferencesModel == null) {
				return null;
			}
			Map<String, FormData> valueMap = new LinkedHashMap<String, FormData>();
			
			List<String> topicRules = new ArrayList<String>();
			for (ProviderPreferencesModel.SelectedMeasures sms : providerPreferencesModel.getSelectedMeasures()) {
				LogUtils.log("validatePreferences(): " + sms.getTopicRules().toString(), "KH");
				
				topicRules.addAll(sms.getTopicRules());
			}
			valueMap.put("PROVIDER_PREFERENCES", new FormData(new SingleData(topicRules, DataTypes.Type.List)));
			return validateFields(valueMap);
		}catch(Exception e) {
			System.out.println("Error validating agency preferences " + e.toString());
			return "";
		}
	}
	
	/**
	 * Does nothing when no time period matches the combo. setInput runs the content provider's
	 * inputChanged, which unchecks every topic, so saved choices are checked again only
	 * afterwards. The tree is then expanded and its first item scrolled into view.
	 */
	private void refreshPreferencesTree(){
		TimePeriod tp = getSelectedTimePeriod();
		if(tp == null)
			return;
		
		TreeMap<String,List<TopicRule>> input = providerPreferencesModel.getTopicMeasuresMap(tp);
		preferencesTreeViewer.setInput(input);
		updatePreferenceTreeItems();
		preferencesTreeViewer.expandAll();
		Tree tree = preferencesTreeViewer.getTree();
		tree.showItem(tree.getItems()[0]);
		tree.getHorizontalBar().setMinimum(1);  // reset the horizontal scroll bar after expandAll
	}
	
	/**
	 * Checks the tree only for entries whose version equals the chosen period's version and whose
	 * topic belongs to that period, and only for entries with at least one measure. For example,
	 * an entry for version "2" is skipped while a version "3" period is shown. Measure names that
	 * getTopicRule cannot resolve are skipped.
	 */
	private void updatePreferenceTreeItems(){
		
		if(provider == null)
			return;
		
		TimePeriod tp = getSelectedTimePeriod();
		String version = tp.getVersion().toString();
	
		//tree viewer checked items based on collection of selected measures
		Collection<ProviderPreferencesModel.SelectedMeasures> selectedMeasuresList = providerPreferencesModel.getSelectedMeasures();
		if(selectedMeasuresList == null || selectedMeasuresList.isEmpty()){	
			
			return;
		}
		Collection<String> topicNames = ProjectUtils.getTopicsNamesForSelTimePer(tp);	

		for(ProviderPreferencesModel.SelectedMeasures selMes : selectedMeasuresList){
			if(selMes.getVersion().equals(version) && topicNames.contains(selMes.getTopic())){
				 if (!selMes.getTopicRules().isEmpty()) {
					preferencesTreeViewer.setChecked(selMes.getTopic(), true);
					for (String selMeas : selMes.getTopicRules()) {
						TopicRule measureObj = providerPreferencesModel.getTopicRule(selMes.getTopic() ,selMeas);
						if (measureObj != null) {
							preferencesTreeViewer.setChecked(measureObj, true);
							
						}
					}
				}
			}			
		}
	}
	/**
	 * The list inside the model's entry for this topic and version is edited directly, so the
	 * change shows up in providerPreferencesModel. If no entry exists, an empty one is added
	 * first. For example, checking m1 under topic A for version "3" with no entry yet creates
	 * A/"3" holding ["m1"].
	 */
	private void updateProviderSelectedMeasures(String topicName, TopicRule topicRuleObj, boolean checked){
		
		List<String> updatedMeasureList = null;
		
		String version = getSelectedTimePeriod().getVersion().toString();
		
		for(ProviderPreferencesModel.SelectedMeasures selMes : providerPreferencesModel.getSelectedMeasures()){
			if(selMes.getTopic().equals(topicName) && selMes.getVersion().equals(version)){
				updatedMeasureList = selMes.getTopicRules();
				break;
			}
		}
		if (updatedMeasureList == null) {
			updatedMeasureList = new ArrayList<String>();
			ProviderPreferencesModel.SelectedMeasures selectedMeasure = providerPreferencesModel.new SelectedMeasures(topicName, 
					updatedMeasureList, version);
			providerPreferencesModel.addSelectedMeasures(selectedMeasure);
		}
		if (checked) {
			updatedMeasureList.add(topicRuleObj.getName());
		}else{
			updatedMeasureList.remove(topicRuleObj.getName());
		}
	}
	
	/**
	 * Matches the combo text against comboBoxDisplayValue of each period from
	 * getNTimePeriods(false) and returns the first match, or null when the combo is empty or
	 * nothing matches.
	 */
	private TimePeriod getSelectedTimePeriod(){
		selTimePeriod =  getStringValue(getEditor("TIME_PERIOD"));
	
		if(StringUtils.isNotEmpty(selTimePeriod)){
			for (TimePeriod tp : providerPreferencesModel.getNTimePeriods(false)) {
				if (selTimePeriod.equals(providerPreferencesModel.comboBoxDisplayValue(tp))) {
					return tp;
				}
			}
		}
		
		return null;
	}

	/**
	 * The parent listener is called first on every event. The inEvent flag keeps a change fired
	 * while the tree is being refreshed from starting another refresh.
	 */
	public class TimeEditorPropChangeListener extends AbstractAdminEditor.PropertyEditorChangeListener {
		boolean inEvent = false;
		public TimeEditorPropChangeListener() {
			super(ProviderEditor.this);
		}
		public void propertyChange(PropertyChangeEvent pce) {
			super.propertyChange(pce);
			
			if(inEvent) return;
			inEvent = true;
			// Old and new values are compared by reference, so only the very same object,
			// including two nulls, skips the refresh.
			if (pce.getOldValue() == pce.getNewValue()) {
				
			} else {
				if (preferencesTreeViewer != null) {
					refreshPreferencesTree();
				}
			}
			inEvent = false;
		}
	}
	/**
	 * Top-level elements are the TreeMap keys, so topics appear in the map's key order. Only
	 * String topics have children, which are the model's measures for that topic; TopicRule leaves
	 * return null children.
	 */
	public class PreferenceTreeContentProvider implements ITreeContentProvider {

		public void dispose() {	}
		
		public Object[] getChildren(Object parentElement) {
			if(parentElement instanceof String){
				String topic = (String)parentElement;
				LogUtils.log("getChildren(): " + topic, "KH");
				return providerPreferencesModel.getMeasures(topic).toArray();
			}
			return null;
		}

		public Object getParent(Object element) {
			if(element instanceof TopicRule){
				LogUtils.log("getParent(): " + ((TopicRule)element).getName() + " - " + ((TopicRule)element).getDescription(), "KH");
				return providerPreferencesModel.getParent((TopicRule)element);
			}
			return null;
		}

		public boolean hasChildren(Object element) {
			Object[] obj = null;
			if(element instanceof String){
				LogUtils.log("hasChildren(): " + element, "KH");
				obj = getChildren(element);			
			}
			return obj == null ? false : obj.length > 0;
		}

		public Object[] getElements(Object inputElement) {		
			return ((TreeMap<String,List<TopicRule>>)inputElement).keySet().toArray();
		}
		/**
		 * Runs while setInput works, clearing every topic check for the new input before
		 * updatePreferenceTreeItems checks the saved ones again.
		 */
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			if (newInput != null){
				Set<String> topics = ((TreeMap<String,List<TopicRule>>)newInput).keySet();
				for(String t : topics){
					LogUtils.log("inputChanged(): " + t, "KH");
					preferencesTreeViewer.setChecked(t, false);
				}
			}	
		}
	}
	
	public class PreferenceTreeLabelProvider extends LabelProvider implements IFontProvider{
		
		/**
		 * Measures show as "name description", for example a rule "M1" described as "Falls" shows
		 * "M1 Falls"; topics show their own string.
		 */
		public String getText(Object element) {
			if (element instanceof TopicRule) {
				TopicRule rule = (TopicRule) element;
				return rule.getName() + " " + rule.getDescription();
			}
			return super.getText(element);
		}

		/**
		 * Required measures are drawn in the bold default font, which the JFace font registry
		 * keeps and disposes.
		 */
		public Font getFont(Object element) {
			if (element instanceof TopicRule){
				if (((TopicRule)element).isRequired()) {
					return JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
				}
			}
			return null;
		}
	}

	/**
	 * Unsaved changes that the user does not discard keep the current record, and the previous
	 * table row is selected again. Otherwise, in client mode, doRecordUnlock is called on a lock
	 * helper made with no record id before the form is reset.
	 */
	public void createNew(){
			if(isDirty()) {
				if(dirtyConfirmation() == false) {
					getTableViewer().getTable().setSelection(
							getLastSelectedRow());
					return;
				} 
			}
			AdminLockTableUtil rltu = new AdminLockTableUtil(null, "provider", client);
		    if(client){
			       rltu.doRecordUnlock(getSite().getWorkbenchWindow().getShell(), 
			       getLoggedInUser());
		    }
			// The new flag stays set while the form is cleared, so refreshButton does not mark the
			// editor dirty during the reset. It is cleared again at the end of this method.
			setNewFlag(true);
			closeValidator();
			clear();
	
			getTableViewer().getTable().deselectAll();
			getEditor("HHA_ACY_ID").getFieldEditor(null).setFocus();
			// Setting provider to null makes the next doSave treat the form as a new agency, and
			// the branch list is emptied.
			initializePersistanceObject();
			refreshConsumerButtons();
			// A new record starts with no chosen measures, the first time period and a rebuilt
			// tree.
			if (providerPreferencesModel != null) {
				providerPreferencesModel.initializeSelectedMeasures(null);
				
				getEditor("TIME_PERIOD").setValue(providerPreferencesModel.getTimePeriodDisplay().get(0));
				refreshPreferencesTree();
			}
			setNewFlag(false);
	}

	

	/**
	 * init runs before the parent class builds the part, so the ProviderMap search area is loaded
	 * before anything asks ProviderMap for column names or text.
	 */
	public void createPartControl(Composite parent) {
		this.init();
		super.createPartControl(parent);
		getFormPage().setTitle("Agency Information");

	}

	/**
	 * The loop stops at the model named "Agency". If none has that name, mod is left at the last
	 * model in the list, or null for an empty list. Each category of the loaded model becomes a
	 * RightForm headed by the category description and holding its questions; createRightForms
	 * then builds them.
	 */
	public IForm createBottomForm() {
		super.createBottomForm();
		 ScrolledFormContainer formContainer = new ScrolledFormContainer();
		 getSplitFormContainer().setRightForm(formContainer);
		 Project p = ProjectUtils.getProject();
		 Model model = null;    					
		 EList<org.ifmc.qms.project.Model> m = p.getModel();
		 Iterator<org.ifmc.qms.project.Model> iter = m.iterator(); 
		 org.ifmc.qms.project.Model mod = null;
		 while (iter.hasNext()) {
			 mod = iter.next();
			 if (mod.getName().equals("Agency")) {
				 break;
			 }
		 }
		 PluginResourceManager prm = new PluginResourceManager();
		 model = prm.loadModel(mod);

                if (model != null) {
                        EList<Category> el = model.getCategory();
                        Iterator<Category> it = el.iterator();
                        while (it.hasNext()) {
                                Category cat = it.next();
				RightForm rightForm = new RightForm(cat.getDescription(),cat.getQuestion());
				formContainer.addForm(rightForm);
                        }
                }
		 createRightForms(formContainer);
		 
		 return getSplitFormContainer();
	}

	/**
	 * The old key is read before the form values are copied, so the manager receives the key the
	 * record had before editing. Values are copied into getProvider(), not the argument; callers
	 * pass this.provider, which is the same object. On failure the error is reported and thrown
	 * on to the caller.
	 */
	private Provider save (Provider cartProvider) throws Exception {

		String oldKey = getProvider().getId();
		Provider cartProv;
		try {
			collectUserEnteredData(getProvider());
			// The manager gets the provider together with its key before editing. Preferences are
			// stored under the id of the provider that is returned, which for a new record is the
			// id it has just been given.
			cartProv =  AdminUtil.getProviderManager().save(cartProvider, oldKey);
			if (providerPreferencesModel != null) {
				PreferencesManager.savePreferences(cartProv.getId(), providerPreferencesModel.getSelectedMeasures());
			}
			return cartProv;
		}catch (Exception e) {
			ExceptionHandler.handleException(e, true);
			throw e;
		}

	}

	protected void init() {
		 ProviderMap.loadSearchArea();
	}
	
	/**
	 * Returns the first provider whose given field equals obj, or null. A failed query is reported
	 * and also returns null, so callers see it as "no duplicate".
	 */
	public Object duplicateDataCheck(String field, Object obj) {
		String medicareId = (String) obj;
		LogUtils.log("field: " + field + " - " + medicareId,"KH");
		Provider duplicateProvider = null;
		CriteriaQuery query = new CriteriaQuery();
		query.add(new Criterion[]{Restrictions.eq(field, medicareId)});
		ProviderDAO dao = new ProviderDAO();
		List<Provider> duplicateProviders = null;
		try {
			duplicateProviders = dao.find(query);
			if (duplicateProviders.isEmpty()) {
				duplicateProvider = null;
			} else {
				duplicateProvider = duplicateProviders.get(0);
			}
		
		return duplicateProvider;
		} catch (Exception e) {
			ExceptionHandler.handleException(e, true);
			return null;
		}
	}

	/**
	 * Both facility id and facility state code must match; for example, id "123" in two different
	 * states gives no duplicate. As in duplicateDataCheck, a query failure returns null.
	 */
	public Object duplicateAgencyCheck(String facId, String stateCode) {
		Provider duplicateProvider = null;
		CriteriaQuery query = new CriteriaQuery();
		query.add(new Criterion[]{Restrictions.eq("facilityId", facId)});
		query.add(new Criterion[]{Restrictions.eq("facilityStateCode", stateCode)});
		ProviderDAO dao = new ProviderDAO();
		List<Provider> duplicateProviders = null;
		try {
			duplicateProviders = dao.find(query);
			if (duplicateProviders.isEmpty()) {
				duplicateProvider = null;
			} else {
				duplicateProvider = duplicateProviders.get(0);
			}
		
		return duplicateProvider;
		} catch (Exception e) {
			ExceptionHandler.handleException(e, true);
			return null;
		}
	}
	
	
	/**
	 * An exception from the parent validation is printed and counts as no error. A non-empty
	 * preferences error is added on a new line, for example "Name required" and "Select a measure"
	 * give "Name required\nSelect a measure". An empty preferences error is ignored here.
	 */
	protected String validateFields() {
		String errors = null;	
		
		try {
			errors = super.validateFields();
		} catch (Exception e) {
			errors = null;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintStream printer = new PrintStream(baos);
			e.printStackTrace(printer);
			System.out.print(baos.toString());
		}
		
		String error = validatePreferences();
		if (StringUtils.isNotEmpty(error)) {
			if (errors == null) {
				errors = error;
			} else {
				errors = errors + "\n" + error;
			}
		}
		return errors;
	}


	/**
	 * A record locked by another user cancels the save at once. With enable508features "true" and
	 * forceAutoSaveAll not "true", the 508 dialog runs first: 2 cancels the save, -1 returns
	 * without cancelling, and any other code goes on. After a successful save, 0 closes the window
	 * and any other code shows save508Message.
	 */
	public void doSave(IProgressMonitor monitor) {
		if(isLocked()){
			monitor.setCanceled(true);
			return;
		}
		int rc = 0;
		ISession forceAutoSaveAllSession = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
		String forceAutoSaveAll = (String) forceAutoSaveAllSession.getAttribute("forceAutoSaveAll");
		String enable508 = (String) forceAutoSaveAllSession.getAttribute("enable508features");
		
		if (StringUtils.equals(enable508, Boolean.TRUE.toString()) && (!StringUtils.equals(forceAutoSaveAll, Boolean.TRUE.toString()))) {
			rc = save508Dialog();
			if (rc == 2) {
				monitor.setCanceled(true);
				return;
			} else if (rc == -1) {
				return;
			} 
		}

		try {							
			// If the login session has timed out, nothing is validated or saved and the monitor is
			// not cancelled.
			if(!LoginTimeOutManager.isSessionTimedOut()){
				String error = validateFields();
				String dupeMsg = "56825 This Agency already exists in the database based on matching agency ID and state.";
				String dupeTitle = "Duplicate Agency";
				if (error != null) {
					openError(error);
					monitor.setCanceled(true);
					return;
				}
				String facId = getStringValue(getEditor("HHA_ACY_ID"));

				String stateCode = getStringValue(getEditor("ACY_ST"));
				
				// With no provider yet, a duplicate facility id and state stops the save before a
				// new Provider is created; the duplicate check for a new agency happens only here.
				if (provider == null) {
					Provider duplicateProvider 
					= (Provider) duplicateAgencyCheck(facId, stateCode);
					if (duplicateProvider != null) {
						MessageDialog.openError(getSite().getShell(), dupeTitle, dupeMsg);
						monitor.setCanceled(true);
						return;
					}
					setProvider(AdminManager.getInstance().createNewProvider());
				}
				
				// A record with no id is stored for the first time, added to the table model and
				// selected again.
				if(this.provider.getId() == null){
					this.provider = save(this.provider);
					cartProviderModel.addObject(this.provider);
					reselectRow(this.provider);
				} else {
					String currentFacId = getProvider().getFacilityId();
					String currentState = getProvider().getFacilityStateCode();
					if(currentFacId == null){
						currentFacId = "";
					}
					if (!currentFacId.equals(facId) 
							|| !StringUtils.equals(currentState, stateCode)) {
						Provider duplicateProvider 
						= (Provider) duplicateAgencyCheck(facId, stateCode);
						if (duplicateProvider != null) {
							MessageDialog.openError(getSite().getShell(), dupeTitle, dupeMsg);
							monitor.setCanceled(true);
							return;
						}

					}
					
					String providerID = getProvider().getFacilityId();
					if(providerID == null){
						providerID = "";
					}
					String facName = StringUtils.trim(this.provider.getFacilityName());
					this.provider.setFacilityName(facName);
					this.provider = save(this.provider);
					reselectRow(this.provider);
					cartProviderModel.objectChanged(this.provider);
				}
				// Only a completed save clears the dirty state; every early return above leaves it
				// set.
				setDirty(false);
			}
		} catch (Exception e) {
			// A failed save is logged, the editor stays dirty, the save is reported as cancelled,
			// and the 508 steps are skipped.
			LogUtils.log("Not able to save data.", "com.eldano.jhaven.admin.ui.editors", e );			
			monitor.setCanceled(true);
			return;
		}
		if (StringUtils.equals(enable508, Boolean.TRUE.toString()) && (!StringUtils.equals(forceAutoSaveAll, Boolean.TRUE.toString()))) {
			if (rc == 0) {
				closeWindow();
			} else {
				save508Message();
			}
		}
	}
	
	/**
	 * Runs under a busy cursor and does nothing once the table is gone. An empty table with a
	 * clean editor starts a new record. With a clean editor, the last selected row, or row 0 when
	 * none was recorded, is selected and the selection applied again, which fires the viewer's
	 * selection listeners. With a dirty editor only focus moves.
	 */
	public  void setFocus() {
		Shell activeShell = getSite().getShell();
		BusyIndicator.showWhile(activeShell.getDisplay(), new Runnable() {
			public void run() {
				if((getTableViewer()==null) || 
						(getTableViewer().getTable()==null) || 
						(getTableViewer().getTable().isDisposed())) return;
				
				if((getTableViewer().getTable().getItemCount()==0)&&(!isDirty())){
					createNew();
				}else if(!isDirty()){
					getTableViewer().getTable().setFocus();
					if(getLastSelectedRow()>-1)
						getTableViewer().getTable().select(getLastSelectedRow());
					else{
						getTableViewer().getTable().select(0);
						setLastSelectedRow(0);
					}
								
					getTableViewer().setSelection(getTableViewer().getSelection(),
							true);
				}else if(isDirty()) getTableViewer().getTable().setFocus();
				
			}
		});

	}

	/**
	 * Starts the new-record state: no provider, and the branch list and map emptied, so no branch
	 * from the previous record carries over.
	 */
	public void initializePersistanceObject() {
		provider = null;
		assocBranches.getListField().removeAll();
		branchMap.clear();
	}
	public void setTableViewerInput() {
		
		try {
			
			List<Provider> cartProvidersList = null;
			// Data entry users see only their own agency; everyone else sees all agencies. Any
			// failure is reported and leaves the table's previous input in place.
			if (AdminUtil.isTheUserDataEntry(AdminUtil.getLoggedInUser())) {
				User currentUser = AdminUtil.getLoggedInUser();
				Provider p = AdminUtil.getProviderManager().loadByProviderId(currentUser.getProvider().getId()); 
				cartProvidersList = new ArrayList<Provider>();
				cartProvidersList.add(p);
			} else {
				cartProvidersList = AdminUtil.getProviderManager().retrieveAll();
			}
			// A new list model is built on every call, which is how delete refreshes the table
			// after removing a row.
			cartProviderModel =  new AdminListModel(cartProvidersList);
			getTableViewer().setInput(cartProviderModel);

		} catch (Exception ex) {
			ExceptionHandler.handleException(ex, true);
		}
	}
	
	/**
	 * Only a stored record in client mode can be locked. It counts as locked only when the first
	 * row lock belongs to another user, whose id is shown in the message. For example, a lock held
	 * by the current user, compared ignoring case, returns false and the save or delete goes on.
	 */
	private boolean isLocked() {
		
		if (provider == null) {return false;}
		if (provider.getId() == null) {return false;}
		
		AdminLockTableUtil rltu = new AdminLockTableUtil(
		provider.getId(), "provider", client);
	
		if(client){
		    if (rltu.isLocked()) {
		    	String lockedUser = "";
				List<LockTable> rowLocks = LockTableUtil.getRowLocks(provider.getId(), "provider", false);
				if (rowLocks != null && rowLocks.size() > 0) {
					LockTable lockTable = rowLocks.get(0);
					lockedUser = lockTable.getUserId();
					if (!lockedUser.equalsIgnoreCase(getLoggedInUser().getId())) {
						
						MessageBox messageBoxErr = new MessageBox(getSite().getShell(),
								SWT.ICON_ERROR);
						messageBoxErr.setText(Messages.getString("ProviderEditor.RowLock.label"));
						messageBoxErr.setMessage(MessageFormat.format(Messages.getString("ProviderEditor.RowLock.message"), 
								new Object[] { lockedUser } ));
						messageBoxErr.open();
						return true;
					}
				}
				return false;
		    	
		    }
	
		    
		}
	
		return false;
		
	}
	
	/**
	 * The selected row becomes the record shown. In client mode, a record not already locked by
	 * the current user has any stale lock cleared and is then locked. Dirty is cleared last
	 * because filling the editors fires their change listeners.
	 */
	public void refreshDataOnSelectionChanged(SelectionChangedEvent event) {

		IStructuredSelection ssel = (IStructuredSelection) event.getSelection();

		provider = (Provider) ssel.getFirstElement();

		refreshGUIWithSavedData(provider);
		
		AdminLockTableUtil rltu = new AdminLockTableUtil(
				provider == null ? null : provider.getId(), "provider", client);
            if(client && ((provider != null) && (!rltu.isLockedByCurrentUser()))) {               
                    // clear any orphaned row lock before locking the record
					rltu.doRecordUnlock(getSite().getWorkbenchWindow().getShell(), 
					getLoggedInUser());
					rltu.doRecordLockIfNotLocked();
            }
            setDirty(false);

		
	}

	/**
	 * Read from the session's "USER" attribute on first use and cached for the life of the editor.
	 */
	public User getLoggedInUser() {
		if (loggedInUser == null) {
			ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
			loggedInUser = (User) session.getAttribute("USER"); 
		}
		return loggedInUser;
	}
	
	public void getBranches(Provider p) throws SearchException {
		getBranches(p, false);
	}	
	
	/**
	 * The list is emptied, branchMap is replaced by the dropdown names for p (with NP passed on as
	 * given), and the list is filled from AdminUtil.createBranchList of that map.
	 */
	public void getBranches(Provider p, boolean NP) throws SearchException {
		assocBranches.getListField().removeAll();
		branchMap = AdminUtil.getAllDisplayBranchNamesForDropdown(p, NP);
		branchList = AdminUtil.createBranchList(branchMap);
		String[] items = branchList.toArray( new String[branchList.size()] );
		assocBranches.setItems(items);
	}
	
	/**
	 * Every branch of the provider, ordered by branchId ascending.
	 */
	public Collection<Branch> getBranchCollection(Provider provider) throws SearchException {
		final BranchDAO branchDAO = new BranchDAO();
		CriteriaQuery query = new CriteriaQuery();
		query.add(new Criterion[]{Restrictions.eq("provider", provider)});
		query.add(new Order[]{Order.asc("branchId")});
		return branchDAO.find(query);
	}


	public String[] getTableColumnsNames() {
		return ProviderMap.getTableColumnNames();
	}
	/**
	 * Column text comes from ProviderMap.getDesc for the column index; a null result from getDesc
	 * would make toString throw.
	 */
	public String getTableColumnText(Object element, int columnIndex) {
		String result = "";
		
		Provider provider = (Provider) element;
		result = ProviderMap.getDesc(provider, columnIndex, true).toString();

		return result;
	}
	
	/**
	 * Reads the model's display list each time the combo asks for elements, so a replaced list
	 * shows on the next reload.
	 */
	public class TimePeriodComboBoxAdapter extends DefaultComboBoxValueAdapter {
		protected IListContentProvider createListContentProvider(Object object) {
			return new DefaultAttributeListContentProvider() {		
				public Object[] getElements(Object inputElement) {
					return providerPreferencesModel.getTimePeriodDisplay().toArray();
				}
				
			 };
			
		}
	}
	/**
	 * Each form keeps its own heading and questions and copies them into the editor's shared
	 * fields just before building, so forms built one after another each see their own values.
	 */
	public class RightForm extends NonExpandableForm {

		private EList<Question> qForCat;
		public RightForm(String headingText, EList<Question> q) {
			setHeadingText(headingText);
			this.qForCat = q;
		}

		protected Control createClientArea(Composite parent,IWidgetSettings iwidgetsettings) {
			detailType = getHeadingText();
			qForCat2 = qForCat;
			return createRightFormEditors(parent, iwidgetsettings);
		}
		
	}

	/**
	 * In client mode the lock helper with no record id unlocks first; then the editor's references
	 * are dropped before the parent disposes the part. cntrls is null afterwards.
	 */
	@Override
	public void dispose() {
		AdminLockTableUtil rltu = new AdminLockTableUtil(
				null, "provider", client);		
		if(client){
			       rltu.doRecordUnlock(getSite().getWorkbenchWindow().getShell(), 
					     getLoggedInUser());
		} 		
		provider = null;
		branchMap.clear();
		cartProviderModel = null;
		qForCat2 = null;
		detailType = null;
		providerPreferencesModel = null;
		preferencesTreeViewer = null;
		selTimePeriod = null;
		cntrls = null;
		super.dispose();
	}
	
	/**
	 * The form is filled only when obj has the same id, ignoring case, as the row selected in the
	 * table; otherwise the selected row is loaded instead, and nothing when no row is selected.
	 */
	public void refreshGUIWithSavedData(Object obj)  {
		Provider thisProvider = (Provider) obj;

		IStructuredSelection selection = (IStructuredSelection) getTableViewer()
				.getSelection();
		
		Provider prov = (Provider)selection.getFirstElement();
		
		if (((prov != null) & (thisProvider != null)) && (prov.getId().equalsIgnoreCase(thisProvider.getId()))) {
		// In view-only mode every field listed in FormFields.agencyFormFields that has an editor
		// becomes non-editable before the values are filled in.
		if (viewOnly) {
			List<String> fields = FormFields.agencyFormFields;
			for (String fieldName : fields) {
				if ((getEditor(fieldName)) != null) {
					getEditor(fieldName).getFieldEditor(null).setEditable(false);
				}
			}
			
		}
		
		getEditor("HHA_ACY_ID").setValue(thisProvider.getFacilityId());
		getEditor("ACY_NAME").setValue(thisProvider.getFacilityName());
		
		getEditor("ACY_ADDR_1").setValue(thisProvider.getFacilityAddress1());
		getEditor("ACY_ADDR_2").setValue(thisProvider.getFacilityAddress2());
		getEditor("ACY_CITY").setValue(thisProvider.getFacilityCity());
		getEditor("ACY_ZIP").setValue(thisProvider.getFacilityZipCode());
		getEditor("ACY_NATL_PRVDR_ID").setValue(thisProvider.getFacilityNationalProviderId());
		getEditor("M0010").setValue(thisProvider.getFacilityCmsCertificationNumber());
		getEditor("ST_PROV_NUM").setValue(thisProvider.getStateProvNum());
		getEditor("ACY_CNTCT").setValue(thisProvider.getFacilityContactPersonName());
		getEditor("ACY_PHONE").setValue(thisProvider.getFacilityContactPersonPhoneNumber());
		getEditor("ACY_EXTEN").setValue(thisProvider.getFacilityContactPersonPhoneExtension());
		getEditor("AGT_ID").setValue(thisProvider.getAgentId());
		getEditor("AGT_NAME").setValue(thisProvider.getAgentName());
		getEditor("AGT_ADDR_1").setValue(thisProvider.getAgentAddr1());
		getEditor("AGT_ADDR_2").setValue(thisProvider.getAgentAddr2());
		getEditor("AGT_CITY").setValue(thisProvider.getAgentCity());
		getEditor("AGT_ZIP").setValue(thisProvider.getAgentZip());
		getEditor("AGT_CNTCT").setValue(thisProvider.getAgentContactName());
		getEditor("AGT_PHONE").setValue(thisProvider.getAgentContactPhone());
		getEditor("AGT_EXTEN").setValue(thisProvider.getAgentContactPhoneExt());
		
		
		
		// Preferences are loaded for the record in the provider field, the first time period is
		// chosen and the tree is rebuilt.
		if (providerPreferencesModel != null) {
			LogUtils.log("provider.getName(): " + provider.getFacilityName(), "org.ifmc.qms", 1);
			providerPreferencesModel.initializeSelectedMeasures(provider.getId());
			getEditor("TIME_PERIOD").setValue(providerPreferencesModel.getTimePeriodDisplay().get(0));
			refreshPreferencesTree();
		}
		
		// State codes are shown as their ProviderMap descriptions; a null code clears the combo.
		String thisState = thisProvider.getFacilityStateCode();
	    if (thisState == null) {
	    	getEditor("ACY_ST").setValue(null);
	    } else {
	    	getEditor("ACY_ST").setValue((ProviderMap.getDesc("ACY_ST", thisState)));
	    }
	    String thisAgtState = thisProvider.getAgentState();
	    if (thisAgtState == null) {
	    	getEditor("AGT_ST").setValue(null);
	    } else {
	    	getEditor("AGT_ST").setValue((ProviderMap.getDesc("AGT_ST", thisAgtState)));
	    }
		// A branch lookup failure is printed, and the rest of the form stays loaded.
		try {
			getBranches(thisProvider);
		} catch (SearchException e) {
			e.printStackTrace(); 
		} 
		setProvider(thisProvider);
		} else if (prov != null) {
			this.refreshGUIWithSavedData(prov);
		}
	}
	
	/**
	 * Copies the 23 agency and agent values, the same fields refreshGUIWithSavedData shows,
	 * including both states, into providerObj and returns that same object.
	 */
	public Provider collectUserEnteredData(Provider providerObj) throws Exception {

		providerObj.setFacilityId(getStringValue(getEditor("HHA_ACY_ID")));
		providerObj.setFacilityName(getStringValue(getEditor("ACY_NAME")));
		providerObj.setFacilityAddress1(getStringValue(getEditor("ACY_ADDR_1")));
		providerObj.setFacilityAddress2(getStringValue(getEditor("ACY_ADDR_2")));
		providerObj.setFacilityCity(getStringValue(getEditor("ACY_CITY")));
		providerObj.setFacilityStateCode(getStringValue(getEditor("ACY_ST")));
		providerObj.setFacilityZipCode(getStringValue(getEditor("ACY_ZIP")));
		providerObj.setFacilityNationalProviderId(getStringValue(getEditor("ACY_NATL_PRVDR_ID")));
		providerObj.setFacilityCmsCertificationNumber(getStringValue(getEditor("M0010")));
		providerObj.setStateProvNum(getStringValue(getEditor("ST_PROV_NUM")));
		providerObj.setFacilityContactPersonName(getStringValue(getEditor("ACY_CNTCT")));
		providerObj.setFacilityContactPersonPhoneNumber(getStringValue(getEditor("ACY_PHONE")));
		providerObj.setFacilityContactPersonPhoneExtension(getStringValue(getEditor("ACY_EXTEN")));
		providerObj.setAgentId(getStringValue(getEditor("AGT_ID")));
		providerObj.setAgentName(getStringValue(getEditor("AGT_NAME")));
		providerObj.setAgentAddr1(getStringValue(getEditor("AGT_ADDR_1")));
		providerObj.setAgentAddr2(getStringValue(getEditor("AGT_ADDR_2")));
		providerObj.setAgentCity(getStringValue(getEditor("AGT_CITY")));
		providerObj.setAgentState(getStringValue(getEditor("AGT_ST")));
		providerObj.setAgentZip(getStringValue(getEditor("AGT_ZIP")));
		providerObj.setAgentContactName(getStringValue(getEditor("AGT_CNTCT")));
		providerObj.setAgentContactPhone(getStringValue(getEditor("AGT_PHONE")));
		providerObj.setAgentContactPhoneExt(getStringValue(getEditor("AGT_EXTEN")));
		
		return providerObj;

	}
	
	public Provider getProvider() {
		return provider;
	}
	
	public void setProvider(Provider provider) {
		this.provider = provider;
	}
	
	protected FormValidator getFormvalidator()
	throws ExpressionEngineException {
		return FormValidatorFactory.createValidator("agency");
	}

	/**
	 * Stops if the record is locked by another user, if nothing is selected, or if there are
	 * unsaved changes. With enable508features "true", a 508 dialog result of 2 or -1 also stops;
	 * after a delete, 0 closes the window and any other code shows delete508Message.
	 */
	public void delete() {
		if(isLocked()){return;}
		IStructuredSelection selection = (IStructuredSelection) getTableViewer()
		.getSelection();
		if(selection == null || selection.isEmpty()){
			MessageDialog.openError(PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow().getShell()
					.getShell(), "Delete Agency",
					"No record has been selected to be deleted.");
			return;
		}
		if(isDirty()) {
			MessageDialog.openError(PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow().getShell()
					.getShell(), "Delete Agency",
					"This record is currently not saved.  Please save before deleting.");
			return;
		}
		int rc = 0;
		ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
		String enable508 = (String) session.getAttribute("enable508features");
		if (StringUtils.equals(enable508, Boolean.TRUE.toString())) {
			rc = delete508Dialog();
			if (rc == 2 || rc == -1) {
				return;
			} 
		}
		
		try {
		 boolean confirm = false;
		 
		 if(selection != null && !selection.isEmpty()){
			 Provider agency = (Provider)selection.getFirstElement();
			 int userCount = usersTiedToAgency(agency);
			 int patientCount = patientsTiedToAgency(agency);
			 int branchCount = branchesTiedToAgency(agency);
			 // A delete goes ahead only when no user, patient or branch refers to the agency.
			 // Without 508 features the user must answer Yes; No or closing the dialog stops. With
			 // 508 features the earlier dialog stands in as the confirmation.
			 if(userCount == 0 && patientCount == 0 && branchCount == 0) {
				if (!StringUtils.equals(enable508, Boolean.TRUE.toString())) {
					MessageDialog md = new MessageDialog(getSite().getShell(), "Delete Agency?", null, 
								   "Are you sure you wish to delete this Agency?", MessageDialog.QUESTION, 
								   new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL }, 0);
					int response = md.open();
					if(response == 0) { //yes
							confirm = true;	
					} else if (response == 1 || response == -1) { //no
						return;
					}
				}
				else {
					confirm = true;
				}
			 }

			 if(!confirm) {
				 // Only the first blocking reason is shown, checked in the order patients, users,
				 // branches. For example, 1 user and 3 branches show only the user message.
				 if(patientCount > 0) { 
					MessageBox mb = new MessageBox(getSite().getShell(), SWT.ICON_INFORMATION | SWT.OK);
					mb.setMessage("Cannot delete a agency that is assigned to a Patient.");
					mb.setText("Delete Agency?");
					mb.open(); 
					return;
				 } else if (userCount > 0) {
					MessageBox mb = new MessageBox(getSite().getShell(), SWT.ICON_INFORMATION | SWT.OK);
					mb.setMessage("Cannot delete a agency that is assigned to an active User.");
					mb.setText("Delete Agency?");
					mb.open(); 
					return;
				 } else if (branchCount > 0) {
					MessageBox mb = new MessageBox(getSite().getShell(), SWT.ICON_INFORMATION | SWT.OK);
					mb.setMessage("Cannot delete a agency that is assigned to an active Branch.");
					mb.setText("Delete Agency?");
					mb.open(); 
					return;						 
				 } 
			 }
			if(confirm && !LoginTimeOutManager.isSessionTimedOut()) {
				 // The audit row (current user, table "provider", agency id, current time, event
				 // "D") is saved before the delete. In client mode the agency's lock row is
				 // removed too. Exceptions are reported inside the task and the monitor is always
				 // closed.
				 IRunnableWithProgress runnableWithProgress = new IRunnableWithProgress() {
						public void run(IProgressMonitor monitor) throws InvocationTargetException,
								InterruptedException {
							try {
								monitor.beginTask("Deleting selected agency", 1);
								User currentUser = AdminUtil.getLoggedInUser();
								AuditTable audit = new AuditTable();
								audit.setAtUpdatedUser(currentUser.getId());
								audit.setAtTable("provider");
								audit.setAtTableKey(agency.getId());
								Calendar cal = Calendar.getInstance();
								audit.setAtUpdatedDate(cal.getTime());
								audit.setAtEvent("D");
								auditTableDAO.save(audit);
								if (client) {
									LockTableDAO ltDao = new LockTableDAO();
									LockTable lt = ltDao.find(agency.getId());
									if (lt != null) {
									ltDao.delete(new LockTable [] 
									                            { lt });
									cartProviderModel.objectChanged(getProvider());
									}
								}
								ProviderDAO providerDAO = new ProviderDAO();
								providerDAO.delete(new Provider[] {agency});
								monitor.worked(1);
							} catch (Exception e) {
								ExceptionHandler.handleException(e, false);
							} finally {
								monitor.done();
							}
						}
					};
					Shell activeShell = getSite().getWorkbenchWindow()
							.getShell();
					ProgressMonitorDialog dialog = new ProgressMonitorDialog(
							activeShell);
					try {
						// Runs in a forked thread with no cancel button, so the task cannot be
						// stopped once started.
						dialog.run(true, false, runnableWithProgress);
					} catch (InvocationTargetException e) {
						ExceptionHandler.handleException(e, false);
					} catch (InterruptedException e) {
						ExceptionHandler.handleException(e, false);					
					} finally {
						// The table is refreshed whether or not the delete succeeded.
						getTableViewer().remove(provider);
						setTableViewerInput();
					}	
			
				} else {
					return;
				}
		 }
		 else if (selection != null && !selection.isEmpty()) {
			 MessageDialog.openError(PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow().getShell()
					.getShell(), "Delete Agency",
					"This record is locked for Adjudication. Unable to delete!");
			return;
		 }
		
		} catch (Exception e) {
			LogUtils.log("Not able to delete data.", "org.ifmc.qms.admin", e);
			return;
		}
		if (StringUtils.equals(enable508, Boolean.TRUE.toString())) {
			if (rc == 0) {
				closeWindow();
			} else {
				delete508Message();
			}
		}
	}
	
	public void accessiblelPopup()  {
		String screenText = Messages.getString("ProviderEditor.508ScreenDescription");
		MessageBox mb = new MessageBox(getSite().getShell(), SWT.ICON_QUESTION | SWT.OK);
		mb.setMessage(screenText);
		mb.setText("Agency Administration Screen");
		mb.open();
	}		
	
	/**
	 * Counts users whose provider alias "prov" has this agency's id; the patient and branch counts
	 * below use the same join.
	 */
	private int usersTiedToAgency(Provider p) throws SearchException {
		UserDAO uDAO = new UserDAO();
		CriteriaQuery userQuery = new CriteriaQuery();
		userQuery.add(new Alias[]{new Alias("provider", "prov")});
		userQuery.add(new Criterion[]{Restrictions.eq("prov.id", p.getId())});
		return uDAO.count(userQuery);
	}
	
	private int patientsTiedToAgency(Provider p) throws SearchException {
		PatientDAO pDAO = new PatientDAO();
		CriteriaQuery patientQuery = new CriteriaQuery();
		patientQuery.add(new Alias[]{new Alias("provider", "prov")});		
			patientQuery.add(new Criterion[]{Restrictions.eq("prov.id", p.getId())});
		return pDAO.count(patientQuery);
	}

	private int branchesTiedToAgency(Provider p) throws SearchException {
		BranchDAO bDAO = new BranchDAO();
		CriteriaQuery branchQuery = new CriteriaQuery();
		branchQuery.add(new Alias[]{new Alias("provider", "prov")});		
		branchQuery.add(new Criterion[]{Restrictions.eq("prov.id", p.getId())});
		return bDAO.count(branchQuery);
	}	
	
	/**
	 * The accessible description is the message for key "Agency508." plus the upper-case question
	 * name, with max length and required notes added. For example, "ACY_ZIP" with max length "10"
	 * that is not required ends in " This field has a max length of 10."
	 */
	private void setAccessibleDesc(QMSFieldEditor qmsFieldEditor) {
                String qName = qmsFieldEditor.getQuestion().getName();
	        String msg508 = Messages.getString("Agency508." + qName.toUpperCase());
	        if ((qmsFieldEditor.getQuestion().getMaxLength() != null) && (qmsFieldEditor.getQuestion().getMaxLength().length() > 0)) {
	                msg508 += " This field has a max length of " + qmsFieldEditor.getQuestion().getMaxLength() + ".";
	        }
			if ((qmsFieldEditor.getQuestion().getRequired()) == Decision.TRUE) {
				msg508 += " This is a required field.";
			}
	        qmsFieldEditor.setAccessibleDescription(msg508);
        }       
		
	/**
	 * The table's accessible name describes the selected row through AdminUtil.getTable508Message.
	 * With no row selected, getSelectionIndex is -1, getItem throws, and the catch supplies
	 * "Agency list." instead.
	 */
	public TableViewer createTableViewer(Composite parent, IWidgetSettings settings){
	        super.createTableViewer(parent, settings);
	        final TableViewer tableViewer = getTableViewer();
	        tableViewer.getTable().getAccessible().addAccessibleListener(new AccessibleAdapter() {
		         public void getName(AccessibleEvent e) {
		                 super.getName(e);
		                 String s508 = "";
		                 if (tableViewer.getTable().getSelection() == null) {
		                	 s508 = "Agency list.  ";
		                 } else {
		                         try {
		                                 TableItem item = tableViewer.getTable().getItem(tableViewer.getTable().getSelectionIndex());
		                                 s508 = AdminUtil.getTable508Message("Agency List", tableViewer.getTable(), item);
		                         } catch (Exception e1) {
		                                 s508 = "Agency list.";
		                         }                               
		                 }
		                 e.result = s508;               
		         }
		 });   
	         return tableViewer; 
	}
}
