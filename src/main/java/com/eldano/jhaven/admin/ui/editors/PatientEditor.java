/*
 * Runs the patient administration editor: a search form on top, a table of patients, and on the
 * right one form per category of the Patient model plus an Actions form with buttons. Searches
 * fill the shared results collection, which setTableViewerInput wraps in an AdminListModel for the
 * table. Selecting a row reloads the patient from PatientDAO, locks it when client is true, and
 * pushes its values into the editors held in cntrls and validationMap. Value-change listeners keep
 * the M0150 choices and the NA/UK checkbox pairs consistent, and a Tab listener validates each
 * field as the user leaves it. doSave joins the messages of all checks, rejects duplicate
 * patients, then creates or updates the patient through AdminManager. Provider events refresh the
 * provider combo and the table rows, and dispose removes those listeners and releases the row
 * lock.
 */
package com.eldano.jhaven.admin.ui.editors;

import com.eldano.jhaven.admin.AdminManager;
import com.eldano.jhaven.admin.ui.Messages;
import com.eldano.jhaven.admin.ui.util.CBirthDateVerifyListener;
import com.eldano.jhaven.admin.ui.wizard.DeletePatientModel;
import com.eldano.jhaven.admin.ui.wizard.DeletePatientWizard;
import com.eldano.jhaven.admin.ui.wizard.PatientActionWizard;
import com.eldano.jhaven.admin.ui.wizard.PatientModel;
import com.eldano.jhaven.admin.util.AdminBllUtil;
import com.eldano.jhaven.admin.util.AdminUtil;
import com.eldano.jhaven.admin.util.ProviderContentAndLabelProvider;
import com.eldano.jhaven.app.PluginResourceManager;
import com.eldano.jhaven.commons.util.SubmissionWarning;
import com.eldano.jhaven.dao.Activator;
import com.eldano.jhaven.dao.AuditTableDAO;
import com.eldano.jhaven.dao.LockTableDAO;
import com.eldano.jhaven.dao.PatientDAO;
import com.eldano.jhaven.dao.TopicDAO;
import com.eldano.jhaven.dao.TopicLTDAO;
import com.eldano.jhaven.dao.dt.AuditTable;
import com.eldano.jhaven.dao.dt.LockTable;
import com.eldano.jhaven.dao.dt.Patient;
import com.eldano.jhaven.dao.dt.Provider;
import com.eldano.jhaven.dao.dt.Topic;
import com.eldano.jhaven.dao.dt.TopicLT;
import com.eldano.jhaven.dao.dt.User;
import com.eldano.jhaven.dao.util.AdminLockTableUtil;
import com.eldano.jhaven.dao.util.AgeCalculation;
import com.eldano.jhaven.dao.util.BirthdateUtil;
import com.eldano.jhaven.dao.util.LockTableUtil;
import com.eldano.jhaven.dao.util.PatientMap;
import com.eldano.jhaven.dao.util.PatientUtil;
import com.eldano.jhaven.dao.util.SearchArea;
import com.eldano.jhaven.dao.util.SearchListener;
import com.eldano.jhaven.dao.util.SearchUtil;
import com.eldano.jhaven.formvalidation.FormFields;
import com.eldano.jhaven.search.engine.AbstractionQueryBuilder;
import com.eldano.jhaven.topic.ui.actions.AbstractionSearchEditorAction;
import com.eldano.jhaven.topic.ui.model.ComboValueDesc;
import com.eldano.jhaven.topic.ui.wizard.CaseWizard;
import com.eldano.jhaven.topic.ui.wizard.CaseWizardDialog;
import com.eldano.qutf.ui.model.attribute.editor.AbstractChoiceItem;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eldano.qutf.ui.forms.NonExpandableForm;
import org.eclipse.core.runtime.AssertionFailedException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.EList;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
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
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.hibernate.Cache;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Projections;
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
import org.ifmc.qms.hibernate.dao.Alias;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;
import org.ifmc.qms.hibernate.dao.IQuery;
import org.ifmc.qms.hibernate.dao.PagingModel;
import org.ifmc.qms.paging.forms.PagingForm;
import org.ifmc.qms.resource.manager.QMSProjectResources;
import org.ifmc.qms.search.ui.util.SearchEvent;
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
import org.ifmc.qms.ui.model.attribute.editor.DateFieldEditor;
import org.ifmc.qms.ui.model.attribute.editor.IPropertyEditor;
import org.ifmc.qms.ui.model.attribute.editor.MultipleChoiceFieldEditor2d;
import org.ifmc.qms.ui.model.attribute.editor.PropertyEditor;
import org.ifmc.qms.ui.model.attribute.editor.QMSFieldEditor;
import org.ifmc.qms.ui.model.attribute.editor.SSNEditor;
import org.ifmc.qms.ui.model.attribute.editor.SSNFieldEditor;
import org.ifmc.qms.ui.model.attribute.editor.SimplePropertyEditorFactory;
import org.ifmc.qms.ui.model.attribute.editor.StringEditor;
import org.ifmc.qms.ui.util.TableSorter;
import org.ifmc.qms.ui.widget.FilteredCombo;
import org.ifmc.qms.ui.widget.IWidgetSettings;
import org.ifmc.qms.util.LogUtils;
import org.ifmc.qms.util.PerspectiveUtils;

/**
 * Uses many members that are not declared here and so come through AbstractAdminEditor, such as
 * getTableViewer, validationMap, client, isDirty, setDirty, getEditor and the validation helpers.
 */
public class PatientEditor extends AbstractAdminEditor {

	public static final String PATIENT_EDITOR_ID = "com.eldano.jhaven.admin.ui.editors.patientEditor"; //$NON-NLS-1$

	/**
	 * Questions of the category whose form is being built. RightForm.createClientArea sets this
	 * just before it calls createRightFormEditors, which iterates it.
	 */
	private EList<Question> qForCat2;

	/**
	 * Heading of the right form being built. A heading that starts with "Actions" makes
	 * createRightFormEditors build the button area instead of question editors.
	 */
	private String detailType;

	/**
	 * Holds the result of the last getBirthSubmitCode call, which recomputes it from the M0066
	 * text every time it is called.
	 */
	private String birthSubmitCode;

	/**
	 * Search area created by createTopForm. Searches, paging refreshes and provider list refreshes
	 * all go through it.
	 */
	private SearchArea searchArea;

	/**
	 * Page size that oldSearch uses only when the paging form has no paging model yet.
	 */
	private static final int RECORDS_PER_PAGE = 100;

	/**
	 * Static, so every PatientEditor instance shares it. It holds the display text of the birth
	 * date last loaded or changed, and doSave compares it with the current M0066 text.
	 */
	private static String originalBirthDate = ""; //$NON-NLS-1$

	/**
	 * Buttons of the Actions form, created by createButtonArea. refreshConsumerButtons enables
	 * them for a single selected row, and dispose releases them.
	 */
	private Button newAbs;

	/**
	 * Stays null for users with the Data Entry role, because createButtonArea then skips it, so
	 * every use checks for null first.
	 */
	private Button deletePatientButton;

	private Button addPatientButton;

	private Button viewAssessmentsButton;

	/**
	 * Set from DataModelUtil.isUserViewOnly each time createRightFormEditors runs. It is only read
	 * through isViewOnly.
	 */
	boolean viewOnly = false;

	/**
	 * Table accessible listener last installed by toggleTableAccessible. It is kept so that the
	 * next call can remove it before adding the replacement.
	 */
	protected AccessibleListener accessibleListener;

	/** The logged in users information */
	private User loggedInUser = null;

	/** The Resident object we're working with */
	private Patient thisPatient;

	/** The Resident object we're working with when the details form first loaded */
	private Patient originalPatient;

	/** The resident model containing a list of resident's */
	private AdminListModel residentModel;

	/** The list of providers */
	private List<String> providerList;

	/** The mapping of display providers to ID */
	private HashMap<String, String> providerMap = new HashMap<String, String>();

	/** The list of residents */
	private Collection<Patient> results = new ArrayList<Patient>();

	/**
	 * Editors built by createRightFormEditors, keyed by question name, for example M0150, M0150_O,
	 * M0063_NA and P_AGENCY. It keeps the editors of every category built so far, and both the
	 * change listener and the accessible description pass read from it.
	 */
	private Map<String, IPropertyEditor> cntrls = new HashMap<String, IPropertyEditor>();

	/**
	 * Shared change listener attached to the ordinary question editors. The display 1 and 15
	 * editors and the provider combo get their own instances, but every instance works on the same
	 * editor fields.
	 */
	private PatientEditor.PropertyEditorChangeListener pcecl = new PatientEditor.PropertyEditorChangeListener();

	/**
	 * Error texts that doSave appends when the race, terminated provider, hide, and the two number
	 * checks fail.
	 */
	private String raceMessage = Messages.getString("PatientEditor.Race.errorMessage"); //$NON-NLS-1$

	private String terminatedAgencyMessage = Messages.getString("PatientEditor.TerminatedFacility.errorMessage"); //$NON-NLS-1$

	private String hidePatientMessage = Messages.getString("PatientEditor.HideResidentInvalid.errorMessage"); //$NON-NLS-1$

	private String medicareMessage = Messages.getString("PatientEditor.MedicareNumberInvalid.errorMessage"); //$NON-NLS-1$

	private String medicaidMessage = Messages.getString("PatientEditor.MedicaidNumberInvalid.errorMessage"); //$NON-NLS-1$

	/**
	 * Writes audit rows: a D event when a patient is deleted, and a U event for each assessment
	 * when the hide value changes on save.
	 */
	private AuditTableDAO auditTableDAO = new AuditTableDAO();

	/**
	 * Tab traverse listener passed to registerValidator for every editor, so each field is checked
	 * as focus leaves it.
	 */
	TraverseListener validationListener = new ValidationListener();

	/**
	 * Maps each NA/UK checkbox question to the text question it controls. It is built once by
	 * buildTriggerHM when the editor is constructed.
	 */
	private HashMap<String, String> naTrigger = buildTriggerHM();

	/**
	 * Guards the under-18 warning, the duplicate patient error and the move confirmation, so that
	 * a nested call does not open a second copy of the dialog while one is showing.
	 */
	private boolean msgOpen = false;

	/**
	 * Set by save when a patient with assessments is stored as a new record under another
	 * provider. doSave shows the move confirmation after the save and clears the flag.
	 */
	private boolean displayConfirmPatientMove;

	/**
	 * Key is the checkbox question and value is the text question it blanks.
	 * PropertyEditorChangeListener walks these four pairs on every value change.
	 */
	private HashMap<String, String> buildTriggerHM() {
		HashMap<String, String> naTrigger = new HashMap<String, String>();
		naTrigger.put("M0063_NA", "M0063"); //$NON-NLS-1$ //$NON-NLS-2$
		naTrigger.put("M0065_NA", "M0065"); //$NON-NLS-1$ //$NON-NLS-2$
		naTrigger.put("M0018_UK", "M0018"); //$NON-NLS-1$ //$NON-NLS-2$
		naTrigger.put("M0064_UK", "M0064"); //$NON-NLS-1$ //$NON-NLS-2$
		return naTrigger;
	}

	/**
	 * Makes every M0150 choice selectable again and leaves the checked state as it is. Assumes the
	 * M0150 editor is in cntrls and that its field editor is a MultipleChoiceFieldEditor2d.
	 */
	private void enableAllM0150items() {
		PropertyEditor propEdit = (PropertyEditor) cntrls.get("M0150"); //$NON-NLS-1$

		MultipleChoiceFieldEditor2d mp = (MultipleChoiceFieldEditor2d) propEdit.getFieldEditor(null);

		List<AbstractChoiceItem> c2dArray = mp.getChoices();
		for (int i = 0; i < c2dArray.size(); i++) {
			AbstractChoiceItem c2d = c2dArray.get(i);
			c2d.setEnabled(true);
		}
	}

	/**
	 * Finds the M0150 choice whose name matches, ignoring case, and sets its enabled state.
	 * Disabling also unchecks the choice, so a greyed choice never stays checked, while enabling
	 * leaves the check alone. For example, toggle false with name "3 - Medicaid (traditional
	 * fee-for-service)" unchecks and greys only that choice.
	 */
	private void enableM0150item(String name, boolean toggle) {
		PropertyEditor propEdit = (PropertyEditor) cntrls.get("M0150"); //$NON-NLS-1$

		MultipleChoiceFieldEditor2d mp = (MultipleChoiceFieldEditor2d) propEdit.getFieldEditor(null);

		List<AbstractChoiceItem> c2dArray = mp.getChoices();
		for (int i = 0; i < c2dArray.size(); i++) {
			AbstractChoiceItem c2d = c2dArray.get(i);
			if (c2d.getName().equalsIgnoreCase(name)) {
				if (!toggle) {
					c2d.setSelected(false);
				}
				c2d.setEnabled(toggle);
			}
		}

	}

	/**
	 * Joins the codes with commas and writes them into the M0150 editor through a throwaway
	 * Patient, so the form shows exactly these codes. For {"1","3"} the loop builds "1,3," and the
	 * trailing comma is cut to give "1,3". A single code is used as it is. Callers pass at least
	 * one code.
	 */
	private void setM0150(String[] cb) {
		String input = ""; //$NON-NLS-1$
		if (cb.length != 1) {
			for (int i = 0; i < cb.length; i++) {
				input += cb[i] + ","; //$NON-NLS-1$
			}
			input = input.substring(0, input.length() - 1);
		}
		else {
			input = cb[0];
		}
		Patient pat = new Patient();
		pat.setM0150(input);
		PatientMap.refreshFieldWithSavedData(pat, validationMap, "M0150"); //$NON-NLS-1$
	}

	/**
	 * Re-applies the cross-field rules after any attached editor changes. It first enforces UK and
	 * 0 as exclusive M0150 answers and enables M0150_O, then handles the NA/UK checkbox pairs from
	 * naTrigger. It reads the values currently in the form from validationMap through
	 * PatientMap.checkBoxValue, not from the saved patient.
	 */
	public class PropertyEditorChangeListener implements PropertyChangeListener {

