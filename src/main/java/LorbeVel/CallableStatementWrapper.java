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
	public Array getArray(String p0) throws SQLException {
		return impl.getArray(p0);
	}

	@Override
	public Array getArray(int p0) throws SQLException {
		return impl.getArray(p0);
	}

	@Override
	public java.math.BigDecimal getBigDecimal(String p0) throws SQLException {
		return impl.getBigDecimal(p0);
	}

	@Override
	public java.math.BigDecimal getBigDecimal(int p0, int p1) throws SQLException {
		return impl.getBigDecimal(p0, p1);
	}

	@Override
	public java.math.BigDecimal getBigDecimal(int p0) throws SQLException {
		return impl.getBigDecimal(p0);
	}

	@Override
	public Blob getBlob(String p0) throws SQLException {
		return impl.getBlob(p0);
	}

	@Override
	public Blob getBlob(int p0) throws SQLException {
		return impl.getBlob(p0);
	}

	@Override
	public boolean getBoolean(String p0) throws SQLException {
		return impl.getBoolean(p0);
	}

	@Override
	public boolean getBoolean(int p0) throws SQLException {
		return impl.getBoolean(p0);
	}

	@Override
	public byte getByte(String p0) throws SQLException {
		return impl.getByte(p0);
	}

	@Override
	public byte getByte(int p0) throws SQLException {
		return impl.getByte(p0);
	}

	@Override
	public byte[] getBytes(String p0) throws SQLException {
		return impl.getBytes(p0);
	}

	@Override
	public byte[] getBytes(int p0) throws SQLException {
		return impl.getBytes(p0);
	}

	@Override
	public java.io.Reader getCharacterStream(String p0) throws SQLException {
		return impl.getCharacterStream(p0);
	}

	@Override
	public java.io.Reader getCharacterStream(int p0) throws SQLException {
		return impl.getCharacterStream(p0);
	}

	@Override
	public Clob getClob(String p0) throws SQLException {
		return impl.getClob(p0);
	}

	@Override
	public Clob getClob(int p0) throws SQLException {
		return impl.getClob(p0);
	}

	@Override
	public Date getDate(String p0, java.util.Calendar p1) throws SQLException {
		return impl.getDate(p0, p1);
	}

	@Override
	public Date getDate(String p0) throws SQLException {
		return impl.getDate(p0);
	}

	@Override
	public Date getDate(int p0, java.util.Calendar p1) throws SQLException {
		return impl.getDate(p0, p1);
	}

	@Override
	public Date getDate(int p0) throws SQLException {
		return impl.getDate(p0);
	}

	@Override
	public double getDouble(String p0) throws SQLException {
		return impl.getDouble(p0);
	}

	@Override
	public double getDouble(int p0) throws SQLException {
		return impl.getDouble(p0);
	}

	@Override
	public float getFloat(String p0) throws SQLException {
		return impl.getFloat(p0);
	}

	@Override
	public float getFloat(int p0) throws SQLException {
		return impl.getFloat(p0);
	}

	@Override
	public int getInt(String p0) throws SQLException {
		return impl.getInt(p0);
	}

	@Override
	public int getInt(int p0) throws SQLException {
		return impl.getInt(p0);
	}

	@Override
	public long getLong(String p0) throws SQLException {
		return impl.getLong(p0);
	}

	@Override
	public long getLong(int p0) throws SQLException {
		return impl.getLong(p0);
	}

	@Override
	public java.io.Reader getNCharacterStream(String p0) throws SQLException {
		return impl.getNCharacterStream(p0);
	}

	@Override
	public java.io.Reader getNCharacterStream(int p0) throws SQLException {
		return impl.getNCharacterStream(p0);
	}

	@Override
	public NClob getNClob(String p0) throws SQLException {
		return impl.getNClob(p0);
	}

	@Override
	public NClob getNClob(int p0) throws SQLException {
		return impl.getNClob(p0);
	}

	@Override
	public String getNString(String p0) throws SQLException {
		return impl.getNString(p0);
	}

	@Override
	public String getNString(int p0) throws SQLException {
		return impl.getNString(p0);
	}

	@Override
	public <T> T getObject(String p0, Class<T> p1) throws SQLException {
		return impl.getObject(p0, p1);
	}

	@Override
	public Object getObject(String p0, java.util.Map<String, Class<?>> p1) throws SQLException {
		return impl.getObject(p0, p1);
	}

	@Override
	public Object getObject(String p0) throws SQLException {
		return impl.getObject(p0);
	}

	@Override
	public <T> T getObject(int p0, Class<T> p1) throws SQLException {
		return impl.getObject(p0, p1);
	}

	@Override
	public Object getObject(int p0, java.util.Map<String, Class<?>> p1) throws SQLException {
		return impl.getObject(p0, p1);
	}

	@Override
	public Object getObject(int p0) throws SQLException {
		return impl.getObject(p0);
	}

	@Override
	public Ref getRef(String p0) throws SQLException {
		return impl.getRef(p0);
	}

	@Override
	public Ref getRef(int p0) throws SQLException {
		return impl.getRef(p0);
	}

	@Override
	public RowId getRowId(String p0) throws SQLException {
		return impl.getRowId(p0);
	}

	@Override
	public RowId getRowId(int p0) throws SQLException {
		return impl.getRowId(p0);
	}

	@Override
	public SQLXML getSQLXML(String p0) throws SQLException {
		return impl.getSQLXML(p0);
	}

	@Override
	public SQLXML getSQLXML(int p0) throws SQLException {
		return impl.getSQLXML(p0);
	}

	@Override
	public short getShort(String p0) throws SQLException {
		return impl.getShort(p0);
	}

	@Override
	public short getShort(int p0) throws SQLException {
		return impl.getShort(p0);
	}

	@Override
	public String getString(String p0) throws SQLException {
		return impl.getString(p0);
	}

	@Override
	public String getString(int p0) throws SQLException {
		return impl.getString(p0);
	}

	@Override
	public Time getTime(String p0, java.util.Calendar p1) throws SQLException {
		return impl.getTime(p0, p1);
	}

	@Override
	public Time getTime(String p0) throws SQLException {
		return impl.getTime(p0);
	}

	@Override
	public Time getTime(int p0, java.util.Calendar p1) throws SQLException {
		return impl.getTime(p0, p1);
	}

	@Override
	public Time getTime(int p0) throws SQLException {
		return impl.getTime(p0);
	}

	@Override
	public Timestamp getTimestamp(String p0, java.util.Calendar p1) throws SQLException {
		return impl.getTimestamp(p0, p1);
	}

	@Override
	public Timestamp getTimestamp(String p0) throws SQLException {
		return impl.getTimestamp(p0);
	}

	@Override
	public Timestamp getTimestamp(int p0, java.util.Calendar p1) throws SQLException {
		return impl.getTimestamp(p0, p1);
	}

	@Override
	public Timestamp getTimestamp(int p0) throws SQLException {
		return impl.getTimestamp(p0);
	}

	@Override
	public java.net.URL getURL(String p0) throws SQLException {
		return impl.getURL(p0);
	}

	@Override
	public java.net.URL getURL(int p0) throws SQLException {
		return impl.getURL(p0);
	}

	@Override
	public void registerOutParameter(String p0, int p1, String p2) throws SQLException {
		impl.registerOutParameter(p0, p1, p2);
	}

	@Override
	public void registerOutParameter(String p0, int p1, int p2) throws SQLException {
		impl.registerOutParameter(p0, p1, p2);
	}

	@Override
	public void registerOutParameter(String p0, int p1) throws SQLException {
		impl.registerOutParameter(p0, p1);
	}

	@Override
	public void registerOutParameter(String p0, SQLType p1, String p2) throws SQLException {
		impl.registerOutParameter(p0, p1, p2);
	}

	@Override
	public void registerOutParameter(String p0, SQLType p1, int p2) throws SQLException {
		impl.registerOutParameter(p0, p1, p2);
	}

	@Override
	public void registerOutParameter(String p0, SQLType p1) throws SQLException {
		impl.registerOutParameter(p0, p1);
	}

	@Override
	public void registerOutParameter(int p0, int p1, String p2) throws SQLException {
		impl.registerOutParameter(p0, p1, p2);
	}

	@Override
	public void registerOutParameter(int p0, int p1, int p2) throws SQLException {
		impl.registerOutParameter(p0, p1, p2);
	}

	@Override
	public void registerOutParameter(int p0, int p1) throws SQLException {
		impl.registerOutParameter(p0, p1);
	}

	@Override
	public void registerOutParameter(int p0, SQLType p1, String p2) throws SQLException {
		impl.registerOutParameter(p0, p1, p2);
	}

	@Override
	public void registerOutParameter(int p0, SQLType p1, int p2) throws SQLException {
		impl.registerOutParameter(p0, p1, p2);
	}

	@Override
	public void registerOutParameter(int p0, SQLType p1) throws SQLException {
		impl.registerOutParameter(p0, p1);
	}

	@Override
	public void setAsciiStream(String p0, java.io.InputStream p1, int p2) throws SQLException {
		impl.setAsciiStream(p0, p1, p2);
	}

	@Override
	public void setAsciiStream(String p0, java.io.InputStream p1, long p2) throws SQLException {
		impl.setAsciiStream(p0, p1, p2);
	}

	@Override
	public void setAsciiStream(String p0, java.io.InputStream p1) throws SQLException {
		impl.setAsciiStream(p0, p1);
	}

	@Override
	public void setBigDecimal(String p0, java.math.BigDecimal p1) throws SQLException {
		impl.setBigDecimal(p0, p1);
	}

	@Override
	public void setBinaryStream(String p0, java.io.InputStream p1, int p2) throws SQLException {
		impl.setBinaryStream(p0, p1, p2);
	}

	@Override
	public void setBinaryStream(String p0, java.io.InputStream p1, long p2) throws SQLException {
		impl.setBinaryStream(p0, p1, p2);
	}

	@Override
	public void setBinaryStream(String p0, java.io.InputStream p1) throws SQLException {
		impl.setBinaryStream(p0, p1);
	}

	@Override
	public void setBlob(String p0, java.io.InputStream p1, long p2) throws SQLException {
		impl.setBlob(p0, p1, p2);
	}

	@Override
	public void setBlob(String p0, java.io.InputStream p1) throws SQLException {
		impl.setBlob(p0, p1);
	}

	@Override
	public void setBlob(String p0, Blob p1) throws SQLException {
		impl.setBlob(p0, p1);
	}

	@Override
	public void setBoolean(String p0, boolean p1) throws SQLException {
		impl.setBoolean(p0, p1);
	}

	@Override
	public void setByte(String p0, byte p1) throws SQLException {
		impl.setByte(p0, p1);
	}

	@Override
	public void setBytes(String p0, byte[] p1) throws SQLException {
		impl.setBytes(p0, p1);
	}

	@Override
	public void setCharacterStream(String p0, java.io.Reader p1, int p2) throws SQLException {
		impl.setCharacterStream(p0, p1, p2);
	}

	@Override
	public void setCharacterStream(String p0, java.io.Reader p1, long p2) throws SQLException {
		impl.setCharacterStream(p0, p1, p2);
	}

	@Override
	public void setCharacterStream(String p0, java.io.Reader p1) throws SQLException {
		impl.setCharacterStream(p0, p1);
	}

	@Override
	public void setClob(String p0, java.io.Reader p1, long p2) throws SQLException {
		impl.setClob(p0, p1, p2);
	}

	@Override
	public void setClob(String p0, java.io.Reader p1) throws SQLException {
		impl.setClob(p0, p1);
	}

	@Override
	public void setClob(String p0, Clob p1) throws SQLException {
		impl.setClob(p0, p1);
	}

	@Override
	public void setDate(String p0, Date p1, java.util.Calendar p2) throws SQLException {
		impl.setDate(p0, p1, p2);
	}

	@Override
	public void setDate(String p0, Date p1) throws SQLException {
		impl.setDate(p0, p1);
	}

	@Override
	public void setDouble(String p0, double p1) throws SQLException {
		impl.setDouble(p0, p1);
	}

	@Override
	public void setFloat(String p0, float p1) throws SQLException {
		impl.setFloat(p0, p1);
	}

	@Override
	public void setInt(String p0, int p1) throws SQLException {
		impl.setInt(p0, p1);
	}

	@Override
	public void setLong(String p0, long p1) throws SQLException {
		impl.setLong(p0, p1);
	}

	@Override
	public void setNCharacterStream(String p0, java.io.Reader p1, long p2) throws SQLException {
		impl.setNCharacterStream(p0, p1, p2);
	}

	@Override
	public void setNCharacterStream(String p0, java.io.Reader p1) throws SQLException {
		impl.setNCharacterStream(p0, p1);
	}

	@Override
	public void setNClob(String p0, java.io.Reader p1, long p2) throws SQLException {
		impl.setNClob(p0, p1, p2);
	}

	@Override
	public void setNClob(String p0, java.io.Reader p1) throws SQLException {
		impl.setNClob(p0, p1);
	}

	@Override
	public void setNClob(String p0, NClob p1) throws SQLException {
		impl.setNClob(p0, p1);
	}

	@Override
	public void setNString(String p0, String p1) throws SQLException {
		impl.setNString(p0, p1);
	}

	@Override
	public void setNull(String p0, int p1, String p2) throws SQLException {
		impl.setNull(p0, p1, p2);
	}

	@Override
	public void setNull(String p0, int p1) throws SQLException {
		impl.setNull(p0, p1);
	}

	@Override
	public void setObject(String p0, Object p1, int p2, int p3) throws SQLException {
		impl.setObject(p0, p1, p2, p3);
	}

	@Override
	public void setObject(String p0, Object p1, int p2) throws SQLException {
		impl.setObject(p0, p1, p2);
	}

	@Override
	public void setObject(String p0, Object p1, SQLType p2, int p3) throws SQLException {
		impl.setObject(p0, p1, p2, p3);
	}

	@Override
	public void setObject(String p0, Object p1, SQLType p2) throws SQLException {
		impl.setObject(p0, p1, p2);
	}

	@Override
	public void setObject(String p0, Object p1) throws SQLException {
		impl.setObject(p0, p1);
	}

	@Override
	public void setRowId(String p0, RowId p1) throws SQLException {
		impl.setRowId(p0, p1);
	}

	@Override
	public void setSQLXML(String p0, SQLXML p1) throws SQLException {
		impl.setSQLXML(p0, p1);
	}

	@Override
	public void setShort(String p0, short p1) throws SQLException {
		impl.setShort(p0, p1);
	}

	@Override
	public void setString(String p0, String p1) throws SQLException {
		impl.setString(p0, p1);
	}

	@Override
	public void setTime(String p0, Time p1, java.util.Calendar p2) throws SQLException {
		impl.setTime(p0, p1, p2);
	}

	@Override
	public void setTime(String p0, Time p1) throws SQLException {
		impl.setTime(p0, p1);
	}

	@Override
	public void setTimestamp(String p0, Timestamp p1, java.util.Calendar p2) throws SQLException {
		impl.setTimestamp(p0, p1, p2);
	}

	@Override
	public void setTimestamp(String p0, Timestamp p1) throws SQLException {
		impl.setTimestamp(p0, p1);
	}

	@Override
	public void setURL(String p0, java.net.URL p1) throws SQLException {
		impl.setURL(p0, p1);
	}

	@Override
	public boolean wasNull() throws SQLException {
		return impl.wasNull();
	}
}
