package LorbeVel;

import java.util.ArrayList;
import java.util.List;

/**
 * A pager that either leaves paging to the source or pages on the client. Enabled (the default),
 * the pages are those of the source's own paging; disabled, the rows of the unpaged request are cut
 * into pages of the set page size (see QueryFeedHandler, which switches it).
 */
class CustomPageProvider implements ResultPager {
	private final ResultPager serverPager;
	private final ResultPager rowPager;
	private boolean enabled = true;
	private int pageSize = -1;
	private String nextPage;
	private List<Parameters> rows;
	private int offset;
	private ResultPage page;

	/**
	 * @param connection the connection the pages are read for
	 * @param serverPager the pager that follows the source's pages
	 * @param rowPager the pager of the unpaged request, read when client paging is on
	 */
	CustomPageProvider(Connection2 connection, ResultPager serverPager, ResultPager rowPager) {
		this.serverPager = serverPager;
		this.rowPager = rowPager;
	}

	/** Whether the source pages (true) or the client does (false). */
	void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** The rows of a client page; 0 or less puts all rows in one page. */
	void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	private ResultPager active() {
		return enabled ? serverPager : rowPager;
	}

	@Override
	public ResultPage getPage() throws ConnectorException {
		return enabled ? serverPager.getPage() : page;
	}

	@Override
	public boolean fetchNextPage() throws Exception {
		if (enabled)
			return serverPager.fetchNextPage();
		if (rows == null) {
			rows = new ArrayList<Parameters>();
			while (rowPager.fetchNextPage())
				rows.addAll(rowPager.getPage().getRows());
		}
		if (offset >= rows.size() && offset > 0)
			return false;
		int end = pageSize > 0 ? Math.min(rows.size(), offset + pageSize) : rows.size();
		page = new ResultPage(new ArrayList<Parameters>(rows.subList(offset, end)));
		offset = Math.max(end, 1);
		return true;
	}

	@Override
	public boolean hasNext() throws Exception {
		return enabled ? serverPager.hasNext() : rows == null || offset < rows.size();
	}

	@Override
	public Object next() throws Exception {
		if (enabled)
			return serverPager.next();
		return fetchNextPage() ? page.getRows() : null;
	}

	@Override
	public void setNextPage(String nextPage) {
		this.nextPage = nextPage;
		if (enabled)
			serverPager.setNextPage(nextPage);
	}

	/** Client paging: the recorded token while rows are left. */
	@Override
	public String getNextPage() {
		if (enabled)
			return serverPager.getNextPage();
		return rows == null || offset < rows.size() ? nextPage : null;
	}

	@Override
	public String getSql() throws Exception {
		return active().getSql();
	}

	@Override
	public List<Parameters> getWarnings() throws Exception {
		return active().getWarnings();
	}

	@Override
	public List<Parameters> getErrors() throws Exception {
		return active().getErrors();
	}

	@Override
	public ColumnArrayMetadata getStats() throws Exception {
		return active().getStats();
	}

	@Override
	public Exception getException() {
		return active().getException();
	}

	@Override
	public void closeResources() throws Exception {
		serverPager.closeResources();
		rowPager.closeResources();
	}
}
