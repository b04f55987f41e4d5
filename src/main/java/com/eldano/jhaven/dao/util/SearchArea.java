package com.eldano.jhaven.dao.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.ifmc.qms.paging.forms.PagingForm;
import org.ifmc.qms.search.ui.util.SearchEvent;
import org.ifmc.qms.search.util.Operator;
import org.ifmc.qms.search.util.SearchCriteria;
import org.ifmc.qms.ui.forms.IForm;
import org.ifmc.qms.ui.widget.IWidgetSettings;

/**
 * The search area above an editor's table: rows of field / operator / value, check boxes for the
 * check criteria, Search and Clear buttons, and the paging form. Search hands the filled rows to
 * the search listeners as SearchCriteria copies carrying the operator and value; a combo row's
 * value is the chosen element of its list content provider. getSearchForm() is the area itself.
 */
public class SearchArea implements IForm {

	private static final int ROWS = 3;

	private final SearchCriteria[] criteria;
	private final List<SearchListener> listeners = new ArrayList<SearchListener>();
	private final PagingForm pagingForm = new PagingForm();
	private final List<Row> rows = new ArrayList<Row>();
	private final Map<SearchCriteria, Button> checks = new LinkedHashMap<SearchCriteria, Button>();
	private Composite composite;

	public SearchArea(SearchCriteria[] criteria) {
		this.criteria = criteria;
		pagingForm.addPageListener(new PagingForm.PageListener() {
			public void pageChanged(List<?> page) {
				for (SearchListener listener : listeners) {
					listener.refreshList(page);
				}
			}
		});
	}

	public SearchArea getSearchForm() {
		return this;
	}

	public void addSearchListener(SearchListener listener) {
		listeners.add(listener);
	}

	public PagingForm getPagingForm() {
		return pagingForm;
	}

	/** All rows of a search: the paging form starts again at the first page with this total. */
	public void setResults(Collection<?> results) {
		pagingForm.setResults(results);
	}

	/** The criterion on the "provider" property (the agency), or null when there is none. */
	public SearchCriteria getProviderSearchCriteria() {
		for (SearchCriteria sc : criteria) {
			if ("provider".equals(sc.getFieldName())) {
				return sc;
			}
		}
		return null;
	}

	/** Reloads the choices of the rows whose field is a list, keeping the chosen entry. */
	public void refreshLists() {
		for (Row row : rows) {
			if (!row.value.isDisposed() && row.criterion != null
					&& row.criterion.getEditorType() == SearchCriteria.COMBO) {
				String old = row.value.getText();
				row.fillValues();
				row.value.select(row.value.indexOf(old));
			}
		}
	}

