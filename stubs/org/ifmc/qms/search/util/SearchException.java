// Stand-in for the outside framework's search-layer SearchException: a search that could not be
// carried out.
package org.ifmc.qms.search.util;

public class SearchException extends Exception {

	private static final long serialVersionUID = 1L;
}
