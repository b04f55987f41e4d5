// Stand-in for the outside framework's search criterion: one searchable field (record property,
// data-model question, label, allowed operators, how its value is entered) and, once the user
// searches, the chosen operator and value.
package org.ifmc.qms.search.util;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;

public class SearchCriteria {

	/** The value is typed into a text field. */
	public static final int TEXT = 1;
	/** The value is chosen from the elements of the list content provider. */
	public static final int COMBO = 2;
	/** A check box; the criterion is searched with while it is checked. */
	public static final int CHECK = 3;

	private String fieldName;
	private String formName;
	private String label;
	private Operator[] ops = { Operator.EQ };
	private IStructuredContentProvider listContentProvider;
	private ILabelProvider labelProvider;
	private int editorType = TEXT;
	private Operator op = Operator.EQ;
	private Object value;

	public SearchCriteria() {
	}

	public SearchCriteria(String fieldName, String label, Operator[] ops,
			IStructuredContentProvider listContentProvider, ILabelProvider labelProvider, int editorType) {
		this.fieldName = fieldName;
		this.label = label;
		this.ops = ops;
		this.listContentProvider = listContentProvider;
		this.labelProvider = labelProvider;
		this.editorType = editorType;
	}

	/** A criterion on a data-model question (formName) stored in the record property fieldName. */
	public SearchCriteria(String fieldName, String formName, String label, Operator[] ops, int editorType) {
		this.fieldName = fieldName;
		this.formName = formName;
		this.label = label;
		this.ops = ops;
		this.editorType = editorType;
	}

	/** A copy carrying the chosen operator and value, as handed to the search listeners. */
	public SearchCriteria copy(Operator op, Object value) {
		SearchCriteria sc = new SearchCriteria(fieldName, formName, label, ops, editorType);
		sc.listContentProvider = listContentProvider;
		sc.labelProvider = labelProvider;
		sc.op = op;
		sc.value = value;
		return sc;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFormName() {
		return formName;
	}

	public String getLabel() {
		return label;
	}

	public Operator[] getOps() {
		return ops;
	}

	public int getEditorType() {
		return editorType;
	}

	public IStructuredContentProvider getListContentProvider() {
		return listContentProvider;
	}

	public void setListContentProvider(IStructuredContentProvider listContentProvider) {
		this.listContentProvider = listContentProvider;
	}

	public ILabelProvider getLabelProvider() {
		return labelProvider;
	}

	public void setLabelProvider(ILabelProvider labelProvider) {
		this.labelProvider = labelProvider;
	}

	public Operator getOp() {
		return op;
	}

	public void setOp(Operator op) {
		this.op = op;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
