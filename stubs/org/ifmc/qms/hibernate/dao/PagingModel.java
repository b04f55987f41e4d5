/*
 * Stand-in for the outside framework's query PagingModel: which rows of a result make one page
 * (from start, at most maxLength rows).
 */
package org.ifmc.qms.hibernate.dao;

public class PagingModel {

	private int start;

	private int maxLength;

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}
}
