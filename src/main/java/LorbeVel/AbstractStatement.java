package LorbeVel;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * The JDBC statement of a driver. A statement is parsed and run through the data source of the
 * connection (its Connection3): rows come back as the driver's result set, made by its class
 * factory, and statements that change data give their update count. One result is open at a time.
 */
public abstract class AbstractStatement implements Statement {
	/** Query type of a statement that is run as a query or a change. */
	protected static final int QUERY = 1;

	/** Query type of a stored procedure call. */
	protected static final int CALL = 4;

	protected DriverConnection connection;

	/** The kind of statement the driver made (2 for a plain statement). */
	protected final int kind;

	protected final int resultSetType;

	protected final int resultSetConcurrency;

	protected final int resultSetHoldability;

	private boolean closed;

	private ResultSet result;

	private int updateCount = -1;

	private ResultHandle handle;

	private Connection3 source;

	private int maxRows;

	private int queryTimeout;

	private int fetchSize;

	private boolean poolable;

	private boolean closeOnCompletion;

	private SQLWarning warnings;

	private final List<String> batch = new ArrayList<String>();

	protected AbstractStatement(DriverConnection connection, int kind, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		if (connection == null) {
			throw SqlErrors.create("The statement has no connection.");
		}
		this.connection = connection;
		this.kind = kind;
		this.resultSetType = resultSetType;
		this.resultSetConcurrency = resultSetConcurrency;
		this.resultSetHoldability = resultSetHoldability;
	}

	protected void checkOpen() throws SQLException {
		if (this.closed) {
			throw SqlErrors.create("The statement is closed.");
		}
	}

	/**
	 * Runs the statement with its parameters through the data source. Returns true when it gave
	 * rows (then getResultSet has them) and false when it gave an update count.
	 */
	protected boolean run(String sql, ParamList params, int queryType) throws SQLException {
		checkOpen();
		closeCurrent();
		Connection3 dataSource = this.connection.getSourceMetadata();
		if (dataSource == null) {
			throw SqlErrors.create("The connection has no data source to run the statement.");
		}
		try {
			this.source = dataSource;
			ExprParser query = ExprParser.parse(sql);
			if (query.getStatement() != null) {
				// The scalar function escapes the parser read ({fn NAME(...)}) become the functions they stand for.
				SqlExpressionRewriter escapes = new SqlExpressionRewriter();
				escapes.setSettings(this.connection);
				escapes.processStatement(query);
			}
			// An INSERT, an UPDATE and a DELETE run through their executors, which check the columns they
			// write: the INSERT sends one INSERT per row (of its VALUES or of its query; a bulk write from
			// a #TEMP table goes to the data source as one batch); an UPDATE or DELETE whose
			// WHERE is not on the keys alone first reads the keys of the rows it matches and then
			// writes each row by its key.
			// The count is the sum of the counts the writes report.
			InsertStatement insert = query.getInsertStatement();
			if ((insert != null && !MetadataService.isSchemaQuery(insert))
					|| query.getUpdateStatement() != null || query.getDeleteStatement() != null) {
				ParameterBinder.bind(query, params);
				Executor executor = new PlanBuilder().buildPlan(this.connection, query);
				try {
					this.updateCount = executor.execute(params == null ? new ParamList() : params).getUpdateCount();
				} finally {
					executor.close();
				}
				return false;
			}
			// A SELECT reads the local views it names (kept in the UserDefinedViews file) as derived tables.
			if (query.getSelect() != null)
				LocalViewManager.of(this.connection, this.connection.getProperty("UserDefinedViews")).expand(query.getSelect());
			this.handle = dataSource.createStatement(new QueryRef(query, queryType));
			this.handle.setTimeout(this.queryTimeout);
			Executor executor = new PlanBuilder().buildStatementPlan(this.connection, query);
			ResultSet2 rows = executor != null ? executor.execute(params == null ? new ParamList() : params)
					: dataSource.execute(this.handle, params == null ? new ParamList() : params, 0);
			if (rows == null) {
				this.updateCount = 0;
				return false;
			}
			ColumnSpec[] columns = rows.getColumns();
			int count = rows.getUpdateCount();
			// A DELETE's result carries the table's columns (for DELETE BY) but answers with its count.
			if (count >= 0 && (columns == null || columns.length == 0 || query.getDeleteClause() != null)) {
				this.updateCount = count;
				rows.close();
				return false;
			}
			CacheResultSet cache = rows instanceof CacheResultSet ? (CacheResultSet) rows : new StreamedRows(rows);
			JdbcClassFactory factory = JdbcConnection.factoryOf(this.connection);
			this.result = queryType == CALL ? factory.createSPResultSet(cache, this.connection)
					: factory.createResultSet(cache, this.connection);
			if (this.result.isWrapperFor(DriverResultSet.class)) {
				DriverResultSet rs = this.result.unwrap(DriverResultSet.class);
				rs.setStatement(this);
				rs.setMaxRows(this.maxRows);
			}
			return true;
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			throw SqlErrors.toSqlException(e);
		}
	}

