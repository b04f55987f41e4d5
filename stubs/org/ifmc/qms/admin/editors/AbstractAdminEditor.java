/*
 * Stand-in for the outside framework's AbstractAdminEditor: the common frame of the admin editors.
 * The page has a heading, a top form (createTopForm; by default New/Delete buttons) and a split
 * container (createBottomForm) with the record table on the left and the subclass's forms on the
 * right. The table shows an AdminListModel through getTableColumnsNames/getTableColumnText and a
 * TableSorter; selecting a row loads it (refreshDataOnSelectionChanged), after asking what to do
 * with unsaved changes. The form's editors are registered by name (registerValidator): a value
 * change marks the editor dirty, a forward Tab validates the field, and the whole form is validated
 * with the subclass's FormValidator (getFormvalidator). Also the unsaved-changes and 508 dialogs.
 * Needs no running workbench except for closeWindow.
 */
package org.ifmc.qms.admin.editors;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableFontProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;
import org.ifmc.qms.edit.engine.data.ValidationError;
import org.ifmc.qms.expression.engine.data.DataTypes;
import org.ifmc.qms.expression.engine.data.SingleData;
import org.ifmc.qms.expression.engine.exception.ExpressionEngineException;
import org.ifmc.qms.form.validation.FormData;
import org.ifmc.qms.form.validation.FormValidator;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.ui.forms.DefaultForm;
import org.ifmc.qms.ui.forms.IForm;
import org.ifmc.qms.ui.forms.ScrolledFormContainer;
import org.ifmc.qms.ui.model.attribute.editor.ChoiceLight;
import org.ifmc.qms.ui.model.attribute.editor.DateFieldEditor;
import org.ifmc.qms.ui.model.attribute.editor.PropertyEditor;
import org.ifmc.qms.ui.model.attribute.editor.QMSFieldEditor;
import org.ifmc.qms.ui.util.WidgetToolkit;
import org.ifmc.qms.ui.widget.DefaultSettings;
import org.ifmc.qms.ui.widget.IWidgetSettings;
import org.ifmc.qms.util.LogUtils;
import org.ifmc.qms.util.PerspectiveUtils;
import org.ifmc.qms.util.PropertiesUtil;

public abstract class AbstractAdminEditor extends EditorPart {

	/** Multi-user mode: records are locked while they are shown. */
	protected boolean client = Boolean.parseBoolean(PropertiesUtil.getProperty("jhaven.client.mode", "false"));

	/** The form's editors by question name, in registration order. */
	protected Map<String, PropertyEditor> validationMap = new LinkedHashMap<String, PropertyEditor>();

	/** Validates the field left with a forward Tab. */
	protected TraverseListener validationListener = new ValidationListener();

	private final IWidgetSettings settings = new DefaultSettings();

	private Composite page;

	private FormPage formPage;

	private SplitFormContainer splitFormContainer;

	private TableViewer tableViewer;

	private Button deleteButton;

	private boolean dirty;

	private boolean newFlag;

	/** True while a selected row is being loaded: its values do not make the editor dirty. */
	private boolean loading;

	/** True while reselectRow selects a row: no unsaved-changes question. */
	private boolean reselecting;

	/** False during a Tab check, which leaves empty fields to the save. */
	private boolean saving = true;

	private int lastSelectedRow = -1;

	// ---- hooks of the subclasses

	public abstract String[] getTableColumnsNames();

	public abstract String getTableColumnText(Object element, int columnIndex);

	/** Puts the table's input (an AdminListModel); called once after the table is created. */
	public abstract void setTableViewerInput();

	/** Loads the (non-empty) selection into the form. */
	public abstract void refreshDataOnSelectionChanged(SelectionChangedEvent event);

	/** New action: an empty form for a new record. */
	public abstract void createNew();

	/** Delete action: deletes the selected record. */
	public abstract void delete();

	/** Forgets the record being edited (called by the subclasses' createNew). */
	public abstract void initializePersistanceObject();

	/** The validator of the form's rules. */
	protected abstract FormValidator getFormvalidator() throws ExpressionEngineException;

	/** Shows the screen description; called on the platform's help key in 508 mode (GTK: Ctrl+F1). */
	public abstract void accessiblelPopup();

	public Font getTableColumnFont(Object element, int columnIndex) {
		return null;
	}

	/** The area above the table and forms; by default the New and Delete buttons. */
	public IForm createTopForm() {
		return new DefaultForm() {
			protected Control createClientArea(Composite parent, IWidgetSettings widgetSettings) {
				createButtonArea(parent, widgetSettings);
				return parent;
			}
		};
	}

