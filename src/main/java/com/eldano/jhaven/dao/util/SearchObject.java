package com.eldano.jhaven.dao.util;

/**
 * One record while a SearchUtil checks it against one criterion: the record, and the record's
 * value and the searched value as comparable text.
 */
public class SearchObject {

	private final SearchUtil util;
	private final Object row;
	String rowText = "";
	String searchText = "";

	public SearchObject(SearchUtil util, Object row) {
		this.util = util;
		this.row = row;
	}

	public Object getRow() {
		return row;
	}

	/** Takes the search's current record value and searched value as text. */
	void load() {
		rowText = SearchUtil.toText(util.value);
		searchText = SearchUtil.toText(util.searchValue);
	}
}
