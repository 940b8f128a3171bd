package LorbeVel;

import java.sql.*;

/**
 * The prepared statement the driver hands out: stands in front of the driver's own PreparedStatement object and passes
 * every call to it; unwrap and isWrapperFor look through to that object.
 */
public class PreparedStatementWrapper extends StatementWrapper implements PreparedStatement, ProxyWrapper {
	private final PreparedStatement impl;

	public PreparedStatementWrapper(PreparedStatement impl) {
		super(impl);
		this.impl = impl;
	}

	@Override
	public void addBatch() throws SQLException {
		impl.addBatch();
	}

	@Override
	public void clearParameters() throws SQLException {
		impl.clearParameters();
	}

	@Override
	public boolean execute() throws SQLException {
		return impl.execute();
	}

	@Override
	public long executeLargeUpdate() throws SQLException {
		return impl.executeLargeUpdate();
	}

	@Override
	public ResultSet executeQuery() throws SQLException {
		return impl.executeQuery();
	}

	@Override
	public int executeUpdate() throws SQLException {
		return impl.executeUpdate();
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		return impl.getMetaData();
	}

	@Override
	public ParameterMetaData getParameterMetaData() throws SQLException {
		return impl.getParameterMetaData();
	}

	@Override
	public void setArray(int parameterIndex, Array x) throws SQLException {
		impl.setArray(parameterIndex, x);
	}

	@Override
	public void setAsciiStream(int parameterIndex, java.io.InputStream x, int length) throws SQLException {
		impl.setAsciiStream(parameterIndex, x, length);
	}

	@Override
	public void setAsciiStream(int parameterIndex, java.io.InputStream x, long length) throws SQLException {
		impl.setAsciiStream(parameterIndex, x, length);
	}

	@Override
	public void setAsciiStream(int parameterIndex, java.io.InputStream x) throws SQLException {
		impl.setAsciiStream(parameterIndex, x);
	}

	@Override
	public void setBigDecimal(int parameterIndex, java.math.BigDecimal x) throws SQLException {
		impl.setBigDecimal(parameterIndex, x);
	}

	@Override
	public void setBinaryStream(int parameterIndex, java.io.InputStream x, int length) throws SQLException {
		impl.setBinaryStream(parameterIndex, x, length);
	}

	@Override
	public void setBinaryStream(int parameterIndex, java.io.InputStream x, long length) throws SQLException {
		impl.setBinaryStream(parameterIndex, x, length);
	}

	@Override
	public void setBinaryStream(int parameterIndex, java.io.InputStream x) throws SQLException {
		impl.setBinaryStream(parameterIndex, x);
	}

	@Override
	public void setBlob(int parameterIndex, java.io.InputStream inputStream, long length) throws SQLException {
		impl.setBlob(parameterIndex, inputStream, length);
	}

	@Override
	public void setBlob(int parameterIndex, java.io.InputStream inputStream) throws SQLException {
		impl.setBlob(parameterIndex, inputStream);
	}

	@Override
	public void setBlob(int parameterIndex, Blob x) throws SQLException {
		impl.setBlob(parameterIndex, x);
	}

