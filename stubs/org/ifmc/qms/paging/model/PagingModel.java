// Stand-in for the outside framework's paging model: page size, first row of the shown page and
// the total number of rows of the last search.
package org.ifmc.qms.paging.model;

public class PagingModel {

	private int recordsPerPage = 100;
	private int startPosition;
	private int totalRecords;

	public int getRecordsPerPage() {
		return recordsPerPage;
	}

	public void setRecordsPerPage(int recordsPerPage) {
		this.recordsPerPage = recordsPerPage;
	}

	public int getStartPosition() {
		return startPosition;
	}

	public void setStartPosition(int startPosition) {
		this.startPosition = startPosition;
	}

	public int getTotalRecords() {
		return totalRecords;
	}

	public void setTotalRecords(int totalRecords) {
		this.totalRecords = totalRecords;
	}
}
