package LorbeVel;

import java.sql.*;

/**
 * The callable statement the driver hands out: stands in front of the driver's own CallableStatement object and passes
 * every call to it; unwrap and isWrapperFor look through to that object.
 */
public class CallableStatementWrapper extends PreparedStatementWrapper implements CallableStatement, ProxyWrapper {
	private final CallableStatement impl;

	public CallableStatementWrapper(CallableStatement impl) {
		super(impl);
		this.impl = impl;
	}

	@Override
	public Array getArray(String parameterName) throws SQLException {
		return impl.getArray(parameterName);
	}

	@Override
	public Array getArray(int parameterIndex) throws SQLException {
		return impl.getArray(parameterIndex);
	}

	@Override
	public java.math.BigDecimal getBigDecimal(String parameterName) throws SQLException {
		return impl.getBigDecimal(parameterName);
	}

	@Override
	public java.math.BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException {
		return impl.getBigDecimal(parameterIndex, scale);
	}

	@Override
	public java.math.BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
		return impl.getBigDecimal(parameterIndex);
	}

	@Override
	public Blob getBlob(String parameterName) throws SQLException {
		return impl.getBlob(parameterName);
	}

	@Override
	public Blob getBlob(int parameterIndex) throws SQLException {
		return impl.getBlob(parameterIndex);
	}

	@Override
	public boolean getBoolean(String parameterName) throws SQLException {
		return impl.getBoolean(parameterName);
	}

	@Override
	public boolean getBoolean(int parameterIndex) throws SQLException {
		return impl.getBoolean(parameterIndex);
	}

	@Override
	public byte getByte(String parameterName) throws SQLException {
		return impl.getByte(parameterName);
	}

	@Override
	public byte getByte(int parameterIndex) throws SQLException {
		return impl.getByte(parameterIndex);
	}

	@Override
	public byte[] getBytes(String parameterName) throws SQLException {
		return impl.getBytes(parameterName);
	}

	@Override
	public byte[] getBytes(int parameterIndex) throws SQLException {
		return impl.getBytes(parameterIndex);
	}

	@Override
	public java.io.Reader getCharacterStream(String parameterName) throws SQLException {
		return impl.getCharacterStream(parameterName);
	}

	@Override
	public java.io.Reader getCharacterStream(int parameterIndex) throws SQLException {
		return impl.getCharacterStream(parameterIndex);
	}

	@Override
	public Clob getClob(String parameterName) throws SQLException {
		return impl.getClob(parameterName);
	}

	@Override
	public Clob getClob(int parameterIndex) throws SQLException {
		return impl.getClob(parameterIndex);
	}

	@Override
	public Date getDate(String parameterName, java.util.Calendar cal) throws SQLException {
		return impl.getDate(parameterName, cal);
	}

	@Override
	public Date getDate(String parameterName) throws SQLException {
		return impl.getDate(parameterName);
	}

	@Override
	public Date getDate(int parameterIndex, java.util.Calendar cal) throws SQLException {
		return impl.getDate(parameterIndex, cal);
	}

	@Override
	public Date getDate(int parameterIndex) throws SQLException {
		return impl.getDate(parameterIndex);
	}

	@Override
	public double getDouble(String parameterName) throws SQLException {
		return impl.getDouble(parameterName);
	}

	@Override
	public double getDouble(int parameterIndex) throws SQLException {
		return impl.getDouble(parameterIndex);
	}

	@Override
	public float getFloat(String parameterName) throws SQLException {
		return impl.getFloat(parameterName);
	}

	@Override
	public float getFloat(int parameterIndex) throws SQLException {
		return impl.getFloat(parameterIndex);
	}

	@Override
	public int getInt(String parameterName) throws SQLException {
		return impl.getInt(parameterName);
	}

	@Override
	public int getInt(int parameterIndex) throws SQLException {
		return impl.getInt(parameterIndex);
	}

	@Override
	public long getLong(String parameterName) throws SQLException {
		return impl.getLong(parameterName);
	}

	@Override
	public long getLong(int parameterIndex) throws SQLException {
		return impl.getLong(parameterIndex);
	}

	@Override
	public java.io.Reader getNCharacterStream(String parameterName) throws SQLException {
		return impl.getNCharacterStream(parameterName);
	}

	@Override
	public java.io.Reader getNCharacterStream(int parameterIndex) throws SQLException {
		return impl.getNCharacterStream(parameterIndex);
	}

	@Override
	public NClob getNClob(String parameterName) throws SQLException {
		return impl.getNClob(parameterName);
	}

	@Override
	public NClob getNClob(int parameterIndex) throws SQLException {
		return impl.getNClob(parameterIndex);
	}

	@Override
	public String getNString(String parameterName) throws SQLException {
		return impl.getNString(parameterName);
	}

	@Override
	public String getNString(int parameterIndex) throws SQLException {
		return impl.getNString(parameterIndex);
	}

	@Override
	public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
		return impl.getObject(parameterName, type);
	}

	@Override
	public Object getObject(String parameterName, java.util.Map<String, Class<?>> map) throws SQLException {
		return impl.getObject(parameterName, map);
	}

	@Override
	public Object getObject(String parameterName) throws SQLException {
		return impl.getObject(parameterName);
	}

	@Override
	public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
		return impl.getObject(parameterIndex, type);
	}

	@Override
	public Object getObject(int parameterIndex, java.util.Map<String, Class<?>> map) throws SQLException {
		return impl.getObject(parameterIndex, map);
	}

	@Override
	public Object getObject(int parameterIndex) throws SQLException {
		return impl.getObject(parameterIndex);
	}

	@Override
	public Ref getRef(String parameterName) throws SQLException {
		return impl.getRef(parameterName);
	}

	@Override
	public Ref getRef(int parameterIndex) throws SQLException {
		return impl.getRef(parameterIndex);
	}

	@Override
	public RowId getRowId(String parameterName) throws SQLException {
		return impl.getRowId(parameterName);
	}

	@Override
	public RowId getRowId(int parameterIndex) throws SQLException {
		return impl.getRowId(parameterIndex);
	}

	@Override
	public SQLXML getSQLXML(String parameterName) throws SQLException {
		return impl.getSQLXML(parameterName);
	}

	@Override
	public SQLXML getSQLXML(int parameterIndex) throws SQLException {
		return impl.getSQLXML(parameterIndex);
	}

	@Override
	public short getShort(String parameterName) throws SQLException {
		return impl.getShort(parameterName);
	}

	@Override
	public short getShort(int parameterIndex) throws SQLException {
		return impl.getShort(parameterIndex);
	}

	@Override
	public String getString(String parameterName) throws SQLException {
		return impl.getString(parameterName);
	}

	@Override
	public String getString(int parameterIndex) throws SQLException {
		return impl.getString(parameterIndex);
	}

	@Override
	public Time getTime(String parameterName, java.util.Calendar cal) throws SQLException {
		return impl.getTime(parameterName, cal);
	}

	@Override
	public Time getTime(String parameterName) throws SQLException {
		return impl.getTime(parameterName);
	}

	@Override
	public Time getTime(int parameterIndex, java.util.Calendar cal) throws SQLException {
		return impl.getTime(parameterIndex, cal);
	}

	@Override
	public Time getTime(int parameterIndex) throws SQLException {
		return impl.getTime(parameterIndex);
	}

	@Override
	public Timestamp getTimestamp(String parameterName, java.util.Calendar cal) throws SQLException {
		return impl.getTimestamp(parameterName, cal);
	}

	@Override
	public Timestamp getTimestamp(String parameterName) throws SQLException {
		return impl.getTimestamp(parameterName);
	}

	@Override
	public Timestamp getTimestamp(int parameterIndex, java.util.Calendar cal) throws SQLException {
		return impl.getTimestamp(parameterIndex, cal);
	}

	@Override
	public Timestamp getTimestamp(int parameterIndex) throws SQLException {
		return impl.getTimestamp(parameterIndex);
	}

	@Override
	public java.net.URL getURL(String parameterName) throws SQLException {
		return impl.getURL(parameterName);
	}

	@Override
	public java.net.URL getURL(int parameterIndex) throws SQLException {
		return impl.getURL(parameterIndex);
	}

	@Override
	public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException {
		impl.registerOutParameter(parameterName, sqlType, typeName);
	}

	@Override
	public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException {
		impl.registerOutParameter(parameterName, sqlType, scale);
	}

	@Override
	public void registerOutParameter(String parameterName, int sqlType) throws SQLException {
		impl.registerOutParameter(parameterName, sqlType);
	}

	@Override
	public void registerOutParameter(String parameterName, SQLType sqlType, String typeName) throws SQLException {
		impl.registerOutParameter(parameterName, sqlType, typeName);
	}

	@Override
	public void registerOutParameter(String parameterName, SQLType sqlType, int scale) throws SQLException {
		impl.registerOutParameter(parameterName, sqlType, scale);
	}

	@Override
	public void registerOutParameter(String parameterName, SQLType sqlType) throws SQLException {
		impl.registerOutParameter(parameterName, sqlType);
	}

	@Override
	public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException {
		impl.registerOutParameter(parameterIndex, sqlType, typeName);
	}

	@Override
	public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException {
		impl.registerOutParameter(parameterIndex, sqlType, scale);
	}

	@Override
	public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException {
		impl.registerOutParameter(parameterIndex, sqlType);
	}

	@Override
	public void registerOutParameter(int parameterIndex, SQLType sqlType, String typeName) throws SQLException {
		impl.registerOutParameter(parameterIndex, sqlType, typeName);
	}

	@Override
	public void registerOutParameter(int parameterIndex, SQLType sqlType, int scale) throws SQLException {
		impl.registerOutParameter(parameterIndex, sqlType, scale);
	}

	@Override
	public void registerOutParameter(int parameterIndex, SQLType sqlType) throws SQLException {
		impl.registerOutParameter(parameterIndex, sqlType);
	}

	@Override
	public void setAsciiStream(String parameterName, java.io.InputStream x, int length) throws SQLException {
		impl.setAsciiStream(parameterName, x, length);
	}

	@Override
	public void setAsciiStream(String parameterName, java.io.InputStream x, long length) throws SQLException {
		impl.setAsciiStream(parameterName, x, length);
	}

	@Override
	public void setAsciiStream(String parameterName, java.io.InputStream x) throws SQLException {
		impl.setAsciiStream(parameterName, x);
	}

	@Override
	public void setBigDecimal(String parameterName, java.math.BigDecimal x) throws SQLException {
		impl.setBigDecimal(parameterName, x);
	}

	@Override
	public void setBinaryStream(String parameterName, java.io.InputStream x, int length) throws SQLException {
		impl.setBinaryStream(parameterName, x, length);
	}

	@Override
	public void setBinaryStream(String parameterName, java.io.InputStream x, long length) throws SQLException {
		impl.setBinaryStream(parameterName, x, length);
	}

	@Override
	public void setBinaryStream(String parameterName, java.io.InputStream x) throws SQLException {
		impl.setBinaryStream(parameterName, x);
	}

	@Override
	public void setBlob(String parameterName, java.io.InputStream inputStream, long length) throws SQLException {
		impl.setBlob(parameterName, inputStream, length);
	}

	@Override
	public void setBlob(String parameterName, java.io.InputStream inputStream) throws SQLException {
		impl.setBlob(parameterName, inputStream);
	}

	@Override
	public void setBlob(String parameterName, Blob x) throws SQLException {
		impl.setBlob(parameterName, x);
	}

	@Override
	public void setBoolean(String parameterName, boolean x) throws SQLException {
		impl.setBoolean(parameterName, x);
	}

	@Override
	public void setByte(String parameterName, byte x) throws SQLException {
		impl.setByte(parameterName, x);
	}

	@Override
	public void setBytes(String parameterName, byte[] x) throws SQLException {
		impl.setBytes(parameterName, x);
	}

	@Override
	public void setCharacterStream(String parameterName, java.io.Reader reader, int length) throws SQLException {
		impl.setCharacterStream(parameterName, reader, length);
	}

	@Override
	public void setCharacterStream(String parameterName, java.io.Reader reader, long length) throws SQLException {
		impl.setCharacterStream(parameterName, reader, length);
	}

	@Override
	public void setCharacterStream(String parameterName, java.io.Reader reader) throws SQLException {
		impl.setCharacterStream(parameterName, reader);
	}

	@Override
	public void setClob(String parameterName, java.io.Reader reader, long length) throws SQLException {
		impl.setClob(parameterName, reader, length);
	}

	@Override
	public void setClob(String parameterName, java.io.Reader reader) throws SQLException {
		impl.setClob(parameterName, reader);
	}

	@Override
	public void setClob(String parameterName, Clob x) throws SQLException {
		impl.setClob(parameterName, x);
	}

	@Override
	public void setDate(String parameterName, Date x, java.util.Calendar cal) throws SQLException {
		impl.setDate(parameterName, x, cal);
	}

	@Override
	public void setDate(String parameterName, Date x) throws SQLException {
		impl.setDate(parameterName, x);
	}

	@Override
	public void setDouble(String parameterName, double x) throws SQLException {
		impl.setDouble(parameterName, x);
	}

	@Override
	public void setFloat(String parameterName, float x) throws SQLException {
		impl.setFloat(parameterName, x);
	}

	@Override
	public void setInt(String parameterName, int x) throws SQLException {
		impl.setInt(parameterName, x);
	}

	@Override
	public void setLong(String parameterName, long x) throws SQLException {
		impl.setLong(parameterName, x);
	}

	@Override
	public void setNCharacterStream(String parameterName, java.io.Reader value, long length) throws SQLException {
		impl.setNCharacterStream(parameterName, value, length);
	}

	@Override
	public void setNCharacterStream(String parameterName, java.io.Reader value) throws SQLException {
		impl.setNCharacterStream(parameterName, value);
	}

	@Override
	public void setNClob(String parameterName, java.io.Reader reader, long length) throws SQLException {
		impl.setNClob(parameterName, reader, length);
	}

	@Override
	public void setNClob(String parameterName, java.io.Reader reader) throws SQLException {
		impl.setNClob(parameterName, reader);
	}

	@Override
	public void setNClob(String parameterName, NClob value) throws SQLException {
		impl.setNClob(parameterName, value);
	}

	@Override
	public void setNString(String parameterName, String value) throws SQLException {
		impl.setNString(parameterName, value);
	}

	@Override
	public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
		impl.setNull(parameterName, sqlType, typeName);
	}

	@Override
	public void setNull(String parameterName, int sqlType) throws SQLException {
		impl.setNull(parameterName, sqlType);
	}

	@Override
	public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException {
		impl.setObject(parameterName, x, targetSqlType, scale);
	}

	@Override
	public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException {
		impl.setObject(parameterName, x, targetSqlType);
	}

	@Override
	public void setObject(String parameterName, Object x, SQLType targetSqlType, int scaleOrLength) throws SQLException {
		impl.setObject(parameterName, x, targetSqlType, scaleOrLength);
	}

	@Override
	public void setObject(String parameterName, Object x, SQLType targetSqlType) throws SQLException {
		impl.setObject(parameterName, x, targetSqlType);
	}

	@Override
	public void setObject(String parameterName, Object x) throws SQLException {
		impl.setObject(parameterName, x);
	}

	@Override
	public void setRowId(String parameterName, RowId x) throws SQLException {
		impl.setRowId(parameterName, x);
	}

	@Override
	public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException {
		impl.setSQLXML(parameterName, xmlObject);
	}

	@Override
	public void setShort(String parameterName, short x) throws SQLException {
		impl.setShort(parameterName, x);
	}

	@Override
	public void setString(String parameterName, String x) throws SQLException {
		impl.setString(parameterName, x);
	}

	@Override
	public void setTime(String parameterName, Time x, java.util.Calendar cal) throws SQLException {
		impl.setTime(parameterName, x, cal);
	}

	@Override
	public void setTime(String parameterName, Time x) throws SQLException {
		impl.setTime(parameterName, x);
	}

	@Override
	public void setTimestamp(String parameterName, Timestamp x, java.util.Calendar cal) throws SQLException {
		impl.setTimestamp(parameterName, x, cal);
	}

	@Override
	public void setTimestamp(String parameterName, Timestamp x) throws SQLException {
		impl.setTimestamp(parameterName, x);
	}

	@Override
	public void setURL(String parameterName, java.net.URL val) throws SQLException {
		impl.setURL(parameterName, val);
	}

	@Override
	public boolean wasNull() throws SQLException {
		return impl.wasNull();
	}
}
