/*
 * Stand-in for the outside framework's WidgetToolkit: small factory helpers for groups and tables.
 */
package org.ifmc.qms.ui.util;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.TableColumn;

public class WidgetToolkit {

	/** A titled group with a grid of numColumns columns; its layout data is new GridData(gridDataStyle). */
	public static Composite createGroup(Composite parent, String title, int numColumns, int gridDataStyle) {
		Group group = new Group(parent, SWT.NONE);
		group.setText(title);
		group.setLayout(new GridLayout(numColumns, false));
		group.setLayoutData(new GridData(gridDataStyle));
		return group;
	}

	/**
	 * A single-selection table with one column per name, header and lines shown. Columns get
	 * columnWidth pixels, or fit their header when columnWidth is not positive. A sortable table
	 * gets a TableSorter.
	 */
	public static TableViewer createTableViewer(Composite parent, String[] columnNames, int style, int columnWidth,
			boolean sortable) {
		TableViewer viewer = new TableViewer(parent, style | SWT.SINGLE | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
		viewer.getTable().setHeaderVisible(true);
		viewer.getTable().setLinesVisible(true);
		for (String name : columnNames) {
			TableColumn column = new TableColumn(viewer.getTable(), SWT.LEFT);
			column.setText(name);
			if (columnWidth > 0) {
				column.setWidth(columnWidth);
			} else {
				column.pack();
			}
		}
		if (sortable) {
			new TableSorter(viewer);
		}
		return viewer;
	}

	/** Fits every column to its header and the rows shown so far. */
	public static void setTableColumnWidth(TableViewer viewer) {
		for (TableColumn column : viewer.getTable().getColumns()) {
			column.pack();
		}
	}

	/** Fits every column to its header and current rows (call after setInput). */
	public static void resizeColumnsToData(TableViewer viewer) {
		setTableColumnWidth(viewer);
	}
}
