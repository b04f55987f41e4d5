// Stand-in for the outside framework's search event: the criteria of one search request.
package org.ifmc.qms.search.ui.util;

import org.ifmc.qms.search.util.SearchCriteria;

public class SearchEvent {

	private final SearchCriteria[] searchCriteria;

	/**
	 * @param paging true when the request comes from the paging controls; the receivers here do
	 *            not distinguish it
	 */
	public SearchEvent(SearchCriteria[] searchCriteria, boolean paging) {
		this.searchCriteria = searchCriteria;
	}

	public SearchCriteria[] getSearchCriteria() {
		return searchCriteria;
	}
}