	/** Closes the open result and ends the statement handle of the last run. */
	private void closeCurrent() throws SQLException {
		this.updateCount = -1;
		try {
			if (this.result != null) {
				this.result.close();
			}
			if (this.handle != null) {
				this.source.closeStatement(this.handle);
			}
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			throw SqlErrors.toSqlException(e);
		} finally {
			this.result = null;
			this.handle = null;
		}
	}

	@Override
	public ResultSet executeQuery(String sql) throws SQLException {
		if (!run(sql, null, QUERY)) {
			throw SqlErrors.create("The statement did not return a result set.");
		}
		return this.result;
	}

	@Override
	public int executeUpdate(String sql) throws SQLException {
		if (run(sql, null, QUERY)) {
			throw SqlErrors.create("The statement returned a result set; use executeQuery or execute.");
		}
		return this.updateCount;
	}

	@Override
	public boolean execute(String sql) throws SQLException {
		return run(sql, null, QUERY);
	}

	@Override
	public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
		return executeUpdate(sql);
	}

	@Override
	public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
		return executeUpdate(sql);
	}

	@Override
	public int executeUpdate(String sql, String[] columnNames) throws SQLException {
		return executeUpdate(sql);
	}

	@Override
	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
		return execute(sql);
	}

	@Override
	public boolean execute(String sql, int[] columnIndexes) throws SQLException {
		return execute(sql);
	}

	@Override
	public boolean execute(String sql, String[] columnNames) throws SQLException {
		return execute(sql);
	}

	@Override
	public ResultSet getResultSet() throws SQLException {
		checkOpen();
		return this.result;
	}

	@Override
	public int getUpdateCount() throws SQLException {
		checkOpen();
		return this.updateCount;
	}

	/** A statement gives one result: moving on closes it and leaves no more results. */
	@Override
	public boolean getMoreResults() throws SQLException {
		return getMoreResults(Statement.CLOSE_CURRENT_RESULT);
	}

	@Override
	public boolean getMoreResults(int current) throws SQLException {
		checkOpen();
		closeCurrent();
		return false;
	}

	/** The data source gives no generated keys: the result has no columns and no rows. */
	@Override
	public ResultSet getGeneratedKeys() throws SQLException {
		checkOpen();
		return JdbcConnection.factoryOf(this.connection)
				.createResultSet(new ResultSetCursor(new ColumnSpec[0], this.connection.getConverters()), this.connection);
	}

	// ---- batches

	@Override
	public void addBatch(String sql) throws SQLException {
		checkOpen();
		this.batch.add(sql);
	}

	@Override
	public void clearBatch() throws SQLException {
		checkOpen();
		this.batch.clear();
	}

	@Override
	public int[] executeBatch() throws SQLException {
		checkOpen();
		int[] counts = new int[this.batch.size()];
		try {
			for (int i = 0; i < counts.length; i++) {
				try {
					counts[i] = run(this.batch.get(i), null, QUERY) ? Statement.SUCCESS_NO_INFO : this.updateCount;
				} catch (SQLException e) {
					int[] done = new int[i];
					System.arraycopy(counts, 0, done, 0, i);
					throw new BatchUpdateException(e.getMessage(), e.getSQLState(), e.getErrorCode(), done, e);
				}
			}
		} finally {
			this.batch.clear();
		}
		return counts;
	}

	// ---- state

	@Override
	public void close() throws SQLException {
		if (this.closed) {
			return;
		}
		try {
			closeCurrent();
		} finally {
			this.closed = true;
			this.batch.clear();
		}
	}

	@Override
	public boolean isClosed() throws SQLException {
		return this.closed;
	}

	@Override
	public Connection getConnection() throws SQLException {
		checkOpen();
		return JdbcConnection.connectionOf(this.connection);
	}

	@Override
	public void cancel() throws SQLException {
		throw new SQLFeatureNotSupportedException("cancel() is not supported.", "0A000");
	}

	@Override
	public int getMaxFieldSize() throws SQLException {
		checkOpen();
		return 0;
	}

	@Override
	public void setMaxFieldSize(int max) throws SQLException {
		checkOpen();
		if (max < 0) {
			throw SqlErrors.create("The maximum field size must not be negative.");
		}
	}

	@Override
	public int getMaxRows() throws SQLException {
		checkOpen();
		return this.maxRows;
	}

	@Override
	public void setMaxRows(int max) throws SQLException {
		checkOpen();
		if (max < 0) {
			throw SqlErrors.create("The maximum number of rows must not be negative.");
		}
		this.maxRows = max;
	}

	@Override
	public void setEscapeProcessing(boolean enable) throws SQLException {
		checkOpen();
	}

	@Override
	public int getQueryTimeout() throws SQLException {
		checkOpen();
		return this.queryTimeout;
	}

	@Override
	public void setQueryTimeout(int seconds) throws SQLException {
		checkOpen();
		if (seconds < 0) {
			throw SqlErrors.create("The query timeout must not be negative.");
		}
		this.queryTimeout = seconds;
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		checkOpen();
		return this.warnings;
	}

	@Override
	public void clearWarnings() throws SQLException {
		checkOpen();
		this.warnings = null;
	}

	@Override
	public void setCursorName(String name) throws SQLException {
		throw new SQLFeatureNotSupportedException("setCursorName() is not supported.", "0A000");
	}

	@Override
	public void setFetchDirection(int direction) throws SQLException {
		checkOpen();
		if (direction != ResultSet.FETCH_FORWARD) {
			throw SqlErrors.create("Only FETCH_FORWARD is supported.");
		}
	}

	@Override
	public int getFetchDirection() throws SQLException {
		checkOpen();
		return ResultSet.FETCH_FORWARD;
	}

	@Override
	public void setFetchSize(int rows) throws SQLException {
		checkOpen();
		if (rows < 0) {
			throw SqlErrors.create("The fetch size must not be negative.");
		}
		this.fetchSize = rows;
	}

	@Override
	public int getFetchSize() throws SQLException {
		checkOpen();
		return this.fetchSize;
	}

	@Override
	public int getResultSetConcurrency() throws SQLException {
		checkOpen();
		return this.resultSetConcurrency;
	}

	@Override
	public int getResultSetType() throws SQLException {
		checkOpen();
		return this.resultSetType;
	}

	@Override
	public int getResultSetHoldability() throws SQLException {
		checkOpen();
		return this.resultSetHoldability;
	}

	@Override
	public void setPoolable(boolean poolable) throws SQLException {
		checkOpen();
		this.poolable = poolable;
	}

	@Override
	public boolean isPoolable() throws SQLException {
		checkOpen();
		return this.poolable;
	}

	@Override
	public void closeOnCompletion() throws SQLException {
		checkOpen();
		this.closeOnCompletion = true;
	}

	@Override
	public boolean isCloseOnCompletion() throws SQLException {
		checkOpen();
		return this.closeOnCompletion;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		throw SqlErrors.create(ErrorMessage.format("The statement is not a wrapper for {0}.", iface.getName()));
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}

	/** Rows the data source gives as a stream, read forward as the driver's result set reads them. */
	static final class StreamedRows implements CacheResultSet {
		private final ResultSet2 rows;

		StreamedRows(ResultSet2 rows) {
			this.rows = rows;
		}

		@Override
		public ColumnSpec[] getColumns() throws Exception {
			return this.rows.getColumns();
		}

		@Override
		public boolean next() throws Exception {
			return this.rows.next();
		}

		@Override
		public Object getValue(int column) throws Exception {
			return this.rows.getValue(column);
		}

		@Override
		public Object getValue(int column, int sqlType) throws Exception {
			return this.rows.getValue(column, sqlType);
		}

		@Override
		public void close() throws Exception {
			this.rows.close();
		}
	}
}
