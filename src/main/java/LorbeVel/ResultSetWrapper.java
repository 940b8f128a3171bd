package LorbeVel;

import java.sql.*;

/**
 * The result set the driver hands out: stands in front of the driver's own ResultSet object and passes
 * every call to it; unwrap and isWrapperFor look through to that object.
 */
public class ResultSetWrapper implements ResultSet, ProxyWrapper {
	private final ResultSet impl;

	public ResultSetWrapper(ResultSet impl) {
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
	public boolean absolute(int p0) throws SQLException {
		return impl.absolute(p0);
	}

	@Override
	public void afterLast() throws SQLException {
		impl.afterLast();
	}

	@Override
	public void beforeFirst() throws SQLException {
		impl.beforeFirst();
	}

	@Override
	public void cancelRowUpdates() throws SQLException {
		impl.cancelRowUpdates();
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
	public void deleteRow() throws SQLException {
		impl.deleteRow();
	}

	@Override
	public int findColumn(String p0) throws SQLException {
		return impl.findColumn(p0);
	}

	@Override
	public boolean first() throws SQLException {
		return impl.first();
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
	public java.io.InputStream getAsciiStream(String p0) throws SQLException {
		return impl.getAsciiStream(p0);
	}

	@Override
	public java.io.InputStream getAsciiStream(int p0) throws SQLException {
		return impl.getAsciiStream(p0);
	}

	@Override
	public java.math.BigDecimal getBigDecimal(String p0, int p1) throws SQLException {
		return impl.getBigDecimal(p0, p1);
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
	public java.io.InputStream getBinaryStream(String p0) throws SQLException {
		return impl.getBinaryStream(p0);
	}

	@Override
	public java.io.InputStream getBinaryStream(int p0) throws SQLException {
		return impl.getBinaryStream(p0);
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
	public int getConcurrency() throws SQLException {
		return impl.getConcurrency();
	}

	@Override
	public String getCursorName() throws SQLException {
		return impl.getCursorName();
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
	public int getFetchDirection() throws SQLException {
		return impl.getFetchDirection();
	}

	@Override
	public int getFetchSize() throws SQLException {
		return impl.getFetchSize();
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
	public int getHoldability() throws SQLException {
		return impl.getHoldability();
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
	public ResultSetMetaData getMetaData() throws SQLException {
		return impl.getMetaData();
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
	public int getRow() throws SQLException {
		return impl.getRow();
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
	public Statement getStatement() throws SQLException {
		return impl.getStatement();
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
	public int getType() throws SQLException {
		return impl.getType();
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
	public java.io.InputStream getUnicodeStream(String p0) throws SQLException {
		return impl.getUnicodeStream(p0);
	}

	@Override
	public java.io.InputStream getUnicodeStream(int p0) throws SQLException {
		return impl.getUnicodeStream(p0);
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return impl.getWarnings();
	}

	@Override
	public void insertRow() throws SQLException {
		impl.insertRow();
	}

	@Override
	public boolean isAfterLast() throws SQLException {
		return impl.isAfterLast();
	}

	@Override
	public boolean isBeforeFirst() throws SQLException {
		return impl.isBeforeFirst();
	}

	@Override
	public boolean isClosed() throws SQLException {
		return impl.isClosed();
	}

	@Override
	public boolean isFirst() throws SQLException {
		return impl.isFirst();
	}

	@Override
	public boolean isLast() throws SQLException {
		return impl.isLast();
	}

	@Override
	public boolean last() throws SQLException {
		return impl.last();
	}

	@Override
	public void moveToCurrentRow() throws SQLException {
		impl.moveToCurrentRow();
	}

	@Override
	public void moveToInsertRow() throws SQLException {
		impl.moveToInsertRow();
	}

	@Override
	public boolean next() throws SQLException {
		return impl.next();
	}

	@Override
	public boolean previous() throws SQLException {
		return impl.previous();
	}

	@Override
	public void refreshRow() throws SQLException {
		impl.refreshRow();
	}

	@Override
	public boolean relative(int p0) throws SQLException {
		return impl.relative(p0);
	}

	@Override
	public boolean rowDeleted() throws SQLException {
		return impl.rowDeleted();
	}

	@Override
	public boolean rowInserted() throws SQLException {
		return impl.rowInserted();
	}

	@Override
	public boolean rowUpdated() throws SQLException {
		return impl.rowUpdated();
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
	public void updateArray(String p0, Array p1) throws SQLException {
		impl.updateArray(p0, p1);
	}

	@Override
	public void updateArray(int p0, Array p1) throws SQLException {
		impl.updateArray(p0, p1);
	}

	@Override
	public void updateAsciiStream(String p0, java.io.InputStream p1, int p2) throws SQLException {
		impl.updateAsciiStream(p0, p1, p2);
	}

	@Override
	public void updateAsciiStream(String p0, java.io.InputStream p1, long p2) throws SQLException {
		impl.updateAsciiStream(p0, p1, p2);
	}

	@Override
	public void updateAsciiStream(String p0, java.io.InputStream p1) throws SQLException {
		impl.updateAsciiStream(p0, p1);
	}

	@Override
	public void updateAsciiStream(int p0, java.io.InputStream p1, int p2) throws SQLException {
		impl.updateAsciiStream(p0, p1, p2);
	}

	@Override
	public void updateAsciiStream(int p0, java.io.InputStream p1, long p2) throws SQLException {
		impl.updateAsciiStream(p0, p1, p2);
	}

	@Override
	public void updateAsciiStream(int p0, java.io.InputStream p1) throws SQLException {
		impl.updateAsciiStream(p0, p1);
	}

	@Override
	public void updateBigDecimal(String p0, java.math.BigDecimal p1) throws SQLException {
		impl.updateBigDecimal(p0, p1);
	}

	@Override
	public void updateBigDecimal(int p0, java.math.BigDecimal p1) throws SQLException {
		impl.updateBigDecimal(p0, p1);
	}

	@Override
	public void updateBinaryStream(String p0, java.io.InputStream p1, int p2) throws SQLException {
		impl.updateBinaryStream(p0, p1, p2);
	}

	@Override
	public void updateBinaryStream(String p0, java.io.InputStream p1, long p2) throws SQLException {
		impl.updateBinaryStream(p0, p1, p2);
	}

	@Override
	public void updateBinaryStream(String p0, java.io.InputStream p1) throws SQLException {
		impl.updateBinaryStream(p0, p1);
	}

	@Override
	public void updateBinaryStream(int p0, java.io.InputStream p1, int p2) throws SQLException {
		impl.updateBinaryStream(p0, p1, p2);
	}

	@Override
	public void updateBinaryStream(int p0, java.io.InputStream p1, long p2) throws SQLException {
		impl.updateBinaryStream(p0, p1, p2);
	}

	@Override
	public void updateBinaryStream(int p0, java.io.InputStream p1) throws SQLException {
		impl.updateBinaryStream(p0, p1);
	}

	@Override
	public void updateBlob(String p0, java.io.InputStream p1, long p2) throws SQLException {
		impl.updateBlob(p0, p1, p2);
	}

	@Override
	public void updateBlob(String p0, java.io.InputStream p1) throws SQLException {
		impl.updateBlob(p0, p1);
	}

	@Override
	public void updateBlob(String p0, Blob p1) throws SQLException {
		impl.updateBlob(p0, p1);
	}

	@Override
	public void updateBlob(int p0, java.io.InputStream p1, long p2) throws SQLException {
		impl.updateBlob(p0, p1, p2);
	}

	@Override
	public void updateBlob(int p0, java.io.InputStream p1) throws SQLException {
		impl.updateBlob(p0, p1);
	}

	@Override
	public void updateBlob(int p0, Blob p1) throws SQLException {
		impl.updateBlob(p0, p1);
	}

	@Override
	public void updateBoolean(String p0, boolean p1) throws SQLException {
		impl.updateBoolean(p0, p1);
	}

	@Override
	public void updateBoolean(int p0, boolean p1) throws SQLException {
		impl.updateBoolean(p0, p1);
	}

	@Override
	public void updateByte(String p0, byte p1) throws SQLException {
		impl.updateByte(p0, p1);
	}

	@Override
	public void updateByte(int p0, byte p1) throws SQLException {
		impl.updateByte(p0, p1);
	}

	@Override
	public void updateBytes(String p0, byte[] p1) throws SQLException {
		impl.updateBytes(p0, p1);
	}

	@Override
	public void updateBytes(int p0, byte[] p1) throws SQLException {
		impl.updateBytes(p0, p1);
	}

	@Override
	public void updateCharacterStream(String p0, java.io.Reader p1, int p2) throws SQLException {
		impl.updateCharacterStream(p0, p1, p2);
	}

	@Override
	public void updateCharacterStream(String p0, java.io.Reader p1, long p2) throws SQLException {
		impl.updateCharacterStream(p0, p1, p2);
	}

	@Override
	public void updateCharacterStream(String p0, java.io.Reader p1) throws SQLException {
		impl.updateCharacterStream(p0, p1);
	}

	@Override
	public void updateCharacterStream(int p0, java.io.Reader p1, int p2) throws SQLException {
		impl.updateCharacterStream(p0, p1, p2);
	}

	@Override
	public void updateCharacterStream(int p0, java.io.Reader p1, long p2) throws SQLException {
		impl.updateCharacterStream(p0, p1, p2);
	}

	@Override
	public void updateCharacterStream(int p0, java.io.Reader p1) throws SQLException {
		impl.updateCharacterStream(p0, p1);
	}

	@Override
	public void updateClob(String p0, java.io.Reader p1, long p2) throws SQLException {
		impl.updateClob(p0, p1, p2);
	}

	@Override
	public void updateClob(String p0, java.io.Reader p1) throws SQLException {
		impl.updateClob(p0, p1);
	}

	@Override
	public void updateClob(String p0, Clob p1) throws SQLException {
		impl.updateClob(p0, p1);
	}

	@Override
	public void updateClob(int p0, java.io.Reader p1, long p2) throws SQLException {
		impl.updateClob(p0, p1, p2);
	}

	@Override
	public void updateClob(int p0, java.io.Reader p1) throws SQLException {
		impl.updateClob(p0, p1);
	}

	@Override
	public void updateClob(int p0, Clob p1) throws SQLException {
		impl.updateClob(p0, p1);
	}

	@Override
	public void updateDate(String p0, Date p1) throws SQLException {
		impl.updateDate(p0, p1);
	}

	@Override
	public void updateDate(int p0, Date p1) throws SQLException {
		impl.updateDate(p0, p1);
	}

	@Override
	public void updateDouble(String p0, double p1) throws SQLException {
		impl.updateDouble(p0, p1);
	}

	@Override
	public void updateDouble(int p0, double p1) throws SQLException {
		impl.updateDouble(p0, p1);
	}

	@Override
	public void updateFloat(String p0, float p1) throws SQLException {
		impl.updateFloat(p0, p1);
	}

	@Override
	public void updateFloat(int p0, float p1) throws SQLException {
		impl.updateFloat(p0, p1);
	}

	@Override
	public void updateInt(String p0, int p1) throws SQLException {
		impl.updateInt(p0, p1);
	}

	@Override
	public void updateInt(int p0, int p1) throws SQLException {
		impl.updateInt(p0, p1);
	}

	@Override
	public void updateLong(String p0, long p1) throws SQLException {
		impl.updateLong(p0, p1);
	}

	@Override
	public void updateLong(int p0, long p1) throws SQLException {
		impl.updateLong(p0, p1);
	}

	@Override
	public void updateNCharacterStream(String p0, java.io.Reader p1, long p2) throws SQLException {
		impl.updateNCharacterStream(p0, p1, p2);
	}

	@Override
	public void updateNCharacterStream(String p0, java.io.Reader p1) throws SQLException {
		impl.updateNCharacterStream(p0, p1);
	}

	@Override
	public void updateNCharacterStream(int p0, java.io.Reader p1, long p2) throws SQLException {
		impl.updateNCharacterStream(p0, p1, p2);
	}

	@Override
	public void updateNCharacterStream(int p0, java.io.Reader p1) throws SQLException {
		impl.updateNCharacterStream(p0, p1);
	}

	@Override
	public void updateNClob(String p0, java.io.Reader p1, long p2) throws SQLException {
		impl.updateNClob(p0, p1, p2);
	}

	@Override
	public void updateNClob(String p0, java.io.Reader p1) throws SQLException {
		impl.updateNClob(p0, p1);
	}

	@Override
	public void updateNClob(String p0, NClob p1) throws SQLException {
		impl.updateNClob(p0, p1);
	}

	@Override
	public void updateNClob(int p0, java.io.Reader p1, long p2) throws SQLException {
		impl.updateNClob(p0, p1, p2);
	}

	@Override
	public void updateNClob(int p0, java.io.Reader p1) throws SQLException {
		impl.updateNClob(p0, p1);
	}

	@Override
	public void updateNClob(int p0, NClob p1) throws SQLException {
		impl.updateNClob(p0, p1);
	}

	@Override
	public void updateNString(String p0, String p1) throws SQLException {
		impl.updateNString(p0, p1);
	}

	@Override
	public void updateNString(int p0, String p1) throws SQLException {
		impl.updateNString(p0, p1);
	}

	@Override
	public void updateNull(String p0) throws SQLException {
		impl.updateNull(p0);
	}

	@Override
	public void updateNull(int p0) throws SQLException {
		impl.updateNull(p0);
	}

	@Override
	public void updateObject(String p0, Object p1, int p2) throws SQLException {
		impl.updateObject(p0, p1, p2);
	}

	@Override
	public void updateObject(String p0, Object p1, SQLType p2, int p3) throws SQLException {
		impl.updateObject(p0, p1, p2, p3);
	}

	@Override
	public void updateObject(String p0, Object p1, SQLType p2) throws SQLException {
		impl.updateObject(p0, p1, p2);
	}

	@Override
	public void updateObject(String p0, Object p1) throws SQLException {
		impl.updateObject(p0, p1);
	}

	@Override
	public void updateObject(int p0, Object p1, int p2) throws SQLException {
		impl.updateObject(p0, p1, p2);
	}

	@Override
	public void updateObject(int p0, Object p1, SQLType p2, int p3) throws SQLException {
		impl.updateObject(p0, p1, p2, p3);
	}

	@Override
	public void updateObject(int p0, Object p1, SQLType p2) throws SQLException {
		impl.updateObject(p0, p1, p2);
	}

	@Override
	public void updateObject(int p0, Object p1) throws SQLException {
		impl.updateObject(p0, p1);
	}

	@Override
	public void updateRef(String p0, Ref p1) throws SQLException {
		impl.updateRef(p0, p1);
	}

	@Override
	public void updateRef(int p0, Ref p1) throws SQLException {
		impl.updateRef(p0, p1);
	}

	@Override
	public void updateRow() throws SQLException {
		impl.updateRow();
	}

	@Override
	public void updateRowId(String p0, RowId p1) throws SQLException {
		impl.updateRowId(p0, p1);
	}

	@Override
	public void updateRowId(int p0, RowId p1) throws SQLException {
		impl.updateRowId(p0, p1);
	}

	@Override
	public void updateSQLXML(String p0, SQLXML p1) throws SQLException {
		impl.updateSQLXML(p0, p1);
	}

	@Override
	public void updateSQLXML(int p0, SQLXML p1) throws SQLException {
		impl.updateSQLXML(p0, p1);
	}

	@Override
	public void updateShort(String p0, short p1) throws SQLException {
		impl.updateShort(p0, p1);
	}

	@Override
	public void updateShort(int p0, short p1) throws SQLException {
		impl.updateShort(p0, p1);
	}

	@Override
	public void updateString(String p0, String p1) throws SQLException {
		impl.updateString(p0, p1);
	}

	@Override
	public void updateString(int p0, String p1) throws SQLException {
		impl.updateString(p0, p1);
	}

	@Override
	public void updateTime(String p0, Time p1) throws SQLException {
		impl.updateTime(p0, p1);
	}

	@Override
	public void updateTime(int p0, Time p1) throws SQLException {
		impl.updateTime(p0, p1);
	}

	@Override
	public void updateTimestamp(String p0, Timestamp p1) throws SQLException {
		impl.updateTimestamp(p0, p1);
	}

	@Override
	public void updateTimestamp(int p0, Timestamp p1) throws SQLException {
		impl.updateTimestamp(p0, p1);
	}

	@Override
	public boolean wasNull() throws SQLException {
		return impl.wasNull();
	}
}
