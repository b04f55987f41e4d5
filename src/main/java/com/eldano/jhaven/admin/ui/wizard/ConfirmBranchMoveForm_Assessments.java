/*
 * Shows the topics held by a MoveBranchModel as a table inside an "Assessment Information" group,
 * one row per TopicLT. createClientArea builds the group and the viewer, then attaches a list
 * content provider and the inner label provider. initialize must run after that, because it feeds
 * the model's topic list into the viewer field set by createTable and then sizes the columns to
 * the data. Any exception raised while the table is built goes to ExceptionHandler, and the parent
 * composite is returned either way.
 */
package com.eldano.jhaven.admin.ui.wizard;

import com.eldano.jhaven.app.exception.ExceptionHandler;
import com.eldano.jhaven.dao.dt.TopicLT;

import java.util.Date;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.ifmc.qms.ui.forms.DefaultForm;
import org.ifmc.qms.ui.util.WidgetToolkit;
import org.ifmc.qms.ui.widget.IWidgetSettings;
import org.ifmc.qms.util.DateUtils;

public class ConfirmBranchMoveForm_Assessments extends DefaultForm {
	/**
	 * Set in createTable and cleared in dispose, so initialize only works between those two calls.
	 */
	private TableViewer tv;
	
	public ConfirmBranchMoveForm_Assessments() {}
	
	public void initialize(Object model) {
		super.initialize(model);
				
		// The cast requires a MoveBranchModel. If the topics value is not a List, the content
		// provider returns no elements and the table stays empty.
		tv.setInput(((MoveBranchModel)model).getTopics());
		WidgetToolkit.resizeColumnsToData(tv);
	}
	
    protected Control createClientArea(Composite parent, IWidgetSettings settings) {
    	
    	try {createTable(parent, settings);}
    	catch(Exception e) {ExceptionHandler.handleException(e, true);}
    	
    	// The parent itself is handed back as the client area; the group from createTable is added
    	// as its child.
    	return parent;
    }
    
	private void createTable(Composite parent, IWidgetSettings settings) {
		final Composite comp = WidgetToolkit.createGroup(parent, "Assessment Information", 1, SWT.FILL);
		settings.setupControl(comp);
		// The cast assumes the toolkit gave the group GridData. The three settings let the group
		// stretch to fill the page in both directions.
		final GridData gd = (GridData) comp.getLayoutData();
		gd.verticalAlignment = SWT.FILL;
		gd.grabExcessVerticalSpace = true;
		gd.grabExcessHorizontalSpace = true;
		
				
		final String[] columnNames = {
			"Patient Name", 
			"Correction #", 
			"Assessment Type",
			"Status",
			"Assessor",
			"Effective Date",
			"Export Date"	
		};
		
		final int style = SWT.BORDER;
		
		// The order of these names must match the case numbers in getColumnText, from 0 for the
		// patient name to 6 for the export date.
		tv = WidgetToolkit.createTableViewer(comp, columnNames, style, -1, false);
		settings.setupControl(tv.getTable());
		
		final GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		tv.getTable().setLayoutData(gridData);

		// content provider
		tv.setContentProvider(new IStructuredContentProvider() {
			public void dispose() {
			}

			public void inputChanged(Viewer viewer,
					Object oldInput, Object newInput) {
			}

			// A List input becomes an array of its items. Null or any other input gives zero rows
			// instead of an error.
			public Object[] getElements(Object inputElement) {
				if (inputElement instanceof List) {
					return ((List) inputElement).toArray();
				}
				else {
					return new Object[] {};
				}
			}
		} );

		// label provider
		tv.setLabelProvider(new AbstractionTableLabelProvider());

		WidgetToolkit.setTableColumnWidth(tv);
	}

	/**
	 * Dispose UI resources.
	 * 
	 */
	public void dispose() {
		// Drops the viewer reference before the superclass dispose runs, so initialize must not be
		// called after this.
		tv = null;
		super.dispose();
	}
	
	class  AbstractionTableLabelProvider extends LabelProvider implements ITableLabelProvider {
		
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			String result = "";

			// Every row element must be a TopicLT, and the patient-name column also needs
			// getPatient() to be non-null.
			TopicLT topic = (TopicLT) element;

			// A column index outside 0 to 6 keeps the empty default text.
			switch (columnIndex) {
			case 0:
				//patient name
				result = topic.getPatient().getFullName();
				break;
			case 1:
				//correction no
				result = topic.getCorrectionNumber();
				break;
			case 2:
				//Assessment type
				result = topic.getName();
				break;
			case 3:
				//status
				result = topic.getStatus();
				break;
			case 4:
				//assessor
				result = topic.getAbstractor();
				break;
			case 5:
				//effective date
				result = getFormattedDate(topic.getEffectiveDate());
				break;
			case 6:
				//export date
				result = getFormattedDate(topic.getExportDate());
				break;
			}

			return result;
		}
	}

	/**
	 * A null date gives an empty cell. Any other date is printed as a two-digit month, two-digit
	 * day and four-digit year, joined by hyphens.
	 */
	private String getFormattedDate(Date date) {
		if (date != null) {
			return DateUtils.getDate(date, "MM-dd-yyyy");
		}
		else {
			return "";
		}		
	}

}
