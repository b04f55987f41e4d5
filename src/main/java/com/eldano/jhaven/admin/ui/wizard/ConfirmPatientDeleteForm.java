/*
 * Shows the TopicLT rows of a DeletePatientModel in four columns inside an "Assessment
 * Information" group. createClientArea builds the viewer and adds a resize listener that shares
 * the table width out across the columns by fixed fractions. It also wires a list content provider
 * and the inner label provider. initialize must come after that, because it sets the model's topic
 * list as the viewer input and sizes the columns to the data. Any exception raised during
 * construction goes to ExceptionHandler.
 */
package com.eldano.jhaven.admin.ui.wizard;

import com.eldano.jhaven.app.exception.ExceptionHandler;
import com.eldano.jhaven.dao.dt.Topic;
import com.eldano.jhaven.dao.dt.TopicLT;

import java.util.Date;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TableColumn;
import org.ifmc.qms.ui.forms.DefaultForm;
import org.ifmc.qms.ui.util.WidgetToolkit;
import org.ifmc.qms.ui.widget.IWidgetSettings;
import org.ifmc.qms.util.DateUtils;

public class ConfirmPatientDeleteForm extends DefaultForm {
	/**
	 * Set in createTable and cleared in dispose. The resize listener also reads it, so the
	 * listener depends on the field still being set when the table resizes.
	 */
	private TableViewer tv;
			
	public void initialize(Object model) {
		super.initialize(model);
		
		// The cast requires a DeletePatientModel. A topic value that is not a List shows as an
		// empty table.
		tv.setInput(((DeletePatientModel)model).getTopicLT());
		WidgetToolkit.resizeColumnsToData(tv);
	}
	
    protected Control createClientArea(Composite parent, IWidgetSettings settings) {
    	
    	try {createTable(parent, settings);}
    	catch(Exception e) {ExceptionHandler.handleException(e, true);}
    	
    	return parent;
    }
    
	private void createTable(Composite parent, IWidgetSettings settings) {
		final Composite comp = WidgetToolkit.createGroup(parent, "Assessment Information", 1, SWT.FILL);
		settings.setupControl(comp);
		final GridData gd = (GridData) comp.getLayoutData();
		gd.verticalAlignment = SWT.FILL;
		gd.grabExcessVerticalSpace = true;
		gd.grabExcessHorizontalSpace = true;
		
		final String[] columnNames = {
			"Reason for Assessment", 
			"Correction Number", 
			"Status",
			"Effective Date",
		};
		
		final int style = SWT.BORDER;
		
		tv = WidgetToolkit.createTableViewer(comp, columnNames, style, -1, false);
		settings.setupControl(tv.getTable());
		
		// Fetched once here so the resize listener can set their widths directly. This assumes the
		// toolkit created exactly the four columns named above, in that order.
		final TableColumn colRFA = tv.getTable().getColumn(0);
		final TableColumn colCor = tv.getTable().getColumn(1);
		final TableColumn colStatus = tv.getTable().getColumn(2);
		final TableColumn colEffDate = tv.getTable().getColumn(3);
		
		tv.getTable().addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				Rectangle area = tv.getTable().getClientArea(); 
				Point preferredSize = tv.getTable().computeSize(SWT.DEFAULT, SWT.DEFAULT); 
				// The table border is removed from both sides. For example, a client area 500 wide
				// with a 1-pixel border leaves 498.
				int width = area.width - 2*tv.getTable().getBorderWidth(); 
				// If the table's preferred height is taller than the visible area plus the header,
				// a vertical scrollbar will appear, so its width is taken out as well. With a
				// 17-pixel bar, 498 becomes 481.
				if (preferredSize.y > area.height + tv.getTable().getHeaderHeight()) { 
					// Subtract the scrollbar width from the total column width 
					// if a vertical scrollbar will be required
					Point vBarSize = tv.getTable().getVerticalBar().getSize(); 
					width -= vBarSize.x; 
				} 
					
				Point oldSize = tv.getTable().getSize(); 
				// Widths are only reassigned when the table's outer width differs from its
				// client-area width.
				if (oldSize.x != area.width) { 
					// spread the available width over the columns
					colRFA.setWidth((int)(width*.35)); 
					colCor.setWidth((int)(width*.20)); 
					colStatus.setWidth((int)(width*.25)); 
					colEffDate.setWidth((int)(width*.20)); 
				} 
			} 
			});
		
		final GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		tv.getTable().setLayoutData(gridData);

		// content provider
		tv.setContentProvider(new IStructuredContentProvider() {
			public void dispose() {
			}

			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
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
		// Runs after the resize listener is attached. Later resizes can override whatever widths
		// are set here.
		WidgetToolkit.setTableColumnWidth(tv);
	}

	/**
	 * Dispose UI resources.
	 * 
	 */
	public void dispose() {
		tv = null;
		super.dispose();
	}
	
	class  AbstractionTableLabelProvider extends LabelProvider implements ITableLabelProvider {
		
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			String result = "";

			// Every row element must be a TopicLT.
			TopicLT topic = (TopicLT) element;

			// A column index outside 0 to 3 keeps the empty default text.
			switch (columnIndex) {
			case 0:
				//at name
				result = Topic.getShortDescWithNumberFromLongDesc(topic.getName());
				break;
			case 1:
				//correction number
				result = topic.getCorrectionNumber();
				break;
			case 2:
				//status
				result = topic.getStatus();
				break;
			case 3:
				//Effective date
				result = getFormattedDate(topic.getEffectiveDate());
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
