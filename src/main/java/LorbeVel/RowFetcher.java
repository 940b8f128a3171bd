package LorbeVel;

/**
 * Fetches the rows of a query that was rewritten for its source (see {@link FetcherFactory}).
 */
interface RowFetcher {
	/** Runs the query and returns its rows from the given page on. */
	ResultSet2 fetch(int page) throws Exception;
}
