package com.eldano.jhaven.dao.util;

import java.util.Collection;

import org.ifmc.qms.search.ui.util.SearchEvent;

/**
 * Receives the requests of a SearchArea: a search with the entered criteria, and the rows of the
 * page chosen with the paging controls.
 */
public interface SearchListener {

	void searchPerformed(SearchEvent event);

	void refreshList(Collection<?> results);
}
