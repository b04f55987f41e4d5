/*
 * Stand-in for the outside framework's TableSorter: sorts a table viewer's rows by the text of one
 * or more columns (as the label provider shows them). Until a sort is chosen the rows keep the
 * order of the input; preventSort keeps that order while an input is being replaced.
 */
package org.ifmc.qms.ui.util;

import java.util.ArrayList;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;

public class TableSorter extends ViewerSorter {

	public boolean preventSort;

	private final TableViewer viewer;

	private ArrayList<Integer> columns = new ArrayList<Integer>();

	/** 1 ascending, -1 descending. */
	private int direction = 1;

	/** Installs itself as the viewer's sorter. */
	public TableSorter(TableViewer viewer) {
		this.viewer = viewer;
		viewer.setSorter(this);
	}

	/** Sorts by the given columns, the first deciding first; direction 1 ascending, -1 descending. */
	public void doSort(ArrayList<Integer> columns, int direction) {
		this.columns = columns;
		this.direction = direction;
		viewer.getTable().setSortColumn(viewer.getTable().getColumn(columns.get(0)));
		viewer.getTable().setSortDirection(direction < 0 ? SWT.DOWN : SWT.UP);
		viewer.refresh();
	}

	public int compare(Viewer v, Object e1, Object e2) {
		if (preventSort) {
			return 0;
		}
		ITableLabelProvider labels = (ITableLabelProvider) viewer.getLabelProvider();
		for (int column : columns) {
			int result = getComparator().compare(labels.getColumnText(e1, column), labels.getColumnText(e2, column));
			if (result != 0) {
				return result * direction;
			}
		}
		return 0;
	}
}
