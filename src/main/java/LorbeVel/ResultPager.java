package LorbeVel;

import java.util.List;

/**
 * The pages of rows a query reads from its source, taken one after another: fetchNextPage moves to
 * the next page (false at the end) and getPage gives it; the warnings, errors and statistics the
 * source reported come with them. As a PageProvider its items are the pages' row lists.
 */
interface ResultPager extends PageProvider {
	ResultPage getPage() throws ConnectorException;

	boolean fetchNextPage() throws Exception;

	/** The SQL text of the query the pages are read for. */
	String getSql() throws Exception;

	List<Parameters> getWarnings() throws Exception;

	List<Parameters> getErrors() throws Exception;

	ColumnArrayMetadata getStats() throws Exception;

	/** The failure that ended the reading, or null. */
	Exception getException();

	/** Stops the reading and releases what it holds. */
	void closeResources() throws Exception;

	@Override
	default void close() throws Exception {
		closeResources();
	}

	default Exception getError() {
		return getException();
	}

	/** The rows of the current page; the first page is read when none was yet. */
	default List<Parameters> getRows() throws Exception {
		ResultPage page = getPage();
		if (page == null && fetchNextPage())
			page = getPage();
		return page == null ? new java.util.ArrayList<Parameters>() : page.getRows();
	}

	/** Whether the pager holds its rows already: it reads the first page (see CachedPager). */
	default boolean isCached() throws Exception {
		return fetchNextPage();
	}

	/** The rows that describe the columns, which come with the warnings of the first page. */
	default List<Parameters> getColumnNames() throws Exception {
		return getWarnings();
	}
}
