package LorbeVel;

import java.sql.*;

/**
 * The statement the driver hands out: stands in front of the driver's own Statement object and passes
 * every call to it; unwrap and isWrapperFor look through to that object.
 */
public class StatementWrapper implements Statement, ProxyWrapper {
	private final Statement impl;

	public StatementWrapper(Statement impl) {
		this.impl = impl;
	}

	@Override
	public Object getImpl() {
		return this.impl;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this.impl)) {
			return iface.cast(this.impl);
		}
		return this.impl.unwrap(iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this.impl) || this.impl.isWrapperFor(iface);
	}

	@Override
	public void addBatch(String p0) throws SQLException {
		impl.addBatch(p0);
	}

	@Override
	public void cancel() throws SQLException {
		impl.cancel();
	}

	@Override
	public void clearBatch() throws SQLException {
		impl.clearBatch();
	}

	@Override
	public void clearWarnings() throws SQLException {
		impl.clearWarnings();
	}

	@Override
	public void close() throws SQLException {
		impl.close();
	}

	@Override
	public void closeOnCompletion() throws SQLException {
		impl.closeOnCompletion();
	}

	@Override
	public String enquoteIdentifier(String p0, boolean p1) throws SQLException {
		return impl.enquoteIdentifier(p0, p1);
	}

	@Override
	public String enquoteLiteral(String p0) throws SQLException {
		return impl.enquoteLiteral(p0);
	}

	@Override
	public String enquoteNCharLiteral(String p0) throws SQLException {
		return impl.enquoteNCharLiteral(p0);
	}

	@Override
	public boolean execute(String p0, int[] p1) throws SQLException {
		return impl.execute(p0, p1);
	}

	@Override
	public boolean execute(String p0, String[] p1) throws SQLException {
		return impl.execute(p0, p1);
	}

	@Override
	public boolean execute(String p0, int p1) throws SQLException {
		return impl.execute(p0, p1);
	}

	@Override
	public boolean execute(String p0) throws SQLException {
		return impl.execute(p0);
	}

	@Override
	public int[] executeBatch() throws SQLException {
		return impl.executeBatch();
	}

	@Override
	public long[] executeLargeBatch() throws SQLException {
		return impl.executeLargeBatch();
	}

	@Override
	public long executeLargeUpdate(String p0, int[] p1) throws SQLException {
		return impl.executeLargeUpdate(p0, p1);
	}

	@Override
	public long executeLargeUpdate(String p0, String[] p1) throws SQLException {
		return impl.executeLargeUpdate(p0, p1);
	}

	@Override
	public long executeLargeUpdate(String p0, int p1) throws SQLException {
		return impl.executeLargeUpdate(p0, p1);
	}

	@Override
	public long executeLargeUpdate(String p0) throws SQLException {
		return impl.executeLargeUpdate(p0);
	}

	@Override
	public ResultSet executeQuery(String p0) throws SQLException {
		return impl.executeQuery(p0);
	}

	@Override
	public int executeUpdate(String p0, int[] p1) throws SQLException {
		return impl.executeUpdate(p0, p1);
	}

	@Override
	public int executeUpdate(String p0, String[] p1) throws SQLException {
		return impl.executeUpdate(p0, p1);
	}

	@Override
	public int executeUpdate(String p0, int p1) throws SQLException {
		return impl.executeUpdate(p0, p1);
	}

	@Override
	public int executeUpdate(String p0) throws SQLException {
		return impl.executeUpdate(p0);
	}

	@Override
	public Connection getConnection() throws SQLException {
		return impl.getConnection();
	}

	@Override
	public int getFetchDirection() throws SQLException {
		return impl.getFetchDirection();
	}

	@Override
	public int getFetchSize() throws SQLException {
		return impl.getFetchSize();
	}

	@Override
	public ResultSet getGeneratedKeys() throws SQLException {
		return impl.getGeneratedKeys();
	}

	@Override
	public long getLargeMaxRows() throws SQLException {
		return impl.getLargeMaxRows();
	}

	@Override
	public long getLargeUpdateCount() throws SQLException {
		return impl.getLargeUpdateCount();
	}

	@Override
	public int getMaxFieldSize() throws SQLException {
		return impl.getMaxFieldSize();
	}

	@Override
	public int getMaxRows() throws SQLException {
		return impl.getMaxRows();
	}

	@Override
	public boolean getMoreResults() throws SQLException {
		return impl.getMoreResults();
	}

	@Override
	public boolean getMoreResults(int p0) throws SQLException {
		return impl.getMoreResults(p0);
	}

	@Override
	public int getQueryTimeout() throws SQLException {
		return impl.getQueryTimeout();
	}

	@Override
	public ResultSet getResultSet() throws SQLException {
		return impl.getResultSet();
	}

	@Override
	public int getResultSetConcurrency() throws SQLException {
		return impl.getResultSetConcurrency();
	}

	@Override
	public int getResultSetHoldability() throws SQLException {
		return impl.getResultSetHoldability();
	}

	@Override
	public int getResultSetType() throws SQLException {
		return impl.getResultSetType();
	}

	@Override
	public int getUpdateCount() throws SQLException {
		return impl.getUpdateCount();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return impl.getWarnings();
	}

	@Override
	public boolean isCloseOnCompletion() throws SQLException {
		return impl.isCloseOnCompletion();
	}

	@Override
	public boolean isClosed() throws SQLException {
		return impl.isClosed();
	}

	@Override
	public boolean isPoolable() throws SQLException {
		return impl.isPoolable();
	}

	@Override
	public boolean isSimpleIdentifier(String p0) throws SQLException {
		return impl.isSimpleIdentifier(p0);
	}

	@Override
	public void setCursorName(String p0) throws SQLException {
		impl.setCursorName(p0);
	}

	@Override
	public void setEscapeProcessing(boolean p0) throws SQLException {
		impl.setEscapeProcessing(p0);
	}

	@Override
	public void setFetchDirection(int p0) throws SQLException {
		impl.setFetchDirection(p0);
	}

	@Override
	public void setFetchSize(int p0) throws SQLException {
		impl.setFetchSize(p0);
	}

	@Override
	public void setLargeMaxRows(long p0) throws SQLException {
		impl.setLargeMaxRows(p0);
	}

	@Override
	public void setMaxFieldSize(int p0) throws SQLException {
		impl.setMaxFieldSize(p0);
	}

	@Override
	public void setMaxRows(int p0) throws SQLException {
		impl.setMaxRows(p0);
	}

	@Override
	public void setPoolable(boolean p0) throws SQLException {
		impl.setPoolable(p0);
	}

	@Override
	public void setQueryTimeout(int p0) throws SQLException {
		impl.setQueryTimeout(p0);
	}
}