	public Control createControl(Composite parent, IWidgetSettings settings) {
		composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		Composite rowArea = new Composite(composite, SWT.NONE);
		rowArea.setLayout(new GridLayout(3, false));
		for (int i = 0; i < ROWS; i++) {
			rows.add(new Row(rowArea));
		}
		Composite buttons = new Composite(composite, SWT.NONE);
		buttons.setLayout(new GridLayout(2, false));
		buttons.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		Button search = new Button(buttons, SWT.PUSH);
		search.setText("Search");
		search.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				search();
			}
		});
		Button clear = new Button(buttons, SWT.PUSH);
		clear.setText("Clear");
		clear.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				for (Row row : rows) {
					row.choose(-1);
				}
			}
		});
		for (SearchCriteria sc : criteria) {
			if (sc.getEditorType() == SearchCriteria.CHECK) {
				Button box = new Button(buttons, SWT.CHECK);
				box.setText(sc.getLabel());
				box.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
				box.setSelection(Boolean.TRUE.equals(sc.getValue()));
				checks.put(sc, box);
			}
		}
		pagingForm.createControl(composite).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		return composite;
	}

	/** Reloads the list choices; the input is not used. */
	public void initialize(Object input) {
		refreshLists();
	}

	public void dispose() {
		if (composite != null && !composite.isDisposed()) {
			composite.dispose();
		}
	}

	private void search() {
		List<SearchCriteria> entered = new ArrayList<SearchCriteria>();
		for (Row row : rows) {
			SearchCriteria sc = row.entered();
			if (sc != null) {
				entered.add(sc);
			}
		}
		for (Map.Entry<SearchCriteria, Button> check : checks.entrySet()) {
			if (check.getValue().getSelection()) {
				entered.add(check.getKey().copy(Operator.EQ, Boolean.TRUE));
			}
		}
		SearchEvent event = new SearchEvent(entered.toArray(new SearchCriteria[entered.size()]), false);
		for (SearchListener listener : new ArrayList<SearchListener>(listeners)) {
			listener.searchPerformed(event);
		}
	}

	/** One criteria row: field combo, operator combo, and a text or list for the value. */
	private class Row {
		private final List<SearchCriteria> fields = new ArrayList<SearchCriteria>();
		private final Combo field;
		private final Combo operator;
		private final Composite valueArea;
		private final StackLayout stack = new StackLayout();
		private final Text text;
		private final Combo value;
		private SearchCriteria criterion;
		private Object[] elements = new Object[0];

		Row(Composite parent) {
			field = new Combo(parent, SWT.READ_ONLY);
			field.add("");
			for (SearchCriteria sc : criteria) {
				if (sc.getEditorType() != SearchCriteria.CHECK) {
					fields.add(sc);
					field.add(sc.getLabel());
				}
			}
			field.setLayoutData(new GridData(150, SWT.DEFAULT));
			field.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					choose(field.getSelectionIndex() - 1);
				}
			});
			operator = new Combo(parent, SWT.READ_ONLY);
			operator.setLayoutData(new GridData(100, SWT.DEFAULT));
			valueArea = new Composite(parent, SWT.NONE);
			valueArea.setLayout(stack);
			valueArea.setLayoutData(new GridData(220, SWT.DEFAULT));
			text = new Text(valueArea, SWT.BORDER | SWT.SINGLE);
			text.addSelectionListener(new SelectionAdapter() {
				public void widgetDefaultSelected(SelectionEvent e) {
					search();
				}
			});
			value = new Combo(valueArea, SWT.READ_ONLY);
			choose(-1);
		}

		/** Shows field i (-1 = none): its operators and the value control its type needs. */
		void choose(int i) {
			criterion = i < 0 ? null : fields.get(i);
			field.select(i + 1);
			operator.removeAll();
			text.setText("");
			value.removeAll();
			if (criterion != null) {
				for (Operator op : criterion.getOps()) {
					operator.add(op.getLabel());
				}
				operator.select(0);
				if (criterion.getEditorType() == SearchCriteria.COMBO) {
					fillValues();
				}
			}
			boolean list = criterion != null && criterion.getEditorType() == SearchCriteria.COMBO;
			stack.topControl = list ? value : text;
			text.setEnabled(criterion != null);
			operator.setEnabled(criterion != null);
			valueArea.layout();
		}

		void fillValues() {
			value.removeAll();
			elements = criterion.getListContentProvider() == null ? new Object[0]
					: criterion.getListContentProvider().getElements(criterion);
			for (Object element : elements) {
				value.add(criterion.getLabelProvider() == null ? String.valueOf(element)
						: criterion.getLabelProvider().getText(element));
			}
		}

		/** The criterion with the chosen operator and value, or null when the row is not filled. */
		SearchCriteria entered() {
			if (criterion == null || operator.getSelectionIndex() < 0) {
				return null;
			}
			Operator op = criterion.getOps()[operator.getSelectionIndex()];
			if (criterion.getEditorType() == SearchCriteria.COMBO) {
				int index = value.getSelectionIndex();
				return index < 0 ? null : criterion.copy(op, elements[index]);
			}
			String typed = text.getText().trim();
			return typed.length() == 0 ? null : criterion.copy(op, typed);
		}
	}
}
