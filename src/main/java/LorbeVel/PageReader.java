package LorbeVel;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Reads the rows of a paged query on its own thread: runs the request of the session as
 * AbstractQueryExecutor.fetchRows does (newFetchResult, retried by RetryingRequest) and puts the
 * rows as a page into the session's page buffer ("QueryPageBuffer", set by PagedResultSet). The
 * failure that ends the reading is kept and reported as an error row with the ErrorStatusCode and
 * ErrorMessage fields statements write to LastResultInfo.
 */
class PageReader extends Thread {
	/** The statement options of the connection (the timeout the pager waits for a page). */
	final DataStatementConfig statementConfig;

	private final AbstractQueryExecutor coordinator;
	private final Connection2 context;
	private final ConfigSession session;
	private final Hashtable headers;
	private final QueryRef query;
	private final Object httpMethod;
	private final ColumnArrayMetadata columns = new ColumnArrayMetadata();
	private volatile boolean finished;
	private volatile boolean closed;
	private volatile Exception exception;

	PageReader(AbstractQueryExecutor coordinator, Connection2 context, ConfigSession session, Hashtable headers, ResultHandle handle,
			QueryRef query, Object httpMethod, int resultOptions) {
		this.coordinator = coordinator;
		this.context = context;
		this.session = session;
		this.headers = headers;
		this.query = query;
		this.httpMethod = httpMethod;
		this.statementConfig = DataStatementConfig.newBuilder(context).build();
		setDaemon(true);
	}

	@Override
	public void run() {
		try {
			RequestStatement request = this.coordinator.newFetchResult(this.session, this.httpMethod, this.headers);
			new RetryingRequest(this.context, request).executeAndThrow(true);
			List<Parameters> rows = request.getRows();
			if (!rows.isEmpty()) {
				synchronized (this.columns) {
					for (String name : rows.get(0).getNames()) {
						this.columns.add(new ColumnSpec(name, Types.VARCHAR));
					}
				}
				// The pager sets the buffer on the session right after starting the reader.
				BlockingPageBuffer buffer;
				while ((buffer = (BlockingPageBuffer) this.session.getObject("QueryPageBuffer")) == null && !this.closed) {
					Thread.sleep(10);
				}
				if (buffer != null) {
					buffer.put(new ResultPage(rows));
				}
			}
		} catch (Exception e) {
			this.exception = e;
		} finally {
			this.finished = true;
		}
	}

	/** Whether the reader may still put pages into the buffer. */
	boolean hasMore() {
		return !this.finished;
	}

	/**
	 * Waits up to 100 ms for the reader to go on, then gives the warnings it reported; the reader
	 * has none of its own (the retries of the request are logged by RetryingRequest).
	 */
	List<Parameters> fetchWarnings() throws InterruptedException {
		if (!this.finished) {
			join(100);
		}
		return new ArrayList<Parameters>();
	}

	/** The SQL text of the query read. */
	String getSql() {
		ExprParser statement = this.query == null ? null : this.query.getStatement();
		return statement == null ? null : statement.getText() != null ? statement.getText() : statement.toString();
	}

	/** The failure that ended the reading as an error row; empty when there was none. */
	List<Parameters> getErrors() throws Exception {
		List<Parameters> errors = new ArrayList<Parameters>();
		Exception error = this.exception;
		if (error != null) {
			Parameters row = ConfigFactory.createEmpty();
			row.setValue("ErrorStatusCode", ExceptionWrapper.getErrorCode(error));
			row.setValue("ErrorMessage", StringUtils.describe(error));
			errors.add(row);
		}
		return errors;
	}

	/** The columns found in the rows read (by name, as text). */
	ColumnArrayMetadata getStats() {
		synchronized (this.columns) {
			return new ColumnArrayMetadata(this.columns.getColumns());
		}
	}

	Exception getException() {
		return this.exception;
	}

	/** Stops the reading. */
	void close() {
		this.closed = true;
		if (!this.finished) {
			interrupt();
		}
	}
}
