/*
 * Shows the users held by a MoveBranchModel as a table inside a "User Information" group, one row
 * per User. createClientArea builds the group and the viewer, then attaches a list content
 * provider and the inner label provider. initialize must run after that, because it sets the
 * model's user value as the viewer input and sizes the columns to the data. Any exception raised
 * while the table is built goes to ExceptionHandler, and the parent is still returned.
 */
package com.eldano.jhaven.admin.ui.wizard;

import com.eldano.jhaven.app.exception.ExceptionHandler;
import com.eldano.jhaven.dao.dt.User;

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

public class ConfirmBranchMoveForm_Users extends DefaultForm {
	/**
	 * Set in createTable and cleared in dispose, so initialize only works between those two calls.
	 */
	private TableViewer tv;
			
	public void initialize(Object model) {
		super.initialize(model);
		
		// The cast requires a MoveBranchModel. The value from getUser() shows as rows only if it
		// is a List; anything else gives an empty table.
		tv.setInput(((MoveBranchModel)model).getUser());
		WidgetToolkit.resizeColumnsToData(tv);
	}
	
    protected Control createClientArea(Composite parent, IWidgetSettings settings) {
    	
    	try {createTable(parent, settings);}
    	catch(Exception e) {ExceptionHandler.handleException(e, true);}
    	
    	return parent;
    }
    
	private void createTable(Composite parent, IWidgetSettings settings) {
		final Composite comp = WidgetToolkit.createGroup(parent, "User Information", 1, SWT.FILL);
		settings.setupControl(comp);
		// The cast assumes the toolkit gave the group GridData. The three settings let the group
		// stretch to fill the page in both directions.
		final GridData gd = (GridData) comp.getLayoutData();
		gd.verticalAlignment = SWT.FILL;
		gd.grabExcessVerticalSpace = true;
		gd.grabExcessHorizontalSpace = true;
		
				
		final String[] columnNames = {
			"Username", 
			"First Name",
			"Last Name",
			"Activation Date",
			"Termination Date",
			"Agency",
			"Branch"
			
		};
		
		final int style = SWT.BORDER;
		
		// The order of these names must match the case numbers in getColumnText, from 0 for the
		// username to 6 for the branch.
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

			// A List input becomes an array of its items. Null or any other input gives zero rows.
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
		// Drops the viewer reference before the superclass dispose, so initialize must not be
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

			// Every row element must be a User.
			User user = (User) element;

			// Cases 5 and 6 call through getProvider() and getBranch(), so those must be non-null
			// for every user shown. Any other index keeps the empty text.
			switch (columnIndex) {
			case 0:
				//username
				result = user.getId();
				break;
			case 1:
				//first name
				result = user.getFirstName();
				break;
			case 2:
				//last name
				result = user.getLastName();
				break;
			case 3:
				//activation date
				result = getFormattedDate(user.getActivationDate());
				break;
			case 4:
				//termination date
				result = getFormattedDate(user.getTerminationDate());
				break;
			case 5:
				//agency
				result = user.getProvider().getFacilityId();
				break;
			case 6:
				//branch
				result = user.getBranch().getBranchId();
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
