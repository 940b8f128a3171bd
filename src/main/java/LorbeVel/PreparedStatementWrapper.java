package LorbeVel;

import java.sql.*;

/**
 * The prepared statement the driver hands out: stands in front of the driver's own PreparedStatement object and passes
 * every call to it; unwrap and isWrapperFor look through to that object.
 */
public class PreparedStatementWrapper implements PreparedStatement, ProxyWrapper {
	private final PreparedStatement impl;

	public PreparedStatementWrapper(PreparedStatement impl) {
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
	public void addBatch() throws SQLException {
		impl.addBatch();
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
	public void clearParameters() throws SQLException {
		impl.clearParameters();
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
	public boolean execute() throws SQLException {
		return impl.execute();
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
	public long executeLargeUpdate() throws SQLException {
		return impl.executeLargeUpdate();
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
	public ResultSet executeQuery() throws SQLException {
		return impl.executeQuery();
	}

	@Override
	public ResultSet executeQuery(String p0) throws SQLException {
		return impl.executeQuery(p0);
	}

	@Override
	public int executeUpdate() throws SQLException {
		return impl.executeUpdate();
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
	public ResultSetMetaData getMetaData() throws SQLException {
		return impl.getMetaData();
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
	public ParameterMetaData getParameterMetaData() throws SQLException {
		return impl.getParameterMetaData();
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
	public void setArray(int p0, Array p1) throws SQLException {
		impl.setArray(p0, p1);
	}

	@Override
	public void setAsciiStream(int p0, java.io.InputStream p1, int p2) throws SQLException {
		impl.setAsciiStream(p0, p1, p2);
	}

	@Override
	public void setAsciiStream(int p0, java.io.InputStream p1, long p2) throws SQLException {
		impl.setAsciiStream(p0, p1, p2);
	}

	@Override
	public void setAsciiStream(int p0, java.io.InputStream p1) throws SQLException {
		impl.setAsciiStream(p0, p1);
	}

	@Override
	public void setBigDecimal(int p0, java.math.BigDecimal p1) throws SQLException {
		impl.setBigDecimal(p0, p1);
	}

	@Override
	public void setBinaryStream(int p0, java.io.InputStream p1, int p2) throws SQLException {
		impl.setBinaryStream(p0, p1, p2);
	}

	@Override
	public void setBinaryStream(int p0, java.io.InputStream p1, long p2) throws SQLException {
		impl.setBinaryStream(p0, p1, p2);
	}

	@Override
	public void setBinaryStream(int p0, java.io.InputStream p1) throws SQLException {
		impl.setBinaryStream(p0, p1);
	}

	@Override
	public void setBlob(int p0, java.io.InputStream p1, long p2) throws SQLException {
		impl.setBlob(p0, p1, p2);
	}

	@Override
	public void setBlob(int p0, java.io.InputStream p1) throws SQLException {
		impl.setBlob(p0, p1);
	}

	@Override
	public void setBlob(int p0, Blob p1) throws SQLException {
		impl.setBlob(p0, p1);
	}

	@Override
	public void setBoolean(int p0, boolean p1) throws SQLException {
		impl.setBoolean(p0, p1);
	}

	@Override
	public void setByte(int p0, byte p1) throws SQLException {
		impl.setByte(p0, p1);
	}

	@Override
	public void setBytes(int p0, byte[] p1) throws SQLException {
		impl.setBytes(p0, p1);
	}

	@Override
	public void setCharacterStream(int p0, java.io.Reader p1, int p2) throws SQLException {
		impl.setCharacterStream(p0, p1, p2);
	}

	@Override
	public void setCharacterStream(int p0, java.io.Reader p1, long p2) throws SQLException {
		impl.setCharacterStream(p0, p1, p2);
	}

	@Override
	public void setCharacterStream(int p0, java.io.Reader p1) throws SQLException {
		impl.setCharacterStream(p0, p1);
	}

	@Override
	public void setClob(int p0, java.io.Reader p1, long p2) throws SQLException {
		impl.setClob(p0, p1, p2);
	}

	@Override
	public void setClob(int p0, java.io.Reader p1) throws SQLException {
		impl.setClob(p0, p1);
	}

	@Override
	public void setClob(int p0, Clob p1) throws SQLException {
		impl.setClob(p0, p1);
	}

	@Override
	public void setCursorName(String p0) throws SQLException {
		impl.setCursorName(p0);
	}

	@Override
	public void setDate(int p0, Date p1, java.util.Calendar p2) throws SQLException {
		impl.setDate(p0, p1, p2);
	}

	@Override
	public void setDate(int p0, Date p1) throws SQLException {
		impl.setDate(p0, p1);
	}

	@Override
	public void setDouble(int p0, double p1) throws SQLException {
		impl.setDouble(p0, p1);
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
	public void setFloat(int p0, float p1) throws SQLException {
		impl.setFloat(p0, p1);
	}

	@Override
	public void setInt(int p0, int p1) throws SQLException {
		impl.setInt(p0, p1);
	}

	@Override
	public void setLargeMaxRows(long p0) throws SQLException {
		impl.setLargeMaxRows(p0);
	}

	@Override
	public void setLong(int p0, long p1) throws SQLException {
		impl.setLong(p0, p1);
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
	public void setNCharacterStream(int p0, java.io.Reader p1, long p2) throws SQLException {
		impl.setNCharacterStream(p0, p1, p2);
	}

	@Override
	public void setNCharacterStream(int p0, java.io.Reader p1) throws SQLException {
		impl.setNCharacterStream(p0, p1);
	}

	@Override
	public void setNClob(int p0, java.io.Reader p1, long p2) throws SQLException {
		impl.setNClob(p0, p1, p2);
	}

	@Override
	public void setNClob(int p0, java.io.Reader p1) throws SQLException {
		impl.setNClob(p0, p1);
	}

	@Override
	public void setNClob(int p0, NClob p1) throws SQLException {
		impl.setNClob(p0, p1);
	}

	@Override
	public void setNString(int p0, String p1) throws SQLException {
		impl.setNString(p0, p1);
	}

	@Override
	public void setNull(int p0, int p1, String p2) throws SQLException {
		impl.setNull(p0, p1, p2);
	}

	@Override
	public void setNull(int p0, int p1) throws SQLException {
		impl.setNull(p0, p1);
	}

	@Override
	public void setObject(int p0, Object p1, int p2, int p3) throws SQLException {
		impl.setObject(p0, p1, p2, p3);
	}

	@Override
	public void setObject(int p0, Object p1, int p2) throws SQLException {
		impl.setObject(p0, p1, p2);
	}

	@Override
	public void setObject(int p0, Object p1, SQLType p2, int p3) throws SQLException {
		impl.setObject(p0, p1, p2, p3);
	}

	@Override
	public void setObject(int p0, Object p1, SQLType p2) throws SQLException {
		impl.setObject(p0, p1, p2);
	}

	@Override
	public void setObject(int p0, Object p1) throws SQLException {
		impl.setObject(p0, p1);
	}

	@Override
	public void setPoolable(boolean p0) throws SQLException {
		impl.setPoolable(p0);
	}

	@Override
	public void setQueryTimeout(int p0) throws SQLException {
		impl.setQueryTimeout(p0);
	}

	@Override
	public void setRef(int p0, Ref p1) throws SQLException {
		impl.setRef(p0, p1);
	}

	@Override
	public void setRowId(int p0, RowId p1) throws SQLException {
		impl.setRowId(p0, p1);
	}

	@Override
	public void setSQLXML(int p0, SQLXML p1) throws SQLException {
		impl.setSQLXML(p0, p1);
	}

	@Override
	public void setShort(int p0, short p1) throws SQLException {
		impl.setShort(p0, p1);
	}

	@Override
	public void setString(int p0, String p1) throws SQLException {
		impl.setString(p0, p1);
	}

	@Override
	public void setTime(int p0, Time p1, java.util.Calendar p2) throws SQLException {
		impl.setTime(p0, p1, p2);
	}

	@Override
	public void setTime(int p0, Time p1) throws SQLException {
		impl.setTime(p0, p1);
	}

	@Override
	public void setTimestamp(int p0, Timestamp p1, java.util.Calendar p2) throws SQLException {
		impl.setTimestamp(p0, p1, p2);
	}

	@Override
	public void setTimestamp(int p0, Timestamp p1) throws SQLException {
		impl.setTimestamp(p0, p1);
	}

	@Override
	public void setURL(int p0, java.net.URL p1) throws SQLException {
		impl.setURL(p0, p1);
	}

	@Override
	public void setUnicodeStream(int p0, java.io.InputStream p1, int p2) throws SQLException {
		impl.setUnicodeStream(p0, p1, p2);
	}
}
