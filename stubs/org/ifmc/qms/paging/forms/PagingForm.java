// Stand-in for the outside framework's paging form: keeps the full result list of the last
// search, shows "Records x - y of n" with Previous/Next buttons, and hands the rows of the page
// the user moves to to its page listeners.
package org.ifmc.qms.paging.forms;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.ifmc.qms.paging.model.PagingModel;

public class PagingForm {

	/** Told of the rows of every page the user moves to. */
	public interface PageListener {
		void pageChanged(List<?> page);
	}

	private PagingModel pagingModel = new PagingModel();
	private List<?> results = new ArrayList<Object>();
	private final List<PageListener> listeners = new ArrayList<PageListener>();
	private Composite composite;
	private Label text;
	private Button previous;
	private Button next;

	public Control createControl(Composite parent) {
		composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 0;
		composite.setLayout(layout);
		previous = new Button(composite, SWT.PUSH);
		previous.setText("< Previous");
		previous.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				showPage(pagingModel.getStartPosition() - pagingModel.getRecordsPerPage());
			}
		});
		text = new Label(composite, SWT.CENTER);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		next = new Button(composite, SWT.PUSH);
		next.setText("Next >");
		next.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				showPage(pagingModel.getStartPosition() + pagingModel.getRecordsPerPage());
			}
		});
		updateControls();
		return composite;
	}

	public void addPageListener(PageListener listener) {
		listeners.add(listener);
	}

	/**
	 * Keeps all rows of a new search and goes back to the first page: the start becomes 0 and the
	 * total the number of rows. May be called off the UI thread.
	 */
	public void setResults(Collection<?> all) {
		results = new ArrayList<Object>(all);
		pagingModel.setStartPosition(0);
		pagingModel.setTotalRecords(results.size());
		setResultText();
	}

	public PagingModel getPagingModel() {
		return pagingModel;
	}

	public void setPagingModel(PagingModel pagingModel) {
		this.pagingModel = pagingModel;
		setResultText();
	}

	/**
	 * Redraws the record text and buttons; with firstPage true it also moves to the first page and
	 * hands its rows to the page listeners.
	 */
	public void refreshPagingForm(boolean firstPage) {
		if (firstPage) {
			showPage(0);
		}
		else {
			setResultText();
		}
	}

	/** Shows the record range of the current page, or that nothing was found. */
	public void setResultText() {
		if (composite == null || composite.isDisposed()) {
			return;
		}
		Display display = composite.getDisplay();
		if (display.getThread() == Thread.currentThread()) {
			updateControls();
		}
		else {
			display.asyncExec(new Runnable() {
				public void run() {
					if (!composite.isDisposed()) {
						updateControls();
					}
				}
			});
		}
	}

	private void showPage(int start) {
		int total = results.size();
		int perPage = Math.max(1, pagingModel.getRecordsPerPage());
		start = Math.max(0, Math.min(start, (total - 1) / perPage * perPage));
		pagingModel.setStartPosition(start);
		pagingModel.setTotalRecords(total);
		List<Object> page = new ArrayList<Object>(results.subList(start, Math.min(total, start + perPage)));
		setResultText();
		for (PageListener listener : listeners) {
			listener.pageChanged(page);
		}
	}

	private void updateControls() {
		if (text == null || text.isDisposed()) {
			return;
		}
		int total = pagingModel.getTotalRecords();
		int start = pagingModel.getStartPosition();
		int end = Math.min(total, start + pagingModel.getRecordsPerPage());
		if (total == 0) {
			text.setText("No records found");
		}
		else {
			text.setText("Records " + (start + 1) + " - " + end + " of " + total);
		}
		previous.setEnabled(start > 0);
		next.setEnabled(end < total && end < results.size());
		composite.layout();
	}
}
