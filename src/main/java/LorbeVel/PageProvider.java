package LorbeVel;

/**
 * A source of result items read page by page: hasNext/next walk the items, fetching the next
 * page when the current one is used up, and setNextPage records the token or URL of the page
 * that follows, as the response parser finds it.
 */
public interface PageProvider {
	boolean hasNext() throws Exception;

	Object next() throws Exception;

	void setNextPage(String nextPage);

	/** The token or URL of the page that follows, as last recorded by setNextPage; null when none. */
	String getNextPage();

	void close() throws Exception;
}