	@Override
	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		impl.setBoolean(parameterIndex, x);
	}

	@Override
	public void setByte(int parameterIndex, byte x) throws SQLException {
		impl.setByte(parameterIndex, x);
	}

	@Override
	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		impl.setBytes(parameterIndex, x);
	}

	@Override
	public void setCharacterStream(int parameterIndex, java.io.Reader reader, int length) throws SQLException {
		impl.setCharacterStream(parameterIndex, reader, length);
	}

	@Override
	public void setCharacterStream(int parameterIndex, java.io.Reader reader, long length) throws SQLException {
		impl.setCharacterStream(parameterIndex, reader, length);
	}

	@Override
	public void setCharacterStream(int parameterIndex, java.io.Reader reader) throws SQLException {
		impl.setCharacterStream(parameterIndex, reader);
	}

	@Override
	public void setClob(int parameterIndex, java.io.Reader reader, long length) throws SQLException {
		impl.setClob(parameterIndex, reader, length);
	}

	@Override
	public void setClob(int parameterIndex, java.io.Reader reader) throws SQLException {
		impl.setClob(parameterIndex, reader);
	}

	@Override
	public void setClob(int parameterIndex, Clob x) throws SQLException {
		impl.setClob(parameterIndex, x);
	}

	@Override
	public void setDate(int parameterIndex, Date x, java.util.Calendar cal) throws SQLException {
		impl.setDate(parameterIndex, x, cal);
	}

	@Override
	public void setDate(int parameterIndex, Date x) throws SQLException {
		impl.setDate(parameterIndex, x);
	}

	@Override
	public void setDouble(int parameterIndex, double x) throws SQLException {
		impl.setDouble(parameterIndex, x);
	}

	@Override
	public void setFloat(int parameterIndex, float x) throws SQLException {
		impl.setFloat(parameterIndex, x);
	}

	@Override
	public void setInt(int parameterIndex, int x) throws SQLException {
		impl.setInt(parameterIndex, x);
	}

	@Override
	public void setLong(int parameterIndex, long x) throws SQLException {
		impl.setLong(parameterIndex, x);
	}

	@Override
	public void setNCharacterStream(int parameterIndex, java.io.Reader value, long length) throws SQLException {
		impl.setNCharacterStream(parameterIndex, value, length);
	}

	@Override
	public void setNCharacterStream(int parameterIndex, java.io.Reader value) throws SQLException {
		impl.setNCharacterStream(parameterIndex, value);
	}

	@Override
	public void setNClob(int parameterIndex, java.io.Reader reader, long length) throws SQLException {
		impl.setNClob(parameterIndex, reader, length);
	}

	@Override
	public void setNClob(int parameterIndex, java.io.Reader reader) throws SQLException {
		impl.setNClob(parameterIndex, reader);
	}

	@Override
	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		impl.setNClob(parameterIndex, value);
	}

	@Override
	public void setNString(int parameterIndex, String value) throws SQLException {
		impl.setNString(parameterIndex, value);
	}

	@Override
	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
		impl.setNull(parameterIndex, sqlType, typeName);
	}

	@Override
	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		impl.setNull(parameterIndex, sqlType);
	}

	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
		impl.setObject(parameterIndex, x, targetSqlType, scaleOrLength);
	}

	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
		impl.setObject(parameterIndex, x, targetSqlType);
	}

	@Override
	public void setObject(int parameterIndex, Object x, SQLType targetSqlType, int scaleOrLength) throws SQLException {
		impl.setObject(parameterIndex, x, targetSqlType, scaleOrLength);
	}

	@Override
	public void setObject(int parameterIndex, Object x, SQLType targetSqlType) throws SQLException {
		impl.setObject(parameterIndex, x, targetSqlType);
	}

	@Override
	public void setObject(int parameterIndex, Object x) throws SQLException {
		impl.setObject(parameterIndex, x);
	}

	@Override
	public void setRef(int parameterIndex, Ref x) throws SQLException {
		impl.setRef(parameterIndex, x);
	}

	@Override
	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		impl.setRowId(parameterIndex, x);
	}

	@Override
	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
		impl.setSQLXML(parameterIndex, xmlObject);
	}

	@Override
	public void setShort(int parameterIndex, short x) throws SQLException {
		impl.setShort(parameterIndex, x);
	}

	@Override
	public void setString(int parameterIndex, String x) throws SQLException {
		impl.setString(parameterIndex, x);
	}

	@Override
	public void setTime(int parameterIndex, Time x, java.util.Calendar cal) throws SQLException {
		impl.setTime(parameterIndex, x, cal);
	}

	@Override
	public void setTime(int parameterIndex, Time x) throws SQLException {
		impl.setTime(parameterIndex, x);
	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x, java.util.Calendar cal) throws SQLException {
		impl.setTimestamp(parameterIndex, x, cal);
	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
		impl.setTimestamp(parameterIndex, x);
	}

	@Override
	public void setURL(int parameterIndex, java.net.URL x) throws SQLException {
		impl.setURL(parameterIndex, x);
	}

	@Override
	public void setUnicodeStream(int parameterIndex, java.io.InputStream x, int length) throws SQLException {
		impl.setUnicodeStream(parameterIndex, x, length);
	}
}