		public void propertyChange(PropertyChangeEvent pce) {

			// This is a reference comparison. Two null values return at once, but equal strings
			// held in different objects still run the rules.
			if (pce.getOldValue() == pce.getNewValue()) {
				return;
			}

			PropertyEditor propEdit = (PropertyEditor) cntrls.get("M0150"); //$NON-NLS-1$
			// Codes currently checked in M0150, joined by commas, such as "1,3" or "UK".
			String M0150val = (String) PatientMap.checkBoxValue("M0150", //$NON-NLS-1$
					validationMap);
			boolean none = false, uk = false;

			try {
				if (propEdit != null) {

					MultipleChoiceFieldEditor2d mp = (MultipleChoiceFieldEditor2d) propEdit.getFieldEditor(null);

					// Disable Choices if needed
					if (M0150val.contains("UK")) { //$NON-NLS-1$
						uk = true;
						List<String> list = new ArrayList<String>();
						list.add("UK"); //$NON-NLS-1$
						setM0150(list.toArray(new String[list.size()]));

						List<AbstractChoiceItem> c2dArray = mp.getChoices();
						for (int i = 0; i < c2dArray.size(); i++) {
							AbstractChoiceItem c2d = c2dArray.get(i);
							if (!c2d.getName().equalsIgnoreCase("UK - Unknown")) { //$NON-NLS-1$
								c2d.setSelected(false);
								c2d.setEnabled(false);
							}
						}
					}
					else if (M0150val.equals("0") || M0150val.startsWith("0,")) { //$NON-NLS-1$ //$NON-NLS-2$
						none = true;

						List<AbstractChoiceItem> c2dArray = mp.getChoices();
						for (int i = 0; i < c2dArray.size(); i++) {
							AbstractChoiceItem c2d = c2dArray.get(i);
							setM0150(new String[] { "0" }); //$NON-NLS-1$
							if (!c2d.getName().equalsIgnoreCase("0 - None; no charge for current services")) { //$NON-NLS-1$
								c2d.setSelected(false);
								c2d.setEnabled(false);
							}
						}
					}
					else {
						// Neither UK nor 0 is checked, so every choice becomes selectable. The NA
						// pass below may still disable choices 1 and 3.
						enableAllM0150items();
					}

					// Read again because the UK or 0 reset above may have changed the checked
					// codes.
					M0150val = (String) PatientMap.checkBoxValue("M0150", //$NON-NLS-1$
							validationMap);
					// Enable Other Specified Text Field Input if needed
					PropertyEditor pe = (PropertyEditor) cntrls.get("M0150_O"); //$NON-NLS-1$
					// The M0150_O text editor is enabled only while the joined codes contain 11.
					if (M0150val.contains("11")) { //$NON-NLS-1$
						pe.getFieldEditor(null).setEnabled(true);
					}
					else {
						pe.getFieldEditor(null).setEnabled(false);
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			String checkBoxFieldName = ""; //$NON-NLS-1$
			String matchingTextField = ""; //$NON-NLS-1$
			String value = ""; //$NON-NLS-1$

			// Logic to disable/enable based on checkbox - for SSN stuff
			Iterator<Map.Entry<String, String>> it = naTrigger.entrySet().iterator();

			// For each checkbox/text pair, a checked NA or UK blanks and disables the text field.
			// Otherwise the text field is enabled and the checkbox is disabled while the text
			// holds anything, so the user cannot fill both.
			while (it.hasNext()) {

				Map.Entry<String, String> pairs = it.next();
				checkBoxFieldName = pairs.getKey();
				matchingTextField = pairs.getValue();

				value = (String) PatientMap.checkBoxValue(checkBoxFieldName, validationMap);

				PropertyEditor peCheckBox = (PropertyEditor) cntrls.get(checkBoxFieldName);
				PropertyEditor peText = (PropertyEditor) cntrls.get(matchingTextField);

				// If checkbox is checked, disable field and set to null
				if (value.equalsIgnoreCase("NA") || value.equalsIgnoreCase("UK")) { //$NON-NLS-1$ //$NON-NLS-2$

					if (peText != null) {
						// Clears only a non-null value, so an empty field does not fire a change.
						// fireValueChanged notifies the listeners, which runs these rules again
						// with the cleared field.
						if (peText.getValue() != null) {
							peText.setValue(null);
							peText.fireValueChanged();
						}
						peText.getFieldEditor(null).setEnabled(false);
					}

					// NA on M0063 unchecks and disables M0150 choice 1, and NA on M0065 does the
					// same to choice 3.
					if (checkBoxFieldName.equalsIgnoreCase("M0063_NA")) { //$NON-NLS-1$
						enableM0150item("1 - Medicare (traditional fee-for-service)", false); //$NON-NLS-1$
					}
					else if (checkBoxFieldName.equalsIgnoreCase("M0065_NA")) { //$NON-NLS-1$
						enableM0150item("3 - Medicaid (traditional fee-for-service)", false); //$NON-NLS-1$
					}
				}
				else {

					peText = (PropertyEditor) cntrls.get(matchingTextField);
					if (peText != null) {
						peText.getFieldEditor(null).setEnabled(true);
					}
					// An SSNEditor value is stripped of dashes and spaces before its length is
					// tested, so a bare mask such as "   -  -" counts as empty and the checkbox
					// stays enabled.
					if (peText instanceof SSNEditor) {
						// If field isn't empty, disable the NA field so they can't put something in both
						if (peText.getValue().toString().replace("-", "").replace(" ", "").length() > 0) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
							peCheckBox.getFieldEditor(null).setEnabled(false);
						}
						else {
							peCheckBox.getFieldEditor(null).setEnabled(true);
						}
					}
					else {
						if (peText.getValue().toString().length() > 0) {
							peCheckBox.getFieldEditor(null).setEnabled(false);
						}
						else {
							peCheckBox.getFieldEditor(null).setEnabled(true);
						}
					}

					// Choices 1 and 2, or 3 and 4 for M0065, are enabled again only when neither
					// UK nor 0 is in force, so this pass never undoes the exclusive answers set
					// above.
					if (checkBoxFieldName.equalsIgnoreCase("M0063_NA")) { //$NON-NLS-1$
						if (!uk && !none) {
							enableM0150item("1 - Medicare (traditional fee-for-service)", true); //$NON-NLS-1$
						}
						if (!uk && !none) {
							enableM0150item("2 - Medicare (HMO/managed care/Advantage plan)", true); //$NON-NLS-1$
						}
					}
					else if (checkBoxFieldName.equalsIgnoreCase("M0065_NA")) { //$NON-NLS-1$
						if (!uk && !none) {
							enableM0150item("3 - Medicaid (traditional fee-for-service)", true); //$NON-NLS-1$
						}
						if (!uk && !none) {
							enableM0150item("4 - Medicaid (HMO/managed care)", true); //$NON-NLS-1$
						}
					}
				}

			}

		}
	}

	/**
	 * Listens to the provider manager. A null old value means a provider was added, so the paging
	 * form is refreshed. Otherwise the old value is the changed provider's id, and the facility
	 * data is copied into the Provider objects of matching rows. In both cases the provider combo
	 * is reloaded, the previous choice is restored, and the dirty flag keeps its earlier state.
	 */
	PropertyChangeListener patientProviderListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent event) {
			// reset search form results to new size
			if (event.getOldValue() == null) {//new resident value, adding new resident to the list
				searchArea.getSearchForm().getPagingForm().refreshPagingForm(false);
			}
			// The paging refresh above runs even when the table is not built yet. Everything below
			// needs the table.
			if (getTableViewer() == null) {//if its null it is not open
				return;
			}
			Provider provider = (Provider) event.getNewValue();
			String oldVal = (String) event.getOldValue();

			if (oldVal != null) // OLD VALUE WILL BE NULL IF ADDING
			{
				List<Patient> changedResident = new ArrayList<Patient>();

				// copyProvider changes the Provider objects the rows already hold instead of
				// replacing them, and update repaints only the rows that changed.
				for (int i = 0; i < getTableViewer().getTable().getItemCount(); i++) {
					Patient resident = (Patient) getTableViewer().getElementAt(i);
					if (resident.getProvider() != null && resident.getProvider().getId().equals(oldVal)) {
						copyProvider(provider, resident.getProvider());
						changedResident.add(resident);
					}
				}
				getTableViewer().update(changedResident.toArray(), null);//this will update the table with provider changes
			}

			ComboBoxEditor pEditor = (ComboBoxEditor) getEditor("P_AGENCY"); //$NON-NLS-1$
			String selItem = (String) pEditor.getValue();
			try {
				// Rebuilds providerMap and providerList, which the combo's content provider reads
				// when setItems asks for its items.
				getProviderList();
			}
			catch (SearchException e) {
				LogUtils.log("SearchException:" + e.getMessage(), "KH", e); //$NON-NLS-1$ //$NON-NLS-2$

			}
			// Remembered because setItems and setValue fire change events that can mark the editor
			// dirty.
			boolean checkIsDirtyReset = isDirty();
			ComboBoxFieldEditor fieldEditor = (ComboBoxFieldEditor) pEditor.getFieldEditor(null);
			fieldEditor.getComboField().setItems(fieldEditor.getItems());
			// If the combo showed the changed provider, it now shows that provider's new display
			// name. Otherwise whatever was selected is put back.
			if (oldVal != null && oldVal.equals(AdminUtil.getProviderFacId(selItem))) {
				pEditor.setValue(AdminUtil.getSingleDisplayProviderName(provider));
			}
			else {
				pEditor.setValue(selItem);
			}

			// Users who are not system admins get only their own provider's entries from
			// getProviderList, so the combo is set to its first entry. The dirty flag is kept as
			// it was around that select.
			if (!AdminUtil.isUserSystemAdmin((getLoggedInUser()))) {
				boolean oldIsDirty = isDirty();
				fieldEditor.getComboField().select(0);
				setDirty(oldIsDirty);
			}

			// Only an editor that was clean before is reset to clean. One that was already dirty
			// stays dirty.
			if (!checkIsDirtyReset) {
				setDirty(checkIsDirtyReset);
			}

		}
	};

