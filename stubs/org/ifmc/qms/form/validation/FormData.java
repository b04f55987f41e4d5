/*
 * Stand-in for the outside framework's FormData: the value of one form field for the validator. A field
 * handed over with validate FALSE is context only: its own rules are not checked.
 */
package org.ifmc.qms.form.validation;

import org.ifmc.qms.expression.engine.data.SingleData;

public class FormData {

	private final SingleData singleData;
	private final boolean validate;

	public FormData(SingleData singleData) {
		this(singleData, Boolean.TRUE);
	}

	public FormData(SingleData singleData, Boolean validate) {
		this.singleData = singleData;
		this.validate = validate.booleanValue();
	}

	public SingleData getSingleData() {
		return singleData;
	}

	public boolean isValidate() {
		return validate;
	}
}