	public void createButtonArea(Composite parent, IWidgetSettings widgetSettings) {
		Composite buttons = new Composite(parent, widgetSettings.getStyle("Composite.Style"));
		widgetSettings.setupControl(buttons);
		buttons.setLayout(new RowLayout());
		Button newButton = new Button(buttons, widgetSettings.getStyle("Button.Style"));
		widgetSettings.setupControl(newButton);
		newButton.setText("New");
		newButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> createNew()));
		deleteButton = new Button(buttons, widgetSettings.getStyle("Button.Style"));
		widgetSettings.setupControl(deleteButton);
		deleteButton.setText("Delete");
		deleteButton.setEnabled(false);
		deleteButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> delete()));
	}

	/** Enables the row buttons for the current selection (Delete: exactly one row). */
	public void refreshConsumerButtons() {
		if (deleteButton != null && !deleteButton.isDisposed()) {
			deleteButton.setEnabled(((IStructuredSelection) tableViewer.getSelection()).size() == 1);
		}
	}

	/** Creates the split container (table left, empty right side); subclasses add the right forms. */
	public IForm createBottomForm() {
		splitFormContainer = new SplitFormContainer();
		splitFormContainer.createControl(page, settings).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		return splitFormContainer;
	}

	/** Builds the container's forms now, in order, on the right side of the split container. */
	public void createRightForms(ScrolledFormContainer container) {
		container.createControl(splitFormContainer.right, settings);
		splitFormContainer.right.layout();
	}

	/** The record table: columns, labels, AdminListModel content, TableSorter, selection handling. */
	public TableViewer createTableViewer(Composite parent, IWidgetSettings widgetSettings) {
		tableViewer = WidgetToolkit.createTableViewer(parent, getTableColumnsNames(), SWT.BORDER, -1, true);
		widgetSettings.setupControl(tableViewer.getTable());
		tableViewer.setContentProvider(new AdminListModel.ContentProvider());
		tableViewer.setLabelProvider(new TableLabelProvider());
		tableViewer.addSelectionChangedListener(this::tableSelectionChanged);
		return tableViewer;
	}

	/** The editor's field editor with its question, its controls built in parent. */
	protected QMSFieldEditor createFieldEditor(PropertyEditor pe, Composite parent) {
		QMSFieldEditor fieldEditor = pe.getFieldEditor(parent);
		fieldEditor.setQuestion(pe.getQuestion());
		fieldEditor.getControls(parent);
		return fieldEditor;
	}

	// ---- the part

	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		setSite(site);
		setInput(input);
	}

	public void createPartControl(Composite parent) {
		page = new Composite(parent, SWT.NONE);
		page.setLayout(new GridLayout());
		formPage = new FormPage(page);
		createTopForm().createControl(page, settings).setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		createBottomForm();
		setTableViewerInput();
		WidgetToolkit.setTableColumnWidth(tableViewer);
		if ("true".equalsIgnoreCase((String) SessionManager.newInstance()
				.getSession(PerspectiveUtils.getCurrentPerspectiveId()).getAttribute("enable508features"))) {
			page.addHelpListener(e -> accessiblelPopup());
		}
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		if (this.dirty != dirty) {
			this.dirty = dirty;
			firePropertyChange(PROP_DIRTY);
		}
	}

	public boolean isSaveAsAllowed() {
		return false;
	}

	public void doSaveAs() {
		throw new UnsupportedOperationException("Save As is not offered");
	}

	/** Closes this editor (after a save or delete in 508 mode). */
	public void closeWindow() {
		getSite().getPage().closeEditor(this, false);
	}

	public FormPage getFormPage() {
		return formPage;
	}

	public SplitFormContainer getSplitFormContainer() {
		return splitFormContainer;
	}

	public TableViewer getTableViewer() {
		return tableViewer;
	}

	// ---- table selection

	public int getLastSelectedRow() {
		return lastSelectedRow;
	}

	public void setLastSelectedRow(int lastSelectedRow) {
		this.lastSelectedRow = lastSelectedRow;
	}

	/** Selects the row of o (by equals) and loads it, without the unsaved-changes question. */
	public void reselectRow(Object o) {
		reselecting = true;
		try {
			tableViewer.setSelection(new StructuredSelection(o), true);
		} finally {
			reselecting = false;
		}
	}

	private void tableSelectionChanged(SelectionChangedEvent event) {
		IStructuredSelection selection = (IStructuredSelection) event.getSelection();
		if (!selection.isEmpty()) {
			if (isDirty() && !reselecting) {
				if (!dirtyConfirmation()) {
					tableViewer.getTable().setSelection(lastSelectedRow);
					return;
				}
				if (!selection.equals(tableViewer.getSelection())) {
					// the save selected its record: go back to the row the user chose
					tableViewer.setSelection(selection, true);
					return;
				}
			}
			lastSelectedRow = tableViewer.getTable().getSelectionIndex();
			loading = true;
			try {
				refreshDataOnSelectionChanged(event);
			} finally {
				loading = false;
			}
		}
		refreshConsumerButtons();
	}

	// ---- unsaved changes

	/** Asks what to do with unsaved changes: 0 save, 1 discard, anything else cancel. */
	public int showDirtyConfirmDialog() {
		return MessageDialog.open(MessageDialog.QUESTION, getShell(), "Unsaved Changes",
				"This record has unsaved changes. Do you want to save them?", SWT.NONE, "Save", "Discard", "Cancel");
	}

	/** Asks, then saves or discards; true when the caller may go on. */
	public boolean dirtyConfirmation() {
		switch (showDirtyConfirmDialog()) {
		case 0:
			IProgressMonitor monitor = new NullProgressMonitor();
			doSave(monitor);
			return !monitor.isCanceled();
		case 1:
			setDirty(false);
			return true;
		default:
			return false;
		}
	}

	public boolean isNewFlag() {
		return newFlag;
	}

	/** True while the form is reset for a new record: value changes do not make the editor dirty. */
	public void setNewFlag(boolean newFlag) {
		this.newFlag = newFlag;
	}

	/** Marks the editor dirty after a value change, unless a record is being reset or loaded. */
	public void refreshButton() {
		if (!newFlag && !loading) {
			setDirty(true);
		}
	}

	/** Marks the editor dirty when an editor's value changes. */
	public class PropertyEditorChangeListener implements PropertyChangeListener {

		private final AbstractAdminEditor editor;

		public PropertyEditorChangeListener() {
			this(AbstractAdminEditor.this);
		}

		public PropertyEditorChangeListener(AbstractAdminEditor editor) {
			this.editor = editor;
		}

		public void propertyChange(PropertyChangeEvent event) {
			editor.refreshButton();
		}
	}

	// ---- the form's editors

	/** Registers the editor under name: Tab goes to listener, value changes mark the editor dirty. */
	public void registerValidator(String name, PropertyEditor editor, TraverseListener listener) {
		validationMap.put(name, editor);
		getFocusControl(editor).addTraverseListener(listener);
		editor.addValueChangeListener(e -> refreshButton());
	}

	public PropertyEditor getEditor(String name) {
		return validationMap.get(name);
	}

	/** The editor's input control, where Tab is validated. */
	protected Control getFocusControl(PropertyEditor editor) {
		return editor.getFieldEditor(null).getFocusControl();
	}

	/** The editor's value as trimmed text, "" for none. */
	public String getStringValue(PropertyEditor editor) {
		Object value = editor.getValue();
		return value == null ? "" : value.toString().trim();
	}

	/** Empties every registered editor. */
	public void clear() {
		for (PropertyEditor editor : validationMap.values()) {
			editor.setValue(null);
		}
	}

	// ---- validation

	/** Tells whether the coming validations are for a save (true) or a Tab check (false). */
	public void setSaving(boolean saving) {
		this.saving = saving;
	}

	/** Ends a Tab check: validations are for a save again. */
	public void closeValidator() {
		saving = true;
	}

	/** The editor's value for the validator: a list of the chosen names, a date text or a text. */
	protected FormData getSingleData(PropertyEditor editor) {
		Object value = editor.getValue();
		if (value instanceof ChoiceLight[]) {
			List<String> names = new ArrayList<String>();
			for (ChoiceLight choice : (ChoiceLight[]) value) {
				if (!choice.isNotAssessed()) {
					names.add(choice.getName());
				}
			}
			return new FormData(new SingleData(names, DataTypes.Type.List));
		}
		DataTypes.Type type = editor.getFieldEditor(null) instanceof DateFieldEditor ? DataTypes.Type.Date : DataTypes.Type.String;
		return new FormData(new SingleData(getStringValue(editor), type));
	}

	/** Validates one field; the error text or null. A Tab check leaves an empty field to the save. */
	protected String validate(String key, FormData data) {
		Object value = data.getSingleData().getValue();
		if (!saving && (value instanceof List ? ((List<?>) value).isEmpty() : value.toString().isEmpty())) {
			return null;
		}
		Map<String, FormData> fieldMap = new LinkedHashMap<String, FormData>();
		fieldMap.put(key, data);
		return validateFields(fieldMap);
	}

	/** Validates every registered editor; the error text or null. */
	protected String validateFields() {
		Map<String, FormData> fieldMap = new LinkedHashMap<String, FormData>();
		for (Map.Entry<String, PropertyEditor> entry : validationMap.entrySet()) {
			fieldMap.put(entry.getKey(), getSingleData(entry.getValue()));
		}
		return validateFields(fieldMap);
	}

	/** Validates the fields; their error messages one per line, or null when there are none. */
	protected String validateFields(Map<String, FormData> fieldMap) {
		try {
			StringBuilder text = new StringBuilder();
			for (ValidationError error : doValidate(fieldMap)) {
				text.append(text.length() > 0 ? "\n" : "").append(error.getMessage());
			}
			return text.length() > 0 ? text.toString() : null;
		} catch (ExpressionEngineException e) {
			LogUtils.log("Validation failed", "org.ifmc.qms.admin.editors", e);
			return e.getMessage();
		}
	}

	/** Runs the form's validator on the fields; a new list the caller may change. */
	protected List<ValidationError> doValidate(Map<String, FormData> fieldMap) throws ExpressionEngineException {
		return getFormvalidator().validate(fieldMap);
	}

	/** On a forward Tab: validates the field left; on an error shows it and keeps the focus there. */
	protected class ValidationListener implements TraverseListener {

		public void keyTraversed(TraverseEvent e) {
			if (e.detail != SWT.TRAVERSE_TAB_NEXT) {
				return;
			}
			for (Map.Entry<String, PropertyEditor> entry : validationMap.entrySet()) {
				if (getFocusControl(entry.getValue()) == e.getSource()) {
					setSaving(false);
					String error = validate(entry.getKey(), getSingleData(entry.getValue()));
					closeValidator();
					if (error != null) {
						openError(error);
						e.doit = false;
						if (e.getSource() instanceof Text) {
							((Text) e.getSource()).selectAll();
						}
					}
					return;
				}
			}
		}
	}

	// ---- dialogs

	private Shell getShell() {
		return page.getShell();
	}

	public void openError(String message) {
		MessageDialog.openError(getShell(), "Error", message);
	}

	/** 0 = save and close the editor, 1 = save, 2 = cancel, -1 = do not save (or dialog closed). */
	public int save508Dialog() {
		return answer508("Save", "Do you want to save this record?");
	}

	/** 0 = delete and close the editor, 1 = delete, 2 = cancel, -1 = do not delete (or dialog closed). */
	public int delete508Dialog() {
		return answer508("Delete", "Do you want to delete this record?");
	}

	private int answer508(String title, String question) {
		int button = MessageDialog.open(MessageDialog.QUESTION, getShell(), title, question, SWT.NONE, "Yes",
				"Yes and Close", "No", "Cancel");
		return button < 0 ? -1 : new int[] { 1, 0, -1, 2 }[button];
	}

	public void save508Message() {
		MessageDialog.openInformation(getShell(), "Save", "The record has been saved.");
	}

	public void delete508Message() {
		MessageDialog.openInformation(getShell(), "Delete", "The record has been deleted.");
	}

	public void delete508MessageNoSelection() {
		MessageDialog.openInformation(getShell(), "Delete", "No record is selected. Select a row in the table to delete it.");
	}

	// ---- parts of the page

	/** The page's heading. */
	public static class FormPage {

		private final Label title;

		FormPage(Composite page) {
			title = new Label(page, SWT.NONE);
			title.setFont(JFaceResources.getHeaderFont());
			title.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		}

		public void setTitle(String text) {
			title.setText(text);
		}
	}

	/** The table on the left, the right form on the right. */
	public class SplitFormContainer implements IForm {

		private SashForm sash;

		private Composite right;

		private IForm rightForm;

		public Control createControl(Composite parent, IWidgetSettings widgetSettings) {
			sash = new SashForm(parent, SWT.HORIZONTAL);
			createTableViewer(sash, widgetSettings);
			right = new Composite(sash, SWT.NONE);
			right.setLayout(new FillLayout());
			return sash;
		}

		/** The form shown on the right; createRightForms builds it. */
		public void setRightForm(IForm rightForm) {
			this.rightForm = rightForm;
		}

		public void setWeights(int[] weights) {
			sash.setWeights(weights);
		}

		public void initialize(Object model) {
			rightForm.initialize(model);
		}

		public void dispose() {
			sash.dispose();
		}
	}

	private class TableLabelProvider extends LabelProvider implements ITableLabelProvider, ITableFontProvider {

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			return getTableColumnText(element, columnIndex);
		}

		public Font getFont(Object element, int columnIndex) {
			return getTableColumnFont(element, columnIndex);
		}
	}
}