	/**
	 * Search form listener. Before any search it settles unsaved edits: save, discard, or abandon
	 * the search. Searches that SearchUtil.useOldSearch selects go to oldSearch. The rest run
	 * through SearchUtil.start and are sorted with the patient comparator. The full list goes to
	 * the search form for paging, and results is then cut to the current page.
	 */
	SearchListener sl = new SearchListener() {
		public void searchPerformed(SearchEvent event) {
			if (isDirty()) {
				// Index 0 saves, index 1 discards, and any other index, such as closing the
				// dialog, abandons the search.
				switch (showDirtyConfirmDialog()) {
					case 0: // save
						ProgressMonitorDialog pmd = new ProgressMonitorDialog(getEditorSite().getShell());
						doSave(pmd.getProgressMonitor());
						// doSave cancels the monitor whenever validation or storing fails, so a
						// cancelled monitor means the edits were not stored and the form must not
						// be replaced.
						if (pmd.getProgressMonitor().isCanceled()) {
							return;
						}
						break;
					case 1: // discard changes
						setDirty(false);
						break;
					default:
						return;
				}
			}

			try {
				SearchCriteria[] criteria = event.getSearchCriteria();

				SearchUtil sfu = new SearchUtil(criteria, searchArea);
				sfu.setDescriptions(PatientMap.getDescriptions());
				sfu.setMethodHashMap(PatientMap.getMethodHashMap());
				boolean date = false;

				// if they are searching by birthdate, give some note on the error
				// display that searching by date is in MM-DD-YYYY and not the form display
				SearchCriteria[] criteriaCheck = criteria.clone();
				// Any criterion whose field name contains "Date" or "date" adds the date format
				// note to the no-results message below.
				for (SearchCriteria sc : criteriaCheck) {
					if (sc.getFieldName() != null
							&& (sc.getFieldName().contains("Date") || sc.getFieldName().contains("date"))) { //$NON-NLS-1$ //$NON-NLS-2$
						date = true;
					}
				}

				if (sfu.useOldSearch(criteria)) {
					oldSearch(criteria);
					return;
				}

				Shell shell = getSite().getWorkbenchWindow().getShell();

				// The table is given an empty model before the search runs, so it shows no old
				// rows while SearchUtil works.
				results = new ArrayList<Patient>();

				AdminListModel model = new AdminListModel(results);
				setPatientModel(model);

				getTableViewer().setInput(model);
				if (results.size() > 0) {
					getTableViewer().getTable().select(0);
				}
				try {
					try {
						results = new ArrayList<Patient>(sfu.start(shell));

						try {
							Comparator<Patient> patientComparator = Patient.getPatientComparator();
							java.util.Collections.sort((List) results, patientComparator);
						}
						catch (Exception e) {
							e.printStackTrace();
						}

						// The search form gets the whole sorted list so the paging form can count
						// pages. hpm then takes the start position and page size from the paging
						// model, and SearchUtil.subRange keeps only that page.
						searchArea.getSearchForm().setResults(results);
						PagingModel hpm = new PagingModel();
						hpm.setStart(searchArea.getSearchForm().getPagingForm().getPagingModel()
								.getStartPosition());
						hpm.setMaxLength(searchArea.getSearchForm().getPagingForm().getPagingModel()
								.getRecordsPerPage());

						results = new ArrayList<Patient>(SearchUtil.subRange(hpm, results));

					}
					catch (InvocationTargetException e2) {
						e2.printStackTrace();
						return;
					}
					catch (IndexOutOfBoundsException e1) {
						// ignored
					}
					catch (InterruptedException e4) {
						e4.printStackTrace();
						return;
					}
				}
				catch (OutOfMemoryError e) {
					MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
							"Search Error", //$NON-NLS-1$
							"Out of memory.  Please refine your search."); //$NON-NLS-1$
				}
				catch (Exception e) {
					ExceptionHandler.handleException(e, false);
				}
				// Shows the rows. If the table is empty and nothing is unsaved, setFocus then
				// starts a new patient.
				setTableViewerInput();
				setFocus();

				String note = "\n\nNOTE:  Dates are in MM-DD-YYYY format."; //$NON-NLS-1$
				if (!date) {
					note = ""; //$NON-NLS-1$
				}

				// The message appears after the table refresh, so the emptied table and the reset
				// result text show behind it.
				if (results == null || results.size() == 0) {
					searchArea.getSearchForm().getPagingForm().setResultText();

					MessageDialog
							.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
									"Search Error", //$NON-NLS-1$
									"No data was found.  Please refine your search." + note); //$NON-NLS-1$
					return;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Replaces results with the given rows and shows them without searching. The unchecked
		// cast assumes the rows are Patient objects.
		public void refreshList(Collection<?> res) {
			results = (Collection<Patient>) res;
			setTableViewerInput();
			setFocus();
		}
	};

	/**
	 * Older search path. It selects only patient ids with a Hibernate Criteria, applies the hidden
	 * and provider restrictions, then loads the details and cuts them to the current page. From
	 * the criteria it reads only the field names, to see whether hideResident is among them. The
	 * work runs in a ProgressMonitorDialog under a wait cursor, and the outer finally always
	 * restores and disposes that cursor.
	 */
	private void oldSearch(SearchCriteria[] criteria) {

		if (isDirty()) {
			switch (showDirtyConfirmDialog()) {
				case 0: // save
					ProgressMonitorDialog pmd = new ProgressMonitorDialog(getEditorSite().getShell());
					doSave(pmd.getProgressMonitor());
					if (pmd.getProgressMonitor().isCanceled()) {
						return;
					}
					break;
				case 1: // discard changes
					// Discarding reselects the current row and clears the dirty flag. With no row
					// selected, nothing is reset and the search still runs.
					if (getTableViewer().getTable().getSelectionCount() > 0) {
						IStructuredSelection ssel = (IStructuredSelection) getTableViewer().getSelection();
						Patient resident = (Patient) ssel.getFirstElement();
						reselectRow(resident);
						setDirty(false);
					}
					break;
				default:
					return;
			}
		}

		Shell shell = getSite().getWorkbenchWindow().getShell();
		Cursor origCursor = shell.getCursor();

		Cursor waitCursor = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);

		try {
			shell.setCursor(waitCursor);
			results = new ArrayList<Patient>();

			// Opened before run so that its shell exists when the title is set. run with fork true
			// does the search on a worker thread while the dialog stays modal.
			ProgressMonitorDialog pmd = new ProgressMonitorDialog(null);

			pmd.open();
			pmd.getShell().setText("jHAVEN Search Progress"); //$NON-NLS-1$

			IRunnableWithProgress search = new IRunnableWithProgress() {

				public void run(IProgressMonitor monitor) throws InvocationTargetException,
						InterruptedException {
					Session session = null;
					Transaction tx = null;
					try {
						monitor.beginTask("Analyzing records...", IProgressMonitor.UNKNOWN); //$NON-NLS-1$
						monitor.worked(0);

						// don't know how many records here
						monitor.subTask("For quicker results, narrow your search using criteria"); //$NON-NLS-1$

						if (monitor.isCanceled()) {
							return;
						}

						// A new session and transaction are opened for each search. The finally
						// below rolls back and closes them if anything fails before the normal
						// commit and close.
						session = Activator.getDefault().getSessionFactory().openSession();
						tx = session.beginTransaction();
						// clear all residents from second
						// level cache so updates take
						// effect
						if (client) {
							Cache sessionCache = session.getSessionFactory().getCache();
							sessionCache.evictEntityRegion(Patient.class);
						}

						Criteria c = session.createCriteria(Patient.class);
						// Projects only the id column, so c.list() returns ids and the full
						// patients are loaded afterwards.
						c.setProjection(Projections.property("id")); //$NON-NLS-1$

						// Hidden patients are left out whenever any criterion names hideResident.
						// The criterion's value is not read.
						boolean showHidden = true;

						for (SearchCriteria sc : criteria) {

							String fieldName = sc.getFieldName();

							if (fieldName.equalsIgnoreCase("hideResident")) { //$NON-NLS-1$
								showHidden = false;
							}
						}

						if (!showHidden) {
							c.add(Restrictions.ne("hideResident", 1)); //$NON-NLS-1$
						}

						// if not system admin, set provider to actual provider.
						if (!AdminUtil.isUserSystemAdmin(AdminUtil.getLoggedInUser())) {
							c.createAlias("provider", "prov"); //$NON-NLS-1$ //$NON-NLS-2$
							c.add(Restrictions.eq("prov.id", AdminUtil //$NON-NLS-1$
									.getLoggedInUser().getProvider().getId()));
						}
						List<String> idList = c.list();
						int count = idList.size();

						// The task is restarted with the id count. With client true the total
						// stays UNKNOWN because gatherPatientDetailsFromIDs is not given the
						// monitor, while gatherList gets the monitor and the total.
						monitor.beginTask("Analyzing " + count + " records...", client ? IProgressMonitor.UNKNOWN : idList.size());//$NON-NLS-1$ //$NON-NLS-2$

						if (client) {
							// A cancel seen here commits, closes the session and returns, leaving
							// results as the empty list set before the run.
							if (monitor.isCanceled()) {
								tx.commit();
								session.close();
								return;
							}
							SearchUtil su = new SearchUtil(null, searchArea);
							results = su.gatherPatientDetailsFromIDs(idList, session);
						}
						else {

							SearchUtil su = new SearchUtil(null, searchArea);
							results = su.gatherList(monitor, idList);

						}

						monitor.done();
						tx.commit();
						session.close();

						// sort it

						try {
							Comparator<Patient> patientComparator = Patient.getPatientComparator();
							java.util.Collections.sort((List) results, patientComparator);
						}
						catch (Exception e) {
							e.printStackTrace();
						}

						searchArea.getSearchForm().setResults(results);
						PagingForm pf = searchArea.getSearchForm().getPagingForm();

						// On a first search the paging form may have no model yet. A new one is
						// made with RECORDS_PER_PAGE rows per page.
						org.ifmc.qms.paging.model.PagingModel pagingModel = pf.getPagingModel();
						if (pf.getPagingModel() == null) {
							pagingModel = new org.ifmc.qms.paging.model.PagingModel();
							pagingModel.setRecordsPerPage(RECORDS_PER_PAGE);
							pf.setPagingModel(pagingModel);
						}

						// The total is the full count, taken before results is cut to the current
						// page.
						pagingModel.setTotalRecords(results.size());

						PagingModel hpm = new PagingModel();
						hpm.setStart(pagingModel.getStartPosition());
						hpm.setMaxLength(pagingModel.getRecordsPerPage());
						results = SearchUtil.subRange(hpm, results);

					}
					catch (Exception e) {
						e.printStackTrace();
					}
					finally {
						// Only a failed query or gathering leaves the session open.
						if (session != null && session.isOpen()) {
							if (tx != null && tx.isActive()) {
								tx.rollback();
							}
							session.close();
						}
					}
				}
			};

			try {
				// With client true the dialog offers no cancel. Otherwise cancel is offered, and
				// the monitor given to gatherList carries it.
				if (client) {
					pmd.run(true, false, search);
				}
				else {
					pmd.run(true, true, search);

				}
			}
			catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		catch (OutOfMemoryError e) {
			MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
					"Search Error", //$NON-NLS-1$
					"Out of memory.  Please refine your search."); //$NON-NLS-1$
		}
		catch (Exception e) {
			ExceptionHandler.handleException(e, false);
		}
		finally {
			shell.setCursor(origCursor);
			if (waitCursor != null && !waitCursor.isDisposed()) {
				waitCursor.dispose();
			}
		}
		// Runs after the dialog closes. The worker has replaced results by then, unless it failed
		// or was cancelled early.
		setTableViewerInput();

		setFocus();

		if (results == null || results.size() == 0) {
			searchArea.getSearchForm().getPagingForm().setResultText();

			MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
					"Search Error", //$NON-NLS-1$
					"No data was found.  Please refine your search."); //$NON-NLS-1$
		}

	}

	/**
	 * Copies the facility data of one provider into another.
	 */
	private void copyProvider(Provider src, Provider des) {
		// Copies field by field into des so that every row sharing that Provider object sees the
		// change. The id is not copied, so des keeps its own id.
		des.setFacilityAddress1(src.getFacilityAddress1());
		des.setFacilityAddress2(src.getFacilityAddress2());
		des.setFacilityStateCode(src.getFacilityStateCode());
		des.setFacilityId(src.getFacilityId());
		des.setFacilityName(src.getFacilityName());
		des.setFacilityNationalProviderId(src.getFacilityNationalProviderId());
		des.setTerminationDate(src.getTerminationDate());
	}

	/**
	 * Content and label provider for the provider criterion of the search area.
	 * refreshListProviders replaces it with a new instance on every setFocus.
	 */
	private ProviderContentAndLabelProvider pclp_provider = new ProviderContentAndLabelProvider();

	/**
	 * Builds the search area from PatientMap and registers sl, so every search on the top form
	 * comes back to this editor.
	 */
	@Override
	public IForm createTopForm() {

		searchArea = PatientMap.loadSearchArea(pclp_provider);

		searchArea.getSearchForm().addSearchListener(sl);
		return searchArea;
	}

	/**
	 * Creates the editors for the questions of the current right form, or the
	 * button area for the "Actions" form.
	 */
	public Control createRightFormEditors(Composite parent, IWidgetSettings iwidgetsettings) {
		// Create folder container.
		Composite comp = new Composite(parent, iwidgetsettings.getStyle("Composite.Style")); //$NON-NLS-1$

		// Create form content. Lay out the form to multiple columns.
		iwidgetsettings.setupControl(comp);
		// Two columns so each editor's label and field sit side by side. The code sizes the second
		// control of each editor, index 1.
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		comp.setLayout(gridLayout);

		SimplePropertyEditorFactory factory = new SimplePropertyEditorFactory();

		PropertyEditor editor;

		// The view-only state is refreshed each time a right form is built.
		setViewOnly(DataModelUtil.isUserViewOnly());

		// A heading that starts with Actions gets the buttons instead of question editors. For
		// users that isTheUserCDACAbstractor accepts, that form stays empty.
		if (!detailType.startsWith("Actions")) { //$NON-NLS-1$
			try {

				// Create editors for each category.

				for (Iterator ques = qForCat2.iterator(); ques.hasNext();) {
					Question question = (Question) ques.next();
					String questionName = question.getName();
					// A trailing * marks required questions in the label, so description "Gender"
					// with required TRUE shows "Gender*". The accessible name instead appends "
					// required field".
					String questionDesc = question.getDescription() + (Decision.TRUE.equals(question.getRequired()) ? "*" : ""); //$NON-NLS-1$ //$NON-NLS-2$
					// Moves the "(Mark all that apply)" hint onto its own line in the label.
					questionDesc = questionDesc.replace("(Mark all that apply)", "\n(Mark all that apply)");//$NON-NLS-1$ //$NON-NLS-2$

					final String accessibleName = StringUtils
							.trimToEmpty(question.getDescription()
									+ (Decision.TRUE.equals(question.getRequired()) ? " required field" : "")); //$NON-NLS-1$ //$NON-NLS-2$

					Display display = question.getDisplayType();

					// Questions without a display type get no editor, so they are absent from
					// cntrls.
					if (display == null) {
						continue;
					}

					// Collect the question's answers as combo values
					EList<Answer> a = question.getAnswer();

					// Each answer becomes a name and description pair. The combo adapter below
					// lists these pairs and maps a description back to its name.
					final List<ComboValueDesc> l = new ArrayList<ComboValueDesc>();
					for (Iterator ans = a.iterator(); ans.hasNext();) {
						Answer answer = (Answer) ans.next();
						String an = answer.getName();
						String aDesc = answer.getDescription();
						l.add(new ComboValueDesc(an, aDesc));
					}

					// Display values 1 and 15 are built the same way, each with a ListValueAdapter
					// whose store does nothing and with its own change listener. Value 15 also
					// tolerates a layout failure by logging it. Every other display type uses the
					// combo adapter below.
					if (display.getValue() == 1) {
						IModelPropertyEditorAdapter input = new ListValueAdapter() {
							public void store() {}
						};
						input.setModelObject(question);

						PropertyEditor pe = factory.createEditor(iwidgetsettings, display.getValue(), questionDesc,
								input, false, question);

						pe.setRequired(Decision.TRUE.equals(question.getRequired()));
						pe.setLabelText(questionDesc);

						// The second control of the field is given a horizontal fill with a width
						// hint of 72.
						Control[] peCtl = pe.getFieldEditor(comp).getControls(comp);
						GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
						gridData.widthHint = 72;
						peCtl[1].setLayoutData(gridData);

						pe.getInput().addValueChangeListener(new PropertyEditorChangeListener());

						// Registered under the question name, the same key that ValidationListener
						// and the birth date checks use to look up editors in validationMap.
						registerValidator(questionName, pe, validationListener);
						cntrls.put(questionName, pe);
					}
					else if (display.getValue() == 15) {
						IModelPropertyEditorAdapter input = new ListValueAdapter() {
							public void store() {}
						};
						input.setModelObject(question);

						PropertyEditor pe = factory.createEditor(iwidgetsettings, display.getValue(), questionDesc,
								input, false, question);

						pe.setRequired(Decision.TRUE.equals(question.getRequired()));

						pe.setLabelText(questionDesc);

						try {
							Control[] peCtl = pe.getFieldEditor(comp).getControls(comp);
							GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
							gridData.widthHint = 72;
							peCtl[1].setLayoutData(gridData);
						}
						catch (Exception e) {
							LogUtils.log(e.getMessage(), "KH", e); //$NON-NLS-1$
						}
						pe.getInput().addValueChangeListener(
								new PatientEditor.PropertyEditorChangeListener());

						registerValidator(questionName, pe, validationListener);
						cntrls.put(questionName, pe);
					}
					else {

						// Returns the answer name rather than the text shown. A ComboValueDesc
						// gives its value directly. Otherwise the text is compared with each
						// answer's description, and a match returns that answer's name, while text
						// that matches no description is returned unchanged.
						IModelPropertyEditorAdapter input = new DefaultComboBoxValueAdapter() {
							public Object getValue() {
								Object o = super.getValue();
								if (o instanceof ComboValueDesc) {
									ComboValueDesc comboDesc = (ComboValueDesc) o;
									if (comboDesc != null) {
										return comboDesc.getValue();
									}
								}
								Question q = getQuestion();
								if (q != null) {
									EList<Answer> a = q.getAnswer();
									Iterator<Answer> ans = a.iterator();
									String an;
									String aDesc;
									while (ans.hasNext()) {
										Answer answer = ans.next();
										an = answer.getName();
										aDesc = answer.getDescription();
										if (aDesc.equals(o.toString())) {
											return an;
										}
									}
								}
								return o;
							}

							// ComboValueDesc entries are shown through their own toString.
							// Anything else uses the default label text.
							protected ILabelProvider createLabelProvider() {
								return new LabelProvider() {
									public String getText(Object element) {
										if (element instanceof ComboValueDesc) {
											ComboValueDesc cvd = (ComboValueDesc) element;
											return cvd.toString();
										}
										else {
											return super.getText(element);
										}
									}
								};
							}

							// Always lists the answers collected above for this question, whatever
							// input element is passed.
							protected IListContentProvider createListContentProvider(Object object) {
								return new DefaultAttributeListContentProvider() {
									public Object[] getElements(Object inputElement) {
										return l.toArray();
									}
								};
							}

						};

						input.setModelObject(question);

						// The provider question gets a ComboBoxEditor fed by
						// ComboBoxAdapter("Provider"), which lists providerList instead of the
						// model's answers. Its enabled state follows the question's enable flag.
						if ("P_AGENCY".equals(questionName)) { //$NON-NLS-1$

							ComboBoxEditor providerComboEditor = new ComboBoxEditor(iwidgetsettings);

							providerComboEditor.setQuestion(question);
							providerComboEditor.setLabelText(questionDesc);

							providerComboEditor.setRequired(Decision.TRUE.equals(question.getRequired()));

							providerComboEditor.setInput(new ComboBoxAdapter("Provider")); //$NON-NLS-1$
							ComboBoxFieldEditor providerComboFieldEditor = (ComboBoxFieldEditor) providerComboEditor
									.getFieldEditor(comp);

							providerComboFieldEditor.setEnabled(Decision.TRUE.equals(question.getEnable()));
							providerComboFieldEditor.setDropDown(true);

							Control[] providerComboEditorCtl = providerComboFieldEditor.getControls(comp);
							GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
							gridData.widthHint = 270;
							String accessibleDescription = StringUtils.trimToEmpty(question.getDescription()
									+ (Decision.TRUE.equals(question.getRequired()) ? " required field" : "")); //$NON-NLS-1$ //$NON-NLS-2$

							providerComboEditorCtl[1].setLayoutData(gridData);

							// Both accessible listeners report the same text: the description,
							// plus " required field" when the question is required. One is set on
							// the field editor's Accessible and one on the combo control.
							AccessibleListener providerAccessibleListener = new AccessibleAdapter() {
								public void getName(AccessibleEvent event) {
									event.result = accessibleDescription;
								}
							};

							providerComboFieldEditor.setAccessibleListener(providerAccessibleListener);
							providerComboFieldEditor.getAccessible().addAccessibleListener(
									providerAccessibleListener);

							final Accessible accessible = providerComboEditorCtl[1].getAccessible();

							accessible.addAccessibleListener(new AccessibleAdapter() {
								public void getName(AccessibleEvent e) {
									super.getName(e);
									e.result = accessibleName;
								}
							});

							providerComboEditor.getInput().addValueChangeListener(
									new PatientEditor.PropertyEditorChangeListener());

							registerValidator(questionName, providerComboEditor, validationListener);

							cntrls.put(questionName, providerComboEditor);
						}
						else {
							editor = factory.createEditor(iwidgetsettings, display.getValue(), questionDesc,
									input, false, question);
							editor.setRequired(Decision.TRUE.equals(question.getRequired()));

							// Trimming is turned off on string editors, so the editor does not
							// strip surrounding spaces from what the user typed.
							if (editor instanceof StringEditor) {
								StringEditor se = (StringEditor) editor;
								se.setEnableTrim(false);
							}
							try {
								QMSFieldEditor fieldEditor = editor.getFieldEditor(parent);

								// Create Date Verify Listener if the DateField is M0066
								if (fieldEditor instanceof DateFieldEditor && "M0066".equals(questionName)) { //$NON-NLS-1$
									((DateFieldEditor) fieldEditor).setVerifyListener(new CBirthDateVerifyListener());
								}

								setAccessibleDesc(fieldEditor);

								// Set max length
								if (question.getMaxLength() != null && !question.getMaxLength().equals("") && NumberUtils.isNumericInteger(question.getMaxLength())) { //$NON-NLS-1$

									fieldEditor.setMaxLength(new Integer(question.getMaxLength()));

								}

								if (fieldEditor instanceof ComboBoxFieldEditor) {
									ComboBoxFieldEditor combo = (ComboBoxFieldEditor) fieldEditor;
									combo.setDropDown(true);
								}

								Control[] peCtl = fieldEditor.getControls(comp);
								GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
								// SSN fields get a width hint of 75, every other field 72.
								if (fieldEditor instanceof SSNFieldEditor) {
									gridData.widthHint = 75;
								}
								else {

									gridData.widthHint = 72;
								}
								peCtl[1].setLayoutData(gridData);

								final Accessible accessible = peCtl[1].getAccessible();

								accessible.addAccessibleListener(new AccessibleAdapter() {
									public void getName(AccessibleEvent e) {
										e.result = accessibleName;
									}
								});
							}
							catch (NullPointerException e) {

							}

							// Ordinary editors share the single pcecl listener.
							editor.getInput().addValueChangeListener(pcecl);
							registerValidator(questionName, editor, validationListener);
							cntrls.put(questionName, editor);
						}

					}
				}

				// cntrls keeps the editors of every earlier category too, so each time a form is
				// built, the max length and accessible description are applied again to every
				// editor made so far.
				Set<String> keys = cntrls.keySet();
				Iterator<String> iterator = keys.iterator();
				while (iterator.hasNext()) {
					String questionName = iterator.next();
					PropertyEditor registeredEditor = (PropertyEditor) cntrls.get(questionName);
					QMSFieldEditor qmsFieldEditor = registeredEditor.getFieldEditor(null);

					Question question = registeredEditor.getQuestion();
					if (question.getMaxLength() != null && !question.getMaxLength().equals("") && NumberUtils.isNumericInteger(question.getMaxLength())) { //$NON-NLS-1$
						qmsFieldEditor.setMaxLength(new Integer(question.getMaxLength()));
					}
					setAccessibleDesc(qmsFieldEditor);
				}

				return comp;
			}
			catch (Exception e) {
				ExceptionHandler.handleException(e, true);
				LogUtils.log(e.toString(), "KH"); //$NON-NLS-1$
			}
		}
		else {
			if (!AdminUtil.isTheUserCDACAbstractor(AdminUtil.getLoggedInUser())) {
				createButtonArea(comp, iwidgetsettings);
			}
		}

		return comp;
	}

	/**
	 * Builds the Actions buttons in one column. Add Abstraction, Delete and View Assessments start
	 * disabled until refreshConsumerButtons sees exactly one selected row, while Add Patient is
	 * always enabled. Delete is created only for users without the Data Entry role.
	 */
	public void createButtonArea(Composite parent, IWidgetSettings settings) {
		Composite buttonComp = new Composite(parent, settings.getStyle("Composite.Style")); //$NON-NLS-1$
		settings.setupControl(buttonComp);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		gridLayout.marginLeft = 0;
		gridLayout.marginRight = 0;
		buttonComp.setLayout(gridLayout);
		GridData gd = new GridData(1);
		// A negative indent of 2 moves the button column two pixels to the left.
		gd.horizontalIndent = -2;
		buttonComp.setLayoutData(gd);

		GridData gridData = new GridData(1);
		gridData.horizontalIndent = -2;
		gridData.widthHint = 110;

		newAbs = new Button(buttonComp, settings.getStyle("Button.Style")); //$NON-NLS-1$
		settings.setupControl(newAbs);

		newAbs.setText(Messages.getString("PatientEditor.AddAbstraction.label")); //$NON-NLS-1$
		newAbs.setLayoutData(gridData);
		newAbs.setEnabled(false);
		newAbs.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {

				// The same save, discard or abandon choice as before a search. The assessment
				// wizard for the selected row opens only if the choice lets it go on.
				if (isDirty()) {
					switch (showDirtyConfirmDialog()) {
						case 0: // save
							ProgressMonitorDialog pmd = new ProgressMonitorDialog(getEditorSite().getShell());
							doSave(pmd.getProgressMonitor());
							if (pmd.getProgressMonitor().isCanceled()) {
								return;
							}
							break;
						case 1: // discard changes
							if (getTableViewer().getTable().getSelectionCount() > 0) {
								IStructuredSelection ssel = (IStructuredSelection) getTableViewer()
										.getSelection();
								Patient resident = (Patient) ssel.getFirstElement();
								reselectRow(resident);
								setDirty(false);
							}
							break;
						default:
							return;
					}
				}
				try {
					startWizard();
				}
				catch (SearchException e1) {
					e1.printStackTrace();
				}
			}
		});

		addPatientButton = new Button(buttonComp, settings.getStyle("Button.Style")); //$NON-NLS-1$
		settings.setupControl(addPatientButton);

		addPatientButton.setText(Messages.getString("PatientEditor.AddPatient.label")); //$NON-NLS-1$
		addPatientButton.setLayoutData(gridData);
		addPatientButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				createNew();
			}
		});

		// The USER attribute of the current perspective's session decides the Data Entry role
		// check.
		ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
		User currentUser = (User) session.getAttribute("USER"); //$NON-NLS-1$

		if (!AdminUtil.userHasRole(currentUser, "Data Entry")) { //$NON-NLS-1$
			deletePatientButton = new Button(buttonComp, settings.getStyle("Button.Style")); //$NON-NLS-1$
			settings.setupControl(deletePatientButton);

			deletePatientButton.setText(Messages.getString("PatientEditor.DeletePatient.label")); //$NON-NLS-1$
			deletePatientButton.setLayoutData(gridData);
			deletePatientButton.setEnabled(false);
			deletePatientButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					deletePatient();
				}
			});
		}

		viewAssessmentsButton = new Button(buttonComp, settings.getStyle("Button.Style")); //$NON-NLS-1$
		settings.setupControl(viewAssessmentsButton);

		viewAssessmentsButton.setText(Messages.getString("PatientEditor.ViewAssessments.label")); //$NON-NLS-1$
		viewAssessmentsButton.setLayoutData(gridData);
		viewAssessmentsButton.setEnabled(false);
		viewAssessmentsButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				viewAssessments();
			}
		});
	}

	/**
	 * Method deleteResident.
	 */
	private void deletePatient() {

		// A row locked by another user stops the delete. isLocked has already shown who holds the
		// lock.
		if (isLocked()) {
			return;
		}

		// 508 accessibility - delete patient check box
		int rc = 0;
		ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
		// When the session's enable508features flag is true, delete508Dialog replaces the Yes/No
		// dialog. Code 2 cancels and -1 means No. After a delete, code 0 closes the tab and any
		// other code shows delete508Message.
		boolean enable508 = StringUtils.equalsIgnoreCase(
				(String) session.getAttribute("enable508features"), //$NON-NLS-1$
				Boolean.TRUE.toString());

		IStructuredSelection selection = (IStructuredSelection) getTableViewer().getSelection();

		if (enable508) {
			// In the 508 mode an empty selection only shows a notice. In the normal mode it
			// silently does nothing.
			if (selection == null || selection.isEmpty()) {
				// Display notice message since no rows were selected.
				delete508MessageNoSelection();
				return;
			}

			rc = delete508Dialog();

			if (rc == 2) { // Cancel
				return;
			}
			// ANSWER: NO
			if (rc == -1) {
				return;
			}

		}

		try {
			if (selection != null && !selection.isEmpty()) {
				final Patient patient = (Patient) selection.getFirstElement();

				DeletePatientModel m = new DeletePatientModel();
				// next see if this patient has topics

				int topicLTs = 0;
				TopicLTDAO tltdao = null;
				IQuery query = null;
				// Counts the patient's existing assessments with the query from
				// AbstractionQueryBuilder. A failed count is reported and treated as zero.
				try {
					query = new AbstractionQueryBuilder().existingAbs(patient, null);
					tltdao = new TopicLTDAO();
					topicLTs = tltdao.count(query);
				}
				catch (Exception e) {
					ExceptionHandler.handleException(e, false);
				}
				// A patient with assessments is not deleted here. DeletePatientWizard gets the
				// assessments and the patient and takes over, and this method returns without any
				// 508 message.
				if (topicLTs != 0) {

					m.setTopicLT(tltdao.find(query));
					m.setPatient(patient);

					DeletePatientWizard w = new DeletePatientWizard();
					w.setModel(m);
					WizardDialog d = new WizardDialog(getSite().getShell(), w);
					d.open();
					return;
				}
				else {

					if (!enable508) {
						// Yes is index 0 and sets the confirmed flag. No (1) or closing the dialog
						// (-1) returns without deleting.
						MessageDialog md = new MessageDialog(getSite().getShell(),
								"Delete Patient?", null, //$NON-NLS-1$
								"Are you sure you wish to delete this Patient?", //$NON-NLS-1$
								MessageDialog.QUESTION, new String[] { IDialogConstants.YES_LABEL,
										IDialogConstants.NO_LABEL }, 0);
						int response = md.open();

						// based on the response, either call dao method to
						// delete resident, or display error notice
						if (response == 0) {
							m.setConfirmed(true);
						}
						else if (response == 1 || response == -1) {
							return;
						}
					}
					else {
						// 508 - delete patient was checked
						m.setConfirmed(true);
					}

					// Also stops when the login session has timed out.
					if (!m.isConfirmed() || LoginTimeOutManager.isSessionTimedOut()) {
						return;
					}

					// Runnable to run deleting items
					IRunnableWithProgress runnableWithProgress = new IRunnableWithProgress() {
						// Runs on a worker thread. It writes the D audit row first, removes any
						// lock row for the patient when client is true, then deletes the patient.
						// Any exception is wrapped in InvocationTargetException for the dialog's
						// caller.
						public void run(IProgressMonitor monitor) throws InvocationTargetException,
								InterruptedException {
							try {
								monitor.beginTask(
										Messages.getString("PatientEditor.DeletePatientProgressMessage"), //$NON-NLS-1$
										1);
								User currentUser = AdminUtil.getLoggedInUser();
								// We need to set up an audit record
								AuditTable audit = new AuditTable();
								audit.setAtUpdatedUser(currentUser.getId());
								audit.setAtTable("patient"); //$NON-NLS-1$
								audit.setAtTableKey(patient.getId());
								Calendar cal = Calendar.getInstance();
								audit.setAtUpdatedDate(cal.getTime());
								audit.setAtEvent("D"); //$NON-NLS-1$
								auditTableDAO.save(audit);

								if (client) {
									LockTableDAO ltDao = new LockTableDAO();
									// unlock the row if it is locked.
									LockTable lt = ltDao.find(patient.getId());
									if (lt != null) {
										ltDao.delete(new LockTable[] { lt });
									}
								}

								PatientDAO ptDAO = new PatientDAO();
								ptDAO.delete(new Patient[] { patient });

								monitor.worked(1);
							}
							catch (Exception e) {
								throw new InvocationTargetException(e);
							}
							finally {
								monitor.done();
							}

						}
					};

					// Use Progress dialog to monitor update progress
					Shell activeShell = getSite().getWorkbenchWindow().getShell();

					ProgressMonitorDialog dialog = new ProgressMonitorDialog(activeShell);

					try {
						// Runs without a cancel button and returns only after the runnable has
						// finished.
						dialog.run(true, false, runnableWithProgress);

						// Runs once the patient is deleted; a failed delete keeps the row.
						getResidentModel().removeObject(patient);
						setTableViewerInput();
						setFocus();
					}
					catch (InvocationTargetException e) {
						// The wrapped cause is reported, and the row stays in the table because
						// removeObject is skipped.
						ExceptionHandler.handleException(e.getTargetException(), true);
						return;
					}
					catch (InterruptedException e) {
						ExceptionHandler.handleException(e, false);
					}
				}
			}
		}

		catch (Exception e) {
			ExceptionHandler.handleException(e, true);
			LogUtils.log(
					"Not able to delete data.", //$NON-NLS-1$
					getClass().getPackage().getName(), e);
			return;
		}
		if (enable508) {
			// Reached after a confirmed delete, or after an interrupted one. Code 0 closes the
			// tab, and any other accepted code shows the 508 confirmation.
			if (rc == 0) { // close tab
				closeWindow();
				return;
			}
			delete508Message();
		}

	}

	private void viewAssessments() {

		// Stores the selected patient in the session under patientAssessmentLookup, then runs
		// AbstractionSearchEditorAction in the active window. Nothing happens when no row is
		// selected.
		ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());

		IStructuredSelection selection = (IStructuredSelection) getTableViewer().getSelection();

		if (selection != null && !selection.isEmpty()) {
			Patient patient = (Patient) selection.getFirstElement();

			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			AbstractionSearchEditorAction bea = new AbstractionSearchEditorAction();

			session.setAttribute("patientAssessmentLookup", patient); //$NON-NLS-1$
			bea.init(window);
			bea.run(null);

		}
	}

	/**
	 * Creates the editor controls and opens the assessment wizard on a double click
	 * in the patient table.
	 */
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);

		getFormPage().setTitle("Patient Information"); //$NON-NLS-1$

		// The table's accessible name is blanked while the wizard is open and then set back to
		// describe the selected row. A SearchException skips that restore.
		getTableViewer().addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				try {
					toggleTableAccessible("off"); //$NON-NLS-1$
					startWizard();
					toggleTableAccessible("on"); //$NON-NLS-1$
				}
				catch (SearchException e) {
					e.printStackTrace();
				}
			}
		});

	}

	private void toggleTableAccessible(String state) {

		final TableViewer viewer = getTableViewer();
		if (viewer == null) return;
		// A null, empty or "off" argument blanks the table's accessible name. Anything else makes
		// it describe the selected row. The listener of the previous call is replaced.
		if (accessibleListener != null) {
			viewer.getTable().getAccessible().removeAccessibleListener(accessibleListener);
		}
		if (state == null || state.length() == 0 || state.equalsIgnoreCase("off")) { //$NON-NLS-1$
			viewer.getTable().getAccessible().addAccessibleListener(accessibleListener = new AccessibleAdapter() {
				public void getName(AccessibleEvent e) {
					super.getName(e);
					e.result = ""; //$NON-NLS-1$
				}
			});
		}
		else {
			viewer.getTable().getAccessible().addAccessibleListener(accessibleListener = new AccessibleAdapter() {
				public void getName(AccessibleEvent e) {
					super.getName(e);
					String s508 = ""; //$NON-NLS-1$
					// With nothing selected, getSelectionIndex is -1, getItem throws, and the
					// catch uses "Patient list." instead.
					if (viewer.getTable().getSelection() == null) {
						s508 = "Patient list.  "; //$NON-NLS-1$
					}
					else {
						try {
							TableItem item = viewer.getTable().getItem(
									viewer.getTable().getSelectionIndex());
							s508 = AdminUtil.getTable508Message(
									"Patient List", viewer //$NON-NLS-1$
											.getTable(), item);
						}
						catch (Exception e1) {
							s508 = "Patient list."; //$NON-NLS-1$
						}
					}
					e.result = s508;
				}
			});

		}
	}

	/**
	 * Enable or disable table buttons.
	 */
	public void refreshConsumerButtons() {
		// Each button that exists is enabled only when exactly one row is selected.
		// deletePatientButton may be null for Data Entry users.
		if (getTableViewer() != null) {
			StructuredSelection ss = (StructuredSelection) getTableViewer().getSelection();

			if (newAbs != null) {
				newAbs.setEnabled(ss.size() == 1);
			}

			if (deletePatientButton != null && !deletePatientButton.isDisposed()) {
				deletePatientButton.setEnabled(ss.size() == 1);
			}

			if (viewAssessmentsButton != null && !viewAssessmentsButton.isDisposed()) {
				viewAssessmentsButton.setEnabled(ss.size() == 1);
			}

		}
	}

	/**
	 * Method startWizard.
	 * 
	 * @throws SearchException
	 */
	private void startWizard() throws SearchException {

		// do not allow editing of a locked row.
		if (isLocked()) {
			return;
		}

		// Shows the submission warning, then reloads the selected patient by id. It stores the
		// provider's state code in the session as visibleState and opens the CaseWizardDialog
		// unless the login session has timed out. With no selected row, an error names Patient as
		// what is missing.
		SubmissionWarning.showSubmissionWarning();
		ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
		if (getTableViewer().getTable().getSelectionCount() > 0) {
			IStructuredSelection ssel = (IStructuredSelection) getTableViewer().getSelection();
			Patient pat = (Patient) ssel.getFirstElement();
			if (pat == null) {
				return;
			}
			
			// reload the patient so it is fully populated
			pat = new PatientDAO().find(pat.getId());
			
			session.setAttribute("visibleState", pat.getProvider().getFacilityStateCode()); //$NON-NLS-1$

			CaseWizard wiz = new CaseWizard();
			wiz.init(PlatformUI.getWorkbench(), pat);
			CaseWizardDialog dialog = new CaseWizardDialog(PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow().getShell(), wiz);

			// Do not launch new assessment if session timeout was triggered
			if (!LoginTimeOutManager.isSessionTimedOut()) {
				dialog.open();
			}

		}
		else {
			MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
					"Error", //$NON-NLS-1$
					MessageFormat.format(Messages.getString("AdminUI.select_error"), //$NON-NLS-1$
							"Patient")); //$NON-NLS-1$
		}

	}

	/** Sets the input into the TableViewer */
	public void setTableViewerInput() {
		// preventSort stops the sorter from reordering while the new input loads, so rows keep the
		// order results already has. The new AdminListModel also becomes residentModel, so later
		// addObject, removeObject and objectChanged calls act on what the table shows. Any failure
		// here is ignored.
		try {
			((TableSorter) getTableViewer().getSorter()).preventSort = true;

			AdminListModel model = new AdminListModel(results);

			setPatientModel(model);

			getTableViewer().setInput(model);
			((TableSorter) getTableViewer().getSorter()).preventSort = false;

			if (results.size() > 0) {
				getTableViewer().getTable().select(0);
			}
		}
		catch (Exception e) {
			// ignored
		}
	}

	/**
	 * Headers come from PatientMap. getTableColumnText passes the same column index to
	 * PatientMap.getDesc.
	 */
	public String[] getTableColumnsNames() {
		return PatientMap.getTableColumnNames();
	}

	/**
	 * Multi-choice values become a comma list of the names of the assessed choices, so assessed
	 * choices named A and B give "A,B". Column 10 holds the birth date, which is reformatted from
	 * MM-dd-yyyy into the display pattern for the patient's submit code. If it does not parse, the
	 * cell stays blank. Any other value uses toString.
	 */
	public String getTableColumnText(Object element, int columnIndex) {
		String result = ""; //$NON-NLS-1$
		Object o = null;
		Patient resident = (Patient) element;
		o = PatientMap.getDesc(resident, columnIndex, true);

		if (o instanceof ChoiceLight[]) {

			ChoiceLight[] value = (ChoiceLight[]) o;
			boolean firstTime = true;
			for (ChoiceLight c : value) {
				if (!c.isNotAssessed()) {

					if (!firstTime) {
						result += "," + c.getName(); //$NON-NLS-1$
					}
					else {
						result = c.getName();
					}
					firstTime = false;
				}
			}
			return result;
		}
		else if (columnIndex == 10) {
			try {

				result = BirthdateUtil.getFormattedDateString(o.toString(),
						"MM-dd-yyyy", BirthdateUtil.getDisplayDatePattern(resident.getBirthDateSubmitCode())); //$NON-NLS-1$
			}
			catch (ParseException e) {
				// ignored
			}
		}
		else {
			result = o.toString();
		}
		return result;
	}

	/**
	 * Counts the assessments of the given patient.
	 */
	private int getPatientTopicCount(Patient resident)
			throws org.hibernate.HibernateException, HibernateException {
		// Uses the factory's current session instead of opening one, and commits its own
		// transaction before returning the row count of topics whose patient id matches.
		Session s = new PatientDAO().getSessionFactory().getCurrentSession();
		Transaction t = s.beginTransaction();

		Criteria topicQ = s.createCriteria(Topic.class);
		topicQ.createAlias("this.patient", "p"); //$NON-NLS-1$ //$NON-NLS-2$
		topicQ.add(Restrictions.eq("p.id", resident.getId())); //$NON-NLS-1$
		int size = ((Long) topicQ.setProjection(Projections.rowCount()).uniqueResult()).intValue();
		t.commit();

		return size;
	}

	/**
	 * Saves the pat if necessary. Checks if the user entered data has a different
	 * provider (and as such
	 * cannot be saved back to the same patient.)
	 * 
	 * @param pat
	 * @return the saved patient
	 */
	public Patient save(Patient pat) {
		Patient savedResidentObj = null;
		try {

			// Read before collectUserEnteredData, which replaces pat's provider with the one
			// selected in the form.
			Provider oldProvider = pat.getProvider();

			pat = collectUserEnteredData(pat);

			// A changed provider has three outcomes. With assessments and no duplicate, a new
			// patient is created and the old one keeps its assessments. With no assessments and no
			// duplicate, the same record is saved under the new provider. With no assessments and
			// a duplicate, nothing is saved. With assessments and a duplicate, no branch applies
			// and null is returned. Any exception is printed and also returns null.
			if (!oldProvider.getId().equalsIgnoreCase(pat.getProvider().getId())) {
				boolean patientMoved = false;
				// Provider Changed
				PatientUtil patUtil = new PatientUtil();
				// Caches last names for the new provider before matching. A null match list is
				// what every branch below treats as "no duplicate".
				patUtil.cacheLastNames(getSelectedProvider().getId());

				PatientMap.loadSearchArea(null);

				ArrayList<Object> residentMatch = patUtil.residentMatchCriteria(pat, getPatient() != null);

				int topicSize = getPatientTopicCount(pat);
				// If current resident has assessments and no match is found, save it as a new patient
				if (topicSize > 0 && residentMatch == null) {

					savedResidentObj = new Patient();
					// The new patient is filled from the form, so it gets the form's values but no
					// id, and savePatient is given a null id.
					collectUserEnteredData(savedResidentObj);

					AdminManager.getInstance().savePatient(savedResidentObj, null);

					// Add it to the table!
					getResidentModel().addObject(savedResidentObj);

					// refresh the table.
					reselectRow(savedResidentObj);
					patientMoved = true;

				}
				else if (topicSize == 0 && residentMatch == null) {
					// There are no assessments currently for this patient
					// go ahead and save the patient
					savedResidentObj = AdminManager.getInstance().savePatient(pat, pat.getId());
				}
				else if (topicSize == 0 && residentMatch != null) {
					// The new resident would be a dupe, nothing is saved
					setDirty(false);
				}

				if (patientMoved) {
					displayConfirmPatientMove = true;
				}
			}
			else {
				// Provider Unchanged, store.
				savedResidentObj = AdminManager.getInstance().savePatient(pat, pat.getId());
			}

		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return savedResidentObj;
	}

	/**
	 * This method is called to notify the site part that the part should
	 * receive the focus.
	 * Method declared on IWorkbenchPart
	 */
	public void setFocus() {
		// Runs under a busy cursor. If the table is empty and nothing is unsaved, a new patient is
		// started. A clean editor focuses the table and reselects the last row, or row 0, which is
		// then recorded. A dirty editor only focuses the table so its edits stay in the form. The
		// provider lists are refreshed afterwards.
		Shell activeShell = getSite().getShell();
		BusyIndicator.showWhile(activeShell.getDisplay(), new Runnable() {
			public void run() {

				if (getTableViewer() == null || getTableViewer().getTable() == null
						|| getTableViewer().getTable().isDisposed()) return;

				if ((getTableViewer().getTable().getItemCount() == 0) && (!isDirty())) {
					createNew();
				}
				else if (!isDirty()) {
					getTableViewer().getTable().setFocus();

					if (getLastSelectedRow() > -1) {
						getTableViewer().getTable().select(getLastSelectedRow());
					}
					else {
						getTableViewer().getTable().select(0);
						setLastSelectedRow(0);
					}
					// Setting the selection again with reveal true scrolls the row into view and
					// notifies the selection listeners.
					getTableViewer().setSelection(getTableViewer().getSelection(), true);

				}
				else if (isDirty()) {
					getTableViewer().getTable().setFocus();
				}
			}
		});

		refreshListProviders();

	}

	/**
	 * After adding a provider, refresh the list of providers. When adding a new resident
	 */
	private void refreshListProviders() {
		// Installs a new provider content and label provider on the provider criterion when one
		// exists, then refreshes every list of the search form.
		if (searchArea.getProviderSearchCriteria() != null) {
			pclp_provider = new ProviderContentAndLabelProvider();
			searchArea.getProviderSearchCriteria().setListContentProvider(pclp_provider);
			searchArea.getProviderSearchCriteria().setLabelProvider(pclp_provider);
		}
		searchArea.getSearchForm().refreshLists();
	}

	/**
	 * Checks the field being left by a forward Tab. It finds the validationMap entry whose focus
	 * control is the event source. M0066 goes to validateBirthDate and any other key to the form
	 * validator. An error opens a dialog and sets doit false so focus stays, with the text of a
	 * Text field selected.
	 */
	protected class ValidationListener implements TraverseListener {
		public void keyTraversed(TraverseEvent e) {

			if (e.keyCode != SWT.TAB) {
				return; // Key pressed not tab
			}
			// Right now we do not want to do anything with shift
			// tab otherwise we would have to turn off our validation
			// for shift tab.
			if (e.detail == SWT.TRAVERSE_TAB_PREVIOUS) {
				return;
			}
			Control source = (Control) e.getSource();
			Set<String> keys = validationMap.keySet(); // get the keys from the
														// hash map
			for (String key : keys) { // for all the keys
				PropertyEditor editor = validationMap.get(key);

				if (source != getFocusControl(editor)) { // control matches on
															// tab?
					continue;
				}

				// Marks this as a single-field check. doSave sets the same flag to true before its
				// full validation.
				setSaving(false);
				String error = null;

				if (key.equalsIgnoreCase("M0066")) {//$NON-NLS-1$
					String formBD = getStringValue(getEditor("M0066")); //$NON-NLS-1$
					error = validateBirthDate(formBD);
				}
				else {

					FormData fd = getSingleData(editor); // get the form data
					error = validate(key, fd);
				}

				if (error != null) {
					openError(error); // OPEN ERROR
				}
				e.doit = error == null; // next field or stay?
				break;
			}

			if (!e.doit) { // if the error is not null

				// need to trap but not allow field to retain focus.
				if (source instanceof Text) {
					((Text) source).selectAll();
				}
				else if (source instanceof FilteredCombo) {
					((FilteredCombo) source).setFocus();
				}
				else if (source instanceof Combo) {
					((Combo) source).setFocus();
				}
			}

		}
	}

	/**
	 * Builds values for the keys of fieldMap but reads each one from validationMap, skipping
	 * M0066, which validateBirthDate checks. From the inherited result it then drops every error
	 * whose code is 03980001.
	 */
	protected List<ValidationError> doValidate(Map<String, FormData> fieldMap)
			throws ExpressionEngineException {

		@SuppressWarnings("unchecked")
		Map<String, FormData> valueMap = new LinkedHashMap();

		if (!fieldMap.isEmpty()) {
			Set<String> keys = fieldMap.keySet(); // get the keys from the hash
													// map
			Iterator<String> it = keys.iterator();

			while (it.hasNext()) {
				String key = it.next();

				if (!key.equalsIgnoreCase("M0066")) { //$NON-NLS-1$

					FormData data = getSingleData(validationMap.get(key));

					valueMap.put(key, data);

				}
			}
		}

		List<ValidationError> errors = super.doValidate(valueMap);

		List<ValidationError> removeErrors = new ArrayList<ValidationError>();
		for (ValidationError error : errors) {
			if (error.getCode().equals("03980001")) { //$NON-NLS-1$
				removeErrors.add(error);
			}
		}

		errors.removeAll(removeErrors);

		return errors;

	}

	/**
	 * Validates M0066/Birthdate
	 */
	private String validateBirthDate(String newBirthDate) {
		// Returns null when the date is acceptable and a message otherwise. The under-18 warning
		// and the all-dashes warning are shown as dialogs but still return null. Accepted forms
		// are a full MM-dd-yyyy date, "-  -yyyy" with month and day unknown, and "MM-  -yyyy" with
		// the day unknown.
		String todayMsg = Messages.getString("PatientEditor.BirthDate.Today"); //$NON-NLS-1$
		String y140Msg = Messages.getString("PatientEditor.BirthDate.Y140"); //$NON-NLS-1$
		String dashMsg = Messages.getString("PatientEditor.BirthDate.InvalidDash"); //$NON-NLS-1$
		String dateMsg = Messages.getString("PatientEditor.BirthDate.InvalidDate"); //$NON-NLS-1$
		String blankMsg = Messages.getString("PatientEditor.BirthDate.Blank"); //$NON-NLS-1$
		String y18Warn = Messages.getString("PatientEditor.BirthDate.Under18"); //$NON-NLS-1$
		String reqWarn = Messages.getString("PatientEditor.BirthDate.RequiredWarning"); //$NON-NLS-1$

		// code for handling the birth date validation for the US format

		// (01-01-2001)
		if (!newBirthDate.equalsIgnoreCase("-  -") && !newBirthDate.trim().equalsIgnoreCase("")) { //$NON-NLS-1$ //$NON-NLS-2$

			boolean birthDateIsValid = false;

			try {
				java.text.DateFormat df = new java.text.SimpleDateFormat("MM-dd-yyyy"); //$NON-NLS-1$
				// With lenient parsing off, an impossible date such as 02-30-2001 fails instead of
				// rolling over into March.
				df.setLenient(false);

				Date dt = df.parse(newBirthDate.toString());

				Date sysDate = df.parse(df.format(new Date()));
				long ageInMillis = sysDate.getTime() - dt.getTime();
				// Both dates are midnight of their day, so today or any later day gives a
				// difference of zero or less and is refused. Yesterday gives a positive
				// difference and passes this check.
				if (ageInMillis <= 0) {
					return todayMsg;
				}

				Calendar date = Calendar.getInstance();
				java.text.DateFormat sdf = new java.text.SimpleDateFormat("MM-dd-yyyy"); //$NON-NLS-1$

				// The SimpleDateFormat parser will allow 00-22-xxxx
				// to be accepted as a valid date. The user does not
				// want this so if they enter a 00 it is invalid.
				if (newBirthDate.toString().startsWith("00-") || newBirthDate.toString().contains("-00-")) { //$NON-NLS-1$ //$NON-NLS-2$
					return dateMsg;
				}

				date.setTime(sdf.parse(newBirthDate.toString()));

				int y = date.get(Calendar.YEAR);
				int m = date.get(Calendar.MONTH) + 1;
				int d = date.get(Calendar.DATE);

				// Age in whole years from AgeCalculation. 140 or more is refused and under 18 only
				// warns. A date ten years ago warns once, and msgOpen keeps a nested call from
				// opening a second warning.
				float ageYear = AgeCalculation.getAge(m, d, y).intValue();
				if (ageYear >= 140) {
					return y140Msg;
				}
				else if (ageYear < 18) {
					// Breaks through on over,under errors, just a warning
					if (!msgOpen) {
						msgOpen = true;
						MessageDialog.openWarning(getSite().getShell(), "Warning", y18Warn); //$NON-NLS-1$
						msgOpen = false;
					}
					return null;
				}
				else {
					return null;
				}
			}
			catch (ParseException e) {

				// SimpleDateFormat fails but maybe it is something
				// like 00-2030
				try {
					// Pattern "-  -yyyy": characters 0 to 3 hold the empty month and day and
					// characters 4 to 7 the year, so "-  -1950" gives year 1950.
					if (newBirthDate.charAt(0) == '-' && newBirthDate.charAt(1) == ' '
							&& newBirthDate.charAt(2) == ' ' && newBirthDate.charAt(3) == '-'
							&& newBirthDate.charAt(4) != ' ' && newBirthDate.charAt(5) != ' '
							&& newBirthDate.charAt(6) != ' ' && newBirthDate.charAt(7) != ' ') {

						// ages are calculated on Feb 1

						Integer year = Integer.parseInt(newBirthDate.charAt(4) + "" //$NON-NLS-1$
								+ newBirthDate.charAt(5) + "" + newBirthDate.charAt(6) + "" //$NON-NLS-1$ //$NON-NLS-2$
								+ newBirthDate.charAt(7));
						// java.util.Calendar.FEBRUARY + 1 = 2 = Feb
						// 1 = Day

						Integer ageYear = AgeCalculation.getAge(Calendar.FEBRUARY + 1, 1, year);
						// A null age from AgeCalculation means the year was not valid.
						if (ageYear == null) {
							// invalid year

							return dateMsg;
						}
						else if (ageYear >= 140) {
							return y140Msg;
						}
						else if (ageYear < 18) {
							MessageDialog.openWarning(getSite().getShell(), "Warning", y18Warn); //$NON-NLS-1$
						}

						birthDateIsValid = true;

					}
					else if (newBirthDate.charAt(0) != ' ' && newBirthDate.charAt(1) != ' '
							&& newBirthDate.charAt(2) == '-' && newBirthDate.charAt(3) == ' '
							&& newBirthDate.charAt(4) == ' ' && newBirthDate.charAt(5) == '-'
							&& newBirthDate.charAt(6) != ' ' && newBirthDate.charAt(7) != ' '
							&& newBirthDate.charAt(8) != ' ' && newBirthDate.charAt(9) != ' ') {

						// month and year known, day unknown
						Integer year = Integer.parseInt(newBirthDate.charAt(6) + "" //$NON-NLS-1$
								+ newBirthDate.charAt(7) + "" + newBirthDate.charAt(8) + "" //$NON-NLS-1$ //$NON-NLS-2$
								+ newBirthDate.charAt(9));
						Integer month = Integer.parseInt(newBirthDate.charAt(0) + "" + newBirthDate.charAt(1)); //$NON-NLS-1$

						Integer ageYear = AgeCalculation.getAge(month + 1, 1, year);

						if (ageYear >= 140) {
							return y140Msg;
						}
						else if (ageYear < 18) {
							MessageDialog.openWarning(getSite().getShell(), "Warning", y18Warn); //$NON-NLS-1$
						}

						birthDateIsValid = true;
					}
					else {

						// hard coded display
						if (newBirthDate.equalsIgnoreCase("--------")) { //$NON-NLS-1$

							if (newBirthDate.equalsIgnoreCase("--------")) { //$NON-NLS-1$
								MessageDialog.openWarning(getSite().getShell(), "Warning", reqWarn); //$NON-NLS-1$
								return null;
							}
						}

						// After spaces are removed, "-" alone or 3 to 7 dashes alone give dashMsg.
						// Any other unmatched text falls through to dateMsg.
						boolean throwDashMsg = false;

						if (newBirthDate.trim().equalsIgnoreCase("-")) { //$NON-NLS-1$
							throwDashMsg = true;

						}
						else {
							newBirthDate = newBirthDate.replace(" ", ""); //$NON-NLS-1$ //$NON-NLS-2$
							if (newBirthDate.equalsIgnoreCase("---")) { //$NON-NLS-1$

								throwDashMsg = true;
							}
							else if (newBirthDate.equalsIgnoreCase("----")) { //$NON-NLS-1$

								throwDashMsg = true;
							}
							else if (newBirthDate.equalsIgnoreCase("-----")) { //$NON-NLS-1$

								throwDashMsg = true;
							}
							else if (newBirthDate.equalsIgnoreCase("------")) { //$NON-NLS-1$

								throwDashMsg = true;
							}
							else if (newBirthDate.equalsIgnoreCase("-------")) { //$NON-NLS-1$

								throwDashMsg = true;
							}
						}

						if (throwDashMsg) {
							return dashMsg;
						}
					}
				}
				catch (IndexOutOfBoundsException e1) {
					// input too short for the partial date patterns
					return dateMsg;
				}

				// Reached by every parse failure that matched neither partial pattern.
				if (!birthDateIsValid) {
					return dateMsg;
				}
			}

		}
		else {
			return blankMsg;
		}

		return null;
	}

	/**
	 * Puts every registered field except M0066 into an ordered map and hands it to the inherited
	 * validateFields. doSave checks the birth date separately. An empty validationMap gives no
	 * error.
	 */
	@Override
	protected String validateFields() {

		if (!validationMap.isEmpty()) {

			@SuppressWarnings("unchecked")
			Map<String, FormData> valueMap = new LinkedHashMap();

			Set<String> keys = validationMap.keySet(); // get the keys from the
														// hash map
			Iterator<String> it = keys.iterator();

			while (it.hasNext()) {
				String key = it.next();

				if (!key.equalsIgnoreCase("M0066")) { //$NON-NLS-1$

					FormData data = getSingleData(validationMap.get(key));

					valueMap.put(key, data);

				}
			}

			return validateFields(valueMap);

		}
		return null;

	}

	/**
	 * Save sequence: lock check, optional 508 confirmation, timeout check, then every check's
	 * message joined with newlines so the user sees all problems at once. Any error cancels the
	 * monitor, which callers read as a failed save. After that come the hide audit rows, duplicate
	 * matching, and either creating a new patient or updating the loaded one. Success clears the
	 * dirty flag, and the move confirmation and the 508 follow-up run last.
	 */
	public void doSave(IProgressMonitor monitor) {
		// do not allow editing of a locked row.
		if (isLocked()) {
			// Cancelling the monitor tells callers such as the search listener that nothing was
			// saved.
			monitor.setCanceled(true);
			return;
		}

		int rc = 0;

		ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());

		// forceAutoSaveAll skips the 508 dialog and the error dialog, so a forced save that fails
		// only cancels the monitor.
		boolean forceAutoSaveAll = StringUtils.equalsIgnoreCase(
				(String) session.getAttribute("forceAutoSaveAll"), //$NON-NLS-1$
				Boolean.TRUE.toString());

		boolean enable508 = StringUtils.equalsIgnoreCase(
				(String) session.getAttribute("enable508features"), //$NON-NLS-1$
				Boolean.TRUE.toString());

		if (enable508 && !forceAutoSaveAll) {
			rc = save508Dialog();
			// 2 = cancel
			if (rc == 2) {
				monitor.setCanceled(true);
				return;
			}
			// ANSWER: NO
			if (rc == -1) { // no button
				// No returns without saving and without cancelling the monitor.
				return;
			}

		}
		try {
			if (LoginTimeOutManager.isSessionTimedOut()) {
				monitor.setCanceled(true);
				return;
			}

			setSaving(true);

			// Get error on birthdate validation

			String newBirthDate = getStringValue(getEditor("M0066")); //$NON-NLS-1$

			// Each later check appends its message after a newline, so a field error followed by a
			// blank birth date gives the field error, a line break, then blankMsg.
			String error = validateFields();
			String validateBD = validateBirthDate(newBirthDate);
			if (validateBD != null) {
				if (error != null) {
					error += "\n" + validateBD;//$NON-NLS-1$
				}
				else {
					error = validateBD;
				}

			}

			// When both birth dates are non-blank and differ, the new text becomes the original
			// for later comparisons, and the loaded patient's submit code is refreshed from M0066.
			// A blank or null original skips this.
			if (StringUtils.isNotBlank(newBirthDate) && StringUtils.isNotBlank(originalBirthDate)
					&& !StringUtils.equals(newBirthDate, originalBirthDate)) {
				setOriginalBirthDate(newBirthDate);
				if (thisPatient != null) {
					thisPatient.setBirthDateSubmitCode(getBirthSubmitCode());
				}
			}

			// Check to see if this patient's Provider isn't set to a terminated provider
			Provider p = getSelectedProvider();
			// A new patient must get a provider that is not terminated. An existing patient is
			// checked only when the selected provider differs from the one it was loaded with.
			if (getPatient() == null) {
				// new resident
				if ((p != null) && (validNewResidentProvider(getSelectedProvider()) == false)) {
					if (error != null) {
						error += "\n" + terminatedAgencyMessage; //$NON-NLS-1$
					}
					else {
						error = terminatedAgencyMessage;
					}

				}

			}
			else {
				// resident is being moved to new provider
				if (p != null) {
					if (!getSelectedProvider().getId().equals(originalPatient.getProvider().getId())) {
						if (validNewResidentProvider(getSelectedProvider()) == false) {
							if (error != null) {
								error += "\n" + terminatedAgencyMessage; //$NON-NLS-1$
							}
							else {
								error = terminatedAgencyMessage;
							}
						}
					}
				}

			}

			// Make sure race isn't marked 'unknown' with any other race
			if (validateRace() == false) {
				if (error != null) {
					error += "\n" + raceMessage; //$NON-NLS-1$
				}
				else {
					error = raceMessage;
				}
			}

			// if hideResident status is being changed from 0 to 1, make sure all assessments are
			// exported
			if (validateHideResident() == false) {
				if (error != null) {
					error += "\n" + hidePatientMessage; //$NON-NLS-1$
				}
				else {
					error = hidePatientMessage;
				}
			}

			// Medicare number must not be blank
			if (validateMedicareNumber() == false) {
				if (error != null) {
					error += "\n" + medicareMessage; //$NON-NLS-1$
				}
				else {
					error = medicareMessage;
				}

			}

			// Medicaid number must not be blank
			if (validateMedicaidNumber() == false) {
				if (error != null) {
					error += "\n" + medicaidMessage; //$NON-NLS-1$
				}
				else {
					error = medicaidMessage;
				}

			}

			if (error != null) {
				if (!forceAutoSaveAll) {
					openError(error);
				}
				monitor.setCanceled(true);
				return;
			}

			// The form is collected into a fresh Patient for the audit comparison and duplicate
			// matching. The update branch later collects the form again into the loaded patient
			// through save.
			Patient newRes = new Patient();
			newRes = collectUserEnteredData(newRes);

			// If the hideResident value has changed, update the AuditTable.
			Object hideResident = getHideResidentVal();

			// A changed hide value writes one U audit row for each of the patient's assessments,
			// with the current user and time. These rows are written before the duplicate check
			// below.
			if (thisPatient != null
					&& thisPatient.getHideResident() != (new Integer(hideResident.toString()))
							.intValue()) {
				CriteriaQuery cq = new CriteriaQuery();
				cq.add(new Alias("patient", "pat")); //$NON-NLS-1$ //$NON-NLS-2$
				cq.add(Restrictions.eq("pat.id", thisPatient.getId())); //$NON-NLS-1$
				TopicDAO td = new TopicDAO();
				List<Topic> patientTopics = td.find(cq);
				User currentUser = null;
				AuditTable audit = null;
				Calendar cal = null;
				for (Topic t : patientTopics) {
					currentUser = AdminUtil.getLoggedInUser();
					audit = new AuditTable();
					audit.setAtUpdatedUser(currentUser.getId());
					audit.setAtTable("assessment");
					audit.setAtTableKey(t.getId());
					cal = Calendar.getInstance();
					audit.setAtUpdatedDate(cal.getTime());
					audit.setAtEvent("U"); // U = Updated //$NON-NLS-1$
					auditTableDAO.save(audit);
				}
			}

			// Gives newRes the loaded patient's id and the selected provider before it is matched.
			if (getPatient() != null) {
				newRes.setId(getPatient().getId());
			}

			newRes.setProvider(getSelectedProvider());

			PatientUtil patUtil = new PatientUtil();
			patUtil.cacheLastNames(getSelectedProvider().getId());

			PatientMap.loadSearchArea(null);

			ArrayList<Object> residentMatch = patUtil.residentMatchCriteria(newRes, getPatient() != null);

			// A non-null match list holds the match number at index 1 and the enhanced flag at
			// index 2. These pick the text from getResidentMatchMessages, and the save stops with
			// the monitor cancelled.
			if (residentMatch != null) {

				boolean showDupeMessage = true;
				if (getPatient() != null) {
					getPatient().getProvider().getId().equalsIgnoreCase(newRes.getProvider().getId());
				}

				if (showDupeMessage) {

					int residentMatchNumber = (Integer) residentMatch.get(1);
					boolean useEnhanced = (Boolean) residentMatch.get(2);

					// The name shown is the first and last name joined by a space, or the last
					// name alone when there is no first name.
					String name = ""; //$NON-NLS-1$
					if (newRes.getFirstName() != null) {
						name += newRes.getFirstName() + " "; //$NON-NLS-1$
					}
					name += newRes.getLastName();

					String patientMatchCriteria = getResidentMatchMessages(residentMatchNumber,
							useEnhanced);

					if (!msgOpen) {
						msgOpen = true;
						MessageDialog.openError(getSite().getShell(),
								Messages.getString("PatientEditor_DuplicatePatient_message"), MessageFormat //$NON-NLS-1$
										.format(Messages.getString("PatientEditor_PatientExists_message"), //$NON-NLS-1$
												new Object[] {
														name,
														residentMatchNumber,
														patientMatchCriteria }));
						msgOpen = false;

					}

					monitor.setCanceled(true);
					return;
				}
			}

			// New patient: a fresh patient from AdminManager is set first and given the submit
			// code, then replaced by what save returns. newRes gets the current user, or SYSTEM
			// when the user has no id, as both create and update user, and a null create date.
			if (getPatient() == null) {
				Patient resident = AdminManager.getInstance().createNewPatient();
				setPatient(resident);
				resident.setBirthDateSubmitCode(getBirthSubmitCode());

				IUser user = (User) session.getAttribute("USER"); //$NON-NLS-1$
				newRes.setBirthDateSubmitCode(getBirthSubmitCode());
				newRes.setUpdateUser(user.getId() != null ? user.getId() : "SYSTEM"); //$NON-NLS-1$
				newRes.setCreateDate(null);
				newRes.setCreateUser(user.getId() != null ? user.getId() : "SYSTEM"); //$NON-NLS-1$

				setPatient(save(newRes));

				// Stop if the session timed out
				if (LoginTimeOutManager.isSessionTimedOut()) {
					return; // should stop thread here
				}

				// Add it to the model
				getResidentModel().addObject(getPatient());

				// refresh the table.
				reselectRow(getPatient());

				// The paging form is refreshed so the count includes the added patient.
				searchArea.getSearchForm().getPagingForm().refreshPagingForm(false);

			}
			else {

				// Existing patient: a provider change that is refused or blocked stops here with
				// the monitor cancelled.
				if (!savePatientAbstractionsConfirmation()) {
					monitor.setCanceled(true);
					return;
				}
				// save collects the form into the loaded patient itself, so its fields change
				// before storing is attempted.
				setPatient(save(getPatient()));
				// Stop if the session timed out
				if (LoginTimeOutManager.isSessionTimedOut()) {
					monitor.setCanceled(true);
					return; // should stop thread here
				}
				try {
					// An assertion failure from the model is printed, and the save still counts as
					// done.
					getResidentModel().objectChanged(getPatient());
				}
				catch (AssertionFailedException afe) {
					afe.printStackTrace();
				}
				// re-sort the table by columns 3, 1 and 2
				ArrayList<Integer> columnSortList = new ArrayList<Integer>();
				columnSortList.add(3);
				columnSortList.add(1);
				columnSortList.add(2);

				((TableSorter) getTableViewer().getSorter()).doSort(columnSortList, 1);
			}

			// indicate that we're done saving
			setDirty(false);

		}
		catch (Exception e) {
			e.printStackTrace();
			ExceptionHandler.handleException(e, true);
			LogUtils.log(e.getMessage(), "error", e); //$NON-NLS-1$

			LogUtils.log(
					"Not able to save data.", getClass().getPackage().getName(), e); //$NON-NLS-1$

			monitor.setCanceled(true);
			return;
		}

		// Shown only after a save that stored the patient as a new record under another provider.
		if (displayConfirmPatientMove) {
			displayConfirmPatientMove = false;
			if (!msgOpen) {
				msgOpen = true;
				MessageDialog.open(MessageDialog.INFORMATION, getSite().getShell(),
						"Confirm Patient Move", //$NON-NLS-1$
						getPatient().getFullName()
								+ " has been moved successfully.", SWT.NONE); //$NON-NLS-1$
				msgOpen = false;
			}

		}

		// Code 0 from save508Dialog closes the tab. Any other accepted code shows save508Message.
		if (enable508 && !forceAutoSaveAll) {
			if (rc == 0) { // close tab
				closeWindow();
				return;
			}
			save508Message();
		}

	}

	/**
	 * Returns the description of the resident match criteria that matched.
	 */
	private String getResidentMatchMessages(int residentMatchNumber, boolean enhanced) {

		// Create message based on the match criteria

		if (residentMatchNumber == 1) {
			// Match numbers 1, 6 and 11 each have one message. Numbers 3, 4, 5, 9 and 10 have an
			// enhanced variant chosen by the enhanced flag. Any other number returns the fixed
			// fallback text.
			return Messages
					.getString("PatientEditor_PatientExists_matchCriteria1_items"); //$NON-NLS-1$

		}
		else if (residentMatchNumber == 3) {

			if (enhanced) {
				return Messages
						.getString("PatientEditor_PatientExists_matchCriteria3_enhanced_items"); //$NON-NLS-1$
			}
			else {
				return Messages
						.getString("PatientEditor_PatientExists_matchCriteria3_items"); //$NON-NLS-1$
			}

		}
		else if (residentMatchNumber == 4) {

			if (enhanced) {
				return Messages
						.getString("PatientEditor_PatientExists_matchCriteria4_enhanced_items"); //$NON-NLS-1$
			}
			else {
				return Messages
						.getString("PatientEditor_PatientExists_matchCriteria4_items"); //$NON-NLS-1$
			}

		}
		else if (residentMatchNumber == 5) {

			if (enhanced) {
				return Messages
						.getString("PatientEditor_PatientExists_matchCriteria5_enhanced_items"); //$NON-NLS-1$
			}
			else {
				return Messages
						.getString("PatientEditor_PatientExists_matchCriteria5_items"); //$NON-NLS-1$
			}

		}
		else if (residentMatchNumber == 6) {
			return Messages
					.getString("PatientEditor_PatientExists_matchCriteria6_items"); //$NON-NLS-1$
		}
		else if (residentMatchNumber == 9) {
			if (enhanced) {
				return Messages
						.getString("PatientEditor_PatientExists_matchCriteria9_enhanced_items"); //$NON-NLS-1$
			}
			else {
				return Messages
						.getString("PatientEditor_PatientExists_matchCriteria9_items"); //$NON-NLS-1$
			}

		}
		else if (residentMatchNumber == 10) {

			if (enhanced) {
				return Messages
						.getString("PatientEditor_PatientExists_matchCriteria10_enhanced_items"); //$NON-NLS-1$
			}
			else {
				return Messages
						.getString("PatientEditor_PatientExists_matchCriteria10_items"); //$NON-NLS-1$
			}

		}
		else if (residentMatchNumber == 11) {
			return Messages
					.getString("PatientEditor_PatientExists_matchCriteria11_items"); //$NON-NLS-1$

		}

		// this shouldn't happen
		return "Error finding correct Resident Match Message"; //$NON-NLS-1$
	}

	/**
	 * Keeps a nested call from opening a second provider-change wizard. A blocked call returns
	 * false, which doSave treats as cancelled.
	 */
	boolean changeDialogOpen = false;

	/**
	 * Decides whether an existing patient may be saved after its provider changed. The same
	 * provider, no selection, or no assessments return true. Any assessment whose status is not
	 * EXPORTED, COMPLETE or OUTDATED blocks the move with an error. Otherwise PatientActionWizard
	 * asks, and the model's confirmed flag is the answer. A failure during the checks is reported
	 * and returns true.
	 */
	private boolean savePatientAbstractionsConfirmation() throws SearchException {

		IStructuredSelection selection = (IStructuredSelection) getTableViewer().getSelection();
		try {
			if (selection != null && !selection.isEmpty()) {
				final Patient patient = (Patient) selection.getFirstElement();

				Provider selectedProvider = getSelectedProvider();
				// originalPatient is the patient as loaded on selection, so a provider chosen in
				// the form is compared with the stored one.
				Provider patientProvider = originalPatient.getProvider();
				if (selectedProvider != null && patientProvider != null
						&& !selectedProvider.getId().equals(patientProvider.getId())) {
					PatientModel m = new PatientModel();
					m.setPatient(patient);
					TopicDAO dao = new TopicDAO();
					CriteriaQuery q = new CriteriaQuery();
					q.add(Restrictions.eq("patient.id", patient.getId()));
					List<Topic> topics = null;

					topics = dao.find(q);
					if (!topics.isEmpty()) {
						for (int i = 0; i < topics.size(); i++) {
							if (!topics.get(i).getStatus().equals("EXPORTED") //$NON-NLS-1$
									&& !topics.get(i).getStatus().equals("COMPLETE") //$NON-NLS-1$
									&& !topics.get(i).getStatus().equals("OUTDATED")) { //$NON-NLS-1$

								MessageDialog.openError(getSite().getShell(),
										Messages.getString("PatientEditor.PatientHasExportedAssessments.title"), //$NON-NLS-1$
										Messages.getString("PatientEditor.PatientHasExportedAssessments.message")); //$NON-NLS-1$
								return false;
							}
						}
					}
					else {
						// no topics
						return true;
					}

					PatientActionWizard w = new PatientActionWizard(
							Messages.getString("PatientEditor.ConfirmSaveProvider.title"), //$NON-NLS-1$
							Messages.getString("PatientEditor.save_patient_provider.question")); //$NON-NLS-1$
					w.setModel(m);
					WizardDialog d = new WizardDialog(getSite().getShell(), w);

					if (!changeDialogOpen) {
						changeDialogOpen = true;
						d.open();
						changeDialogOpen = false;
						if (m.isConfirmed()) {
							return true;
						}
						else {
							return false;
						}
					}
					return false;
				}
				else {
					return true;
				}

			}
		}
		catch (Exception e) {
			ExceptionHandler.handleException(e, false);
		}
		return true;
	}

	/**
	 * Releases this user's row lock when client is true, removes both provider listeners that init
	 * added, and disposes the action buttons. The isDisposed checks skip buttons that are already
	 * disposed.
	 */
	public void dispose() {
		super.dispose();
		AdminLockTableUtil rltu = new AdminLockTableUtil(null, "patient", client); //$NON-NLS-1$
		if (client) {
			rltu.doRecordUnlock(getSite().getWorkbenchWindow().getShell(), getLoggedInUser());
		}

		AdminManager.getInstance().removeListener(providerComboBoxListener);
		AdminUtil.getProviderManager().removeListener(patientProviderListener);

		if (deletePatientButton != null && !deletePatientButton.isDisposed()) {
			deletePatientButton.dispose();
			deletePatientButton = null;
		}

		if (viewAssessmentsButton != null && !viewAssessmentsButton.isDisposed()) {
			viewAssessmentsButton.dispose();
			viewAssessmentsButton = null;
		}

		if (addPatientButton != null && !addPatientButton.isDisposed()) {
			addPatientButton.dispose();
			addPatientButton = null;
		}

		if (newAbs != null && !newAbs.isDisposed()) {
			newAbs.dispose();
			newAbs = null;
		}
	}

	/**
	 * Calls the super, loads the provider list and registers the provider listeners.
	 * 
	 * @param site
	 * @param input
	 * @throws PartInitException
	 */
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		// Loads providers and registers providerComboBoxListener and patientProviderListener. Any
		// failure, an Error included, is rethrown as PartInitException.
		super.init(site, input);

		try {
			getProviderList();
			AdminManager.getInstance().addListener(providerComboBoxListener);
			AdminUtil.getProviderManager().addListener(patientProviderListener);
		}
		catch (Throwable t) {
			throw new PartInitException("Unable to initialize Editor", t); //$NON-NLS-1$
		}
	}

	/**
	 * Loads the list of providers visible to the logged in user.
	 * 
	 * @throws SearchException
	 */
	public void getProviderList() throws SearchException {
		// System admins get every provider, and other users only their own provider's entries.
		// providerMap maps display names to ids, and collectUserEnteredData and
		// getSelectedProvider look up the selected combo text in it. providerList is rebuilt from
		// it.
		User u = getLoggedInUser();

		if (AdminUtil.isUserSystemAdmin(u)) {
			providerMap = AdminUtil.getAllDisplayProviderNamesForDropdown();
		}
		else {
			providerList = new ArrayList<String>(1);
			providerMap = AdminUtil.getAllDisplayProviderNamesForDropdown(u.getProvider());
		}

		providerList = AdminUtil.createProviderList(providerMap);

	}

	/**
	 * Gets the logedInUser attribute from the session
	 * 
	 * @return the logged in user
	 */
	public User getLoggedInUser() {
		// Read once from the current perspective's session, then cached for the life of the
		// editor.
		if (loggedInUser == null) {
			// get the logged in user from session
			ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
			loggedInUser = (User) session.getAttribute("USER"); //$NON-NLS-1$
		}

		return loggedInUser;

	}

	/**
	 * Builds the right side from the Patient model. It adds one RightForm per category in model
	 * order, then the Actions form unless the user is a CDAC abstractor, and splits the area 52 to
	 * 48.
	 */
	public IForm createBottomForm() {
		super.createBottomForm();
		ScrolledFormContainer formContainer = new ScrolledFormContainer();

		getSplitFormContainer().setRightForm(formContainer);
		Model model = null;

		PluginResourceManager prm = new PluginResourceManager();
		QMSProjectResources pr = null;
		try {
			pr = prm.loadModelResources("Patient"); //$NON-NLS-1$
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		model = pr.getModel();

		if (model != null) {

			EList<Category> el = model.getCategory();
			RightForm rightForm = null;
			for (Iterator<Category> it = el.iterator(); it.hasNext();) {
				Category cat = it.next();
				rightForm = new RightForm(cat.getDescription(), cat.getQuestion());
				formContainer.addForm(rightForm);
			}
		}

		if (!AdminUtil.isTheUserCDACAbstractor(AdminUtil.getLoggedInUser())) {
			RightForm rightForm = new RightForm("Actions", null); //$NON-NLS-1$

			formContainer.addForm(rightForm);
		}

		createRightForms(formContainer);

		getSplitFormContainer().setWeights(new int[] { 52, 48 });

		return getSplitFormContainer();
	}

	/**
	 * Carries a heading and its questions. createClientArea copies both into the editor fields
	 * detailType and qForCat2 right before createRightFormEditors reads them, so the forms must be
	 * built one at a time.
	 */
	public class RightForm extends NonExpandableForm {

		private EList<Question> qForCat;

		public RightForm(String headingText, EList<Question> q) {
			setHeadingText(headingText);
			qForCat = q;
		}

		protected Control createClientArea(Composite parent, IWidgetSettings iwidgetsettings) {

			detailType = getHeadingText();
			qForCat2 = qForCat;

			return createRightFormEditors(parent, iwidgetsettings);

		}

	}

	/**
	 * Loads the selected patient into the detail form.
	 * 
	 * @param event
	 */
	public void refreshDataOnSelectionChanged(SelectionChangedEvent event) {
		IStructuredSelection ssel = (IStructuredSelection) event.getSelection();
		Patient pat = null;

		try {
			// Reloads the patient by the selected row's id. thisPatient and originalPatient then
			// refer to the same object.
			pat = new PatientDAO().find(((Patient) ssel.getFirstElement()).getId());
		}
		catch (SearchException e) {
			ExceptionHandler.handleException(e, true);
			return;
		}
		thisPatient = pat;
		originalPatient = pat;

		AdminLockTableUtil rltu = new AdminLockTableUtil(thisPatient.getId(), "patient", client); //$NON-NLS-1$
		// if a resident record is selected with which current user does not have a lock, then unlock the
		// previously locked row by this user, and then lock the selected row if not already locked.
		if (client) {
			// When client is true and this user does not hold the new row's lock, the user's
			// earlier lock is released and the new row is locked if it is free. A lock held by
			// another user is left alone, and isLocked reports it when a save or delete is
			// attempted.
			if ((originalPatient != null) && !rltu.isLockedByCurrentUser()) {
				rltu.doRecordUnlock(getSite().getWorkbenchWindow().getShell(), getLoggedInUser()); // unlock
																									// user
				// locked row.
				rltu.doRecordLockIfNotLocked(); // lock the selected row if not already locked.
			}
		}

		// Fills the form from the loaded patient. The dirty flag is cleared afterwards because
		// filling the editors fires their change events.
		refreshGUIWithSavedData(thisPatient);

		// nothing has changed so original data is the dirty flag
		setDirty(false);
	}

	/**
	 * Returns the M0150 editor from cntrls, or null before the forms are built.
	 */
	public PropertyEditor getM150Editor() {
		return (PropertyEditor) cntrls.get("M0150"); //$NON-NLS-1$
	}

	/**
	 * Method convenience method for attached
	 * editors/PropChangeListeners to cascade all data to
	 * listeners listening on any of the editors/propertyChangeListeners such as
	 * M0150
	 * checkboxes that could affect all other fields
	 * 
	 * @param obj
	 */
	public void refreshGUIWithSavedData(Object obj) {
		// Fills the form only when obj is the selected row, comparing ids without regard to case.
		// For any other patient it fills from the selected row instead, and with no selection it
		// does nothing. The birth date shows as eight dashes for submit code "-", as the formatted
		// date otherwise, or as null with no code, and that text becomes originalBirthDate.
		Patient patientObj = (Patient) obj;

		IStructuredSelection selection = (IStructuredSelection) getTableViewer().getSelection();
		Patient pat = (Patient) selection.getFirstElement();
		if (pat != null && patientObj != null && pat.getId().equalsIgnoreCase(patientObj.getId())) {
			setPatient(pat);

			String displayBirthDate = null;

			if (patientObj.getBirthDateSubmitCode() != null) {
				if (patientObj.getBirthDateSubmitCode().equalsIgnoreCase("-")) { //$NON-NLS-1$
					displayBirthDate = "--------"; //$NON-NLS-1$
				}
				else {
					try {
						// Formats based on submit formatted dates to display formatted date.
						// Note 1-01-2004 should be formatted to 01-01-2004
						displayBirthDate = BirthdateUtil.getDisplayFormattedDateString(
								patientObj.getBirthDate(), patientObj.getBirthDateSubmitCode());
					}
					catch (ParseException e) {
						LogUtils.log(MessageFormat.format(
								"Unable to parse birthdate {0}.", //$NON-NLS-1$
								new Object[] { patientObj.getBirthDate() }), getClass().getPackage()
								.getName(), e);
						ExceptionHandler.handleException(e, false);
					}
				}
			}

			setOriginalBirthDate(displayBirthDate);// Set the echo birth date to the display date

			// Copies each field listed in FormFields.patientFormFields from the patient into its
			// editor in validationMap.
			for (int i = 0; i < FormFields.patientFormFields.size(); i++) {
				String formField = FormFields.patientFormFields.get(i);
				PatientMap.refreshFieldWithSavedData(patientObj, validationMap, formField);
			}

			Provider p = patientObj.getProvider();

			if (p == null) {

				getEditor("P_AGENCY").setValue(null); //$NON-NLS-1$
				return;
			}
			else {
				getEditor("P_AGENCY").setValue(AdminUtil.getSingleDisplayProviderName(p)); //$NON-NLS-1$
			}
		}
		else if (pat != null) {
			refreshGUIWithSavedData(pat);
		}
	}

	/**
	 * Does the same filling as refreshGUIWithSavedData for any patient, without checking the table
	 * selection, and sets it as the current patient.
	 */
	public void refreshGUIWithSavedDataWithoutSelection(Object obj) {
		Patient patientObj = (Patient) obj;
		setPatient(patientObj);

		String displayBirthDate = null;

		if (patientObj.getBirthDateSubmitCode() != null) {
			if (patientObj.getBirthDateSubmitCode().equalsIgnoreCase("-")) { //$NON-NLS-1$
				displayBirthDate = "--------"; //$NON-NLS-1$
			}
			else {
				try {
					// Formats based on submit formatted dates to display formatted date.
					// Note 1-01-2004 should be formatted to 01-01-2004
					displayBirthDate = BirthdateUtil.getDisplayFormattedDateString(
							patientObj.getBirthDate(), patientObj.getBirthDateSubmitCode());
				}
				catch (ParseException e) {
					LogUtils.log(MessageFormat.format(
							"Unable to parse birthdate {0}.", //$NON-NLS-1$
							new Object[] { patientObj.getBirthDate() }), getClass().getPackage().getName(),
							e);
					ExceptionHandler.handleException(e, false);
				}
			}
		}

		setOriginalBirthDate(displayBirthDate);// Set the echo birth date to the display date

		for (int i = 0; i < FormFields.patientFormFields.size(); i++) {
			String formField = FormFields.patientFormFields.get(i);
			PatientMap.refreshFieldWithSavedData(patientObj, validationMap, formField);
		}

		Provider p = patientObj.getProvider();

		if (p == null) {

			getEditor("P_AGENCY").setValue(null); //$NON-NLS-1$
		}
		else {
			getEditor("P_AGENCY").setValue(AdminUtil.getSingleDisplayProviderName(p)); //$NON-NLS-1$
		}

	}

	/** @return the viewOnly */
	public boolean isViewOnly() {
		return viewOnly;
	}

	/**
	 * @param viewOnly the viewOnly to set
	 */
	public void setViewOnly(boolean viewOnly) {
		this.viewOnly = viewOnly;
	}

	/**
	 * UtilMethod - Pulls the hideResident value currently entered in the form.
	 * 
	 * @return hideResidentVal
	 */
	private Integer getHideResidentVal() {

		// Collects only HIDE_PT into a throwaway Patient and returns its hide value. doSave and
		// validateHideResident compare that value as a number, with 1 meaning hidden.
		Integer hideResidentVal = 0;
		Patient patientObj = new Patient();

		PatientMap.collectUserEnteredData(patientObj, validationMap, "HIDE_PT"); //$NON-NLS-1$

		hideResidentVal = patientObj.getHideResident();

		return hideResidentVal;
	}

	/**
	 * UtilMethod - Takes user entered data from the form and pulls it into the
	 * resident object.
	 * 
	 * @return patientObj with populated data in the object
	 */
	public Patient collectUserEnteredData(Patient patientObj) throws Exception {

		// Copies each listed form field into patientObj, then sets what the generic mapping does
		// not: the submit code derived from M0066, the provider looked up from the combo text
		// through providerMap, the state and the gender code. When no provider matches, the
		// provider is null.
		for (int i = 0; i < FormFields.patientFormFields.size(); i++) {
			String formField = FormFields.patientFormFields.get(i);
			PatientMap.collectUserEnteredData(patientObj, validationMap, formField);
		}

		// Set BirthDateCode Method for future
		patientObj.setBirthDateSubmitCode(getBirthSubmitCode());

		Collection<Provider> providers = AdminManager.getInstance().getProvidersWithId(
				providerMap.get(getStringValue(getEditor("P_AGENCY")))); //$NON-NLS-1$
		Provider p = null;
		if (!providers.isEmpty()) {
			p = providers.iterator().next();
		}
		patientObj.setProvider(p);

		// 1 of 2 hardcoded fields that are required
		patientObj.setState(getStringValue(getEditor("M0050")).split(" ")[0]); //$NON-NLS-1$ //$NON-NLS-2$

		// 2 of 2 hardcoded strings then splits at character and then pick out first array's (0)
		// value
		patientObj.setGenderCode(getStringValue(getEditor("M0069")).split(" - ")[0]); //$NON-NLS-1$ //$NON-NLS-2$

		return patientObj;
	}

	/**
	 * Overridden so that the provider combo in the search result will be populated
	 * with the new value when new provider is added.
	 * 
	 */

	private class ComboBoxAdapter extends DefaultComboBoxValueAdapter {
		/** Name of the property for this combox */
		private String fieldName = null;

		/**
		 * @param fieldName
		 */
		public ComboBoxAdapter(String fieldName) {
			super();
			this.fieldName = fieldName;
		}

		/**
		 * Each request for elements reloads the providers, so the combo shows providers added
		 * since the form was built. For any fieldName other than Provider it returns null.
		 */
		protected IListContentProvider createListContentProvider(Object object) {
			return new DefaultAttributeListContentProvider() {
				public Object[] getElements(Object inputElement) {
					String[] items = null;
					if (fieldName.equals("Provider")) { //$NON-NLS-1$
						try {
							getProviderList();
						}
						catch (SearchException e) {
							e.printStackTrace();
						}
						items = providerList.toArray(new String[providerList.size()]);
					}
					return items;
				}
			};
		}
	}

	/**
	 * Checks if any information has changed since opening this editor and asks if the changed
	 * information should be saved if true (yes). Clears the fields and sets focus on the provider
	 * filter. An
	 * AbstractAdminEditor method
	 */
	public void createNew() {
		// now we have to prompt the user.
		if (isDirty() && !dirtyConfirmation()) {
			// When the editor is dirty and dirtyConfirmation returns false, the last selected row
			// is reselected and nothing is cleared.
			getTableViewer().getTable().setSelection(getLastSelectedRow());
			return;
		}

		AdminLockTableUtil rltu = new AdminLockTableUtil(null, "patient", client); // Unlock the //$NON-NLS-1$
		// patient resident
		// if switching tables.
		if (client) {
			rltu.doRecordUnlock(getSite().getWorkbenchWindow().getShell(), getLoggedInUser());
		}

		// The new flag is true only while the validator is closed, the fields are cleared and
		// thisPatient is reset.
		setNewFlag(true);
		closeValidator();
		clear();

		// 508: make the patient window usable with the keyboard
		if (getTableViewer() != null) {
			getTableViewer().getTable().deselectAll();
			// put focus on the provider editor field
			getEditor("P_AGENCY").getFieldEditor(null).setFocus(); //$NON-NLS-1$
		}

		// thisPatient becomes null, so doSave creates a patient, and validateHideResident and
		// isLocked pass.
		initializePersistanceObject();
		refreshConsumerButtons();
		setNewFlag(false);
	}

	/**
	 * Interim method for making sure the new resident object never has a reference to a
	 * persistent object
	 */
	public void initializePersistanceObject() {
		thisPatient = null;
	}

	public Patient getPatient() {
		return thisPatient;
	}

	public void setPatient(Patient resident) {
		this.thisPatient = resident;
	}

	public AdminListModel getResidentModel() {
		return residentModel;
	}

	public void setPatientModel(AdminListModel residentModel) {
		this.residentModel = residentModel;
	}

	public void setProviderList(List<String> providerList) {
		this.providerList = providerList;
	}

	// Add the refresh the provider list to the propchange listener.
	public PropertyChangeListener providerComboBoxListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent event) {

			if (event.getPropertyName().equals("PROVIDER")) { //$NON-NLS-1$
				if (getTableViewer() == null) {
					return;
				}
				Provider p = (Provider) event.getNewValue();
				String facId = (String) event.getOldValue();
				if (facId != null) {
					ArrayList<Patient> changedResident = new ArrayList<Patient>();
					for (int i = 0; i < getTableViewer().getTable().getItemCount(); i++) {
						Patient resident = (Patient) getTableViewer().getElementAt(i);
						if (resident.getProvider() != null
								&& resident.getProvider().getId().equals(facId)) {
							resident.setProvider(p);
							changedResident.add(resident);
						}
					}
					getTableViewer().update(changedResident.toArray(), null);
				}

				ComboBoxEditor pEditor = (ComboBoxEditor) getEditor("P_AGENCY"); //$NON-NLS-1$
				String selItem = (String) pEditor.getValue();
				try {
					Collection<Provider> providers = AdminManager.getInstance().getProviders();
					providerList = AdminBllUtil.getDisplayProviderNames(providers);
				}
				catch (HibernateException he) {
					ExceptionHandler.handleException(he, true);
				}
				boolean checkIsDirtyReset = isDirty();
				ComboBoxFieldEditor providerComboFieldEditor = (ComboBoxFieldEditor) pEditor
						.getFieldEditor(null);
				providerComboFieldEditor.getComboField().setItems(providerComboFieldEditor.getItems());
				if (facId != null && facId.equals(AdminUtil.getProviderFacId(selItem))) {
					pEditor.setValue(AdminBllUtil.getDisplayProviderName(p));
				}
				else {
					pEditor.setValue(selItem);
				}
				if (!checkIsDirtyReset) {
					setDirty(checkIsDirtyReset);
				}
			}
		}
	};

	protected FormValidator getFormvalidator() throws ExpressionEngineException {
		// Field validation rules come from the validator the factory creates for "patient".
		return FormValidatorFactory.createValidator("patient");
	}

	protected QMSFieldEditor createFieldEditor(PropertyEditor pe, Composite parent) {
		// The question is set on the field editor before its controls are created.
		QMSFieldEditor fieldEditor = pe.getFieldEditor(parent);
		fieldEditor.setQuestion(pe.getQuestion());
		fieldEditor.getControls(parent);
		return fieldEditor;
	}

	public void delete() {
		// Delete entry point for the table. It refuses Data Entry users, rows locked by another
		// user and unsaved edits, then runs deletePatient.
		ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
		User currentUser = (User) session.getAttribute("USER"); //$NON-NLS-1$
		// UI table button should be disabled in our XML, but just in case
		if (AdminUtil.userHasRole(currentUser, "Data Entry")) { //$NON-NLS-1$
			// Do not allow data entry user to delete patient record
			return;
		}

		if (isLocked()) {
			return;
		}

		if (isDirty()) {
			MessageDialog
					.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().getShell(),
							"Delete Patient", //$NON-NLS-1$
							"This record is currently not saved.  Please save before deleting."); //$NON-NLS-1$
			return;
		}

		deletePatient();
	}

	/** @return the original birth date */
	public static String getOriginalBirthDate() {
		return originalBirthDate;
	}

	/** @param originalBirthDate the original birth date to set */
	public static void setOriginalBirthDate(String originalBirthDate) {
		PatientEditor.originalBirthDate = originalBirthDate;
	}

	/**
	 * Gets the selected provider entered by the user
	 * 
	 * @return the selected provider, or null
	 */
	private Provider getSelectedProvider() {
		// User Entered data
		Collection<Provider> providers = new ArrayList<Provider>();
		// Looks up the id for the selected combo text in providerMap, then takes the first
		// provider with that id. Returns null when none is found or the lookup fails.
		try {
			providers = AdminManager.getInstance().getProvidersWithId(
					providerMap.get(getStringValue(getEditor("P_AGENCY")))); //$NON-NLS-1$
		}
		catch (HibernateException e) {
			LogUtils.log("HibernateException:" + e.getMessage(), "KH", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		Provider p = null;
		if (!providers.isEmpty()) {
			p = providers.iterator().next();
		}

		return p;
	}

	private boolean validNewResidentProvider(Provider p) {
		// the provider must not be terminated as of today
		if (p != null) {

			if (p.getTerminationDate() != null) {
				if (p.getTerminationDate().after(new Date())) {
					return true;
				}
				else {
					return false;
				}
			}
			return true;
		}

		return false;
	}

	/**
	 * Method validateRace.
	 * Check if the race is being set to unknown with another option
	 * 
	 * @return boolean
	 */
	private boolean validateRace() {
		// Check to see if the Race is set to Unknown and one or more of the other choices.
		// If so, then disallow the user to do that.

		Object displayRace = getEditor("M0140").getValue();//$NON-NLS-1$
		Question question = getEditor("M0140").getQuestion(); //$NON-NLS-1$

		// Only a multi-choice value is checked. When any choice is not assessed, the value passes
		// only if every returned choice is not assessed and their number equals the question's
		// answer count. With 5 answers, 5 unassessed choices pass, but 5 choices with one of them
		// assessed fail.
		if (displayRace instanceof ChoiceLight[]) {
			ChoiceLight[] raceValues = (ChoiceLight[]) displayRace;
			boolean anyNA = false;
			boolean anyNotNA = false;

			for (ChoiceLight race : raceValues) {
				if (race.isNotAssessed()) {
					anyNA = true;
				}
				else {
					anyNotNA = true;
				}
			}

			if (anyNA) {
				// If any are NA and either there are more possible answers then options
				// set, or if there are other non-NA valuse
				if ((question.getAnswer().size() != raceValues.length) || anyNotNA) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Method validateHideResident.
	 * Check to see if there are assessments but they are not exported and they are trying to set
	 * Hide Resident to 1.
	 * 
	 * @return boolean
	 */
	private boolean validateHideResident() {

		// New patients always pass. Otherwise it counts assessments whose status is not EXPORTED.
		// With none, or with no HIDE_PT editor, it passes, and with some, a hide value of 1 fails.
		// A failed query counts as zero and passes.
		if (thisPatient == null) {// Adding a new Resident
			return true;
		}

		// Check to see if a hidePatient status of 1 can be saved. This is only okay if all assessments
		// are exported.
		TopicLTDAO topicLTDao = new TopicLTDAO();

		CriteriaQuery q = new CriteriaQuery();

		q.add(Restrictions.eq("patient.id", thisPatient.getId())); //$NON-NLS-1$
		q.add(Restrictions.ne("status", "EXPORTED")); // Status isn't exported. //$NON-NLS-1$ //$NON-NLS-2$

		int nonExportedAssessments = 0;
		try {
			Collection<TopicLT> tLTcol = topicLTDao.find(q);
			nonExportedAssessments = tLTcol.size();

		}
		catch (SearchException e) {
			ExceptionHandler.handleException(e, false);
		}

		if (nonExportedAssessments == 0) {
			return true;
		}

		if (getEditor("HIDE_PT") == null) { //$NON-NLS-1$
			return true;
		}

		// Check resident's hidden value.
		// If assessments aren't exported...
		if (nonExportedAssessments > 0) {
			// and the value is 1 somehow.
			if (getHideResidentVal().intValue() == 1) {
				return false;
			}
			else {
				return true;
			}
		}

		return false;
	}

	/**
	 * Method isLocked.
	 * 
	 * @return boolean
	 */
	private boolean isLocked() {
		// do not allow editing of a locked row.
		if (getPatient() == null || getPatient().getId() == null) {
			// With client true and a lock row for this patient held by another user id, compared
			// without regard to case, it shows who holds the lock and returns true. New patients,
			// client false and locks held by this user return false. Only the first lock row is
			// checked.
			return false;
		}

		AdminLockTableUtil rltu = new AdminLockTableUtil(thisPatient.getId(), "patient", client); //$NON-NLS-1$
		if (client && rltu.isLocked()) {
			String lockedUser = ""; //$NON-NLS-1$
			List<LockTable> rowLocks = LockTableUtil.getRowLocks(thisPatient.getId(), "patient", false); //$NON-NLS-1$
			if ((rowLocks != null) && rowLocks.size() > 0) {
				LockTable lockTable = rowLocks.get(0);
				lockedUser = lockTable.getUserId();

				if (!lockedUser.equalsIgnoreCase(getLoggedInUser().getId())) {
					MessageBox messageBoxErr = new MessageBox(getSite().getShell(), SWT.ICON_ERROR);
					messageBoxErr.setText(Messages.getString("PatientEditor.RowLock.label")); //$NON-NLS-1$
					messageBoxErr.setMessage(MessageFormat.format(
							Messages.getString("PatientEditor.RowLock.message"), lockedUser)); //$NON-NLS-1$
					messageBoxErr.open();
					return true;
				}
			}

		}
		return false;
	}

	/**
	 * Method validateMedicareNumber.
	 * Returns false if the Medicare number field contains only blanks.
	 * 
	 * @return boolean
	 */
	private boolean validateMedicareNumber() {
		// Fails only for non-empty text made entirely of blanks, such as "   ". Empty text and any
		// real number pass.
		PropertyEditor medicareNumber = getEditor("M0063");
		if (medicareNumber != null) {
			if (medicareNumber.getValue().toString().length() > 0) {
				if (medicareNumber.getValue().toString().trim().length() == 0) {
					return false;
				}

			}
		}

		return true;
	}

	/**
	 * Method validateMedicaidNumber.
	 * Returns false if the Medicaid number field contains only blanks.
	 * 
	 * @return boolean
	 */
	private boolean validateMedicaidNumber() {
		// Applies the same rule as validateMedicareNumber to M0065.
		PropertyEditor medicaidNumber = getEditor("M0065");
		if (medicaidNumber != null) {
			if (medicaidNumber.getValue().toString().length() > 0) {
				if (medicaidNumber.getValue().toString().trim().length() == 0) {
					return false;
				}

			}
		}

		return true;
	}

	public void accessiblelPopup() {
		// Shows the screen description message in an OK dialog with a question icon.
		String screenText = Messages.getString("PatientEditor.508ScreenDescription");
		MessageBox mb = new MessageBox(getSite().getShell(), SWT.OK | SWT.ICON_QUESTION);
		mb.setMessage(screenText);
		mb.setText("Patient Administration Screen");
		mb.open();
	}

	private void setAccessibleDesc(QMSFieldEditor qmsFieldEditor) {
		// Builds the text from the message key "Patient508." plus the upper-cased question name,
		// then appends the max length and a required note. Max length 10 on a required field adds
		// " This field has a max length of 10. This is a required field."
		String qName = qmsFieldEditor.getQuestion().getName();
		String msg508 = Messages.getString("Patient508." + qName.toUpperCase());
		if (qmsFieldEditor.getQuestion().getMaxLength() != null
				&& qmsFieldEditor.getQuestion().getMaxLength().length() > 0) {
			msg508 += " This field has a max length of " + qmsFieldEditor.getQuestion().getMaxLength() + ".";
		}
		if (qmsFieldEditor.getQuestion().getRequired() == Decision.TRUE) {
			msg508 += " This is a required field.";
		}
		qmsFieldEditor.setAccessibleDescription(msg508);
	}

	/**
	 * Get Current Birth Date
	 * 
	 * @return birthSubmitCode
	 */
	public String getBirthSubmitCode() {
		// Recomputes the submit code from the current M0066 text on every call and stores it in
		// birthSubmitCode.
		BirthdateUtil bdateUtil = new BirthdateUtil();
		bdateUtil.calcBirthDate(getStringValue(getEditor("M0066")));
		setBirthSubmitCode(bdateUtil.getBirthdateSubmitCode());
		return birthSubmitCode;
	}

	/**
	 * @param birthSubmitCode the birthSubmitCode to set
	 */
	public void setBirthSubmitCode(String birthSubmitCode) {
		this.birthSubmitCode = birthSubmitCode;
	}

	@Override
	public TableViewer createTableViewer(Composite parent, IWidgetSettings settings) {
		// Gives the table an accessible name that describes the selected row, or "Patient list."
		// when no row is selected. toggleTableAccessible adds and removes its own listener on top
		// of this one.
		super.createTableViewer(parent, settings);

		final TableViewer tableViewer = getTableViewer();
		tableViewer.getTable().getAccessible().addAccessibleListener(new AccessibleAdapter() {

			public void getName(AccessibleEvent e) {
				super.getName(e);
				String s508 = "";
				if (tableViewer.getTable().getSelection() == null) {
					s508 = "Patient list." + "  ";
				} else {
					try {
						TableItem item = tableViewer.getTable().getItem(
								tableViewer.getTable().getSelectionIndex());
						s508 = AdminUtil.getTable508Message("Patient List", tableViewer.getTable(),
								item);
					} catch (Exception e1) {
						s508 = "Patient list.";
					}
				}
				e.result = s508;
			}
		});
		return tableViewer;

	}

}
