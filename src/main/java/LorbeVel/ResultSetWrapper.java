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
	public boolean absolute(int row) throws SQLException {
		return impl.absolute(row);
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
	public int findColumn(String columnLabel) throws SQLException {
		return impl.findColumn(columnLabel);
	}

	@Override
	public boolean first() throws SQLException {
		return impl.first();
	}

	@Override
	public Array getArray(String columnLabel) throws SQLException {
		return impl.getArray(columnLabel);
	}

	@Override
	public Array getArray(int columnIndex) throws SQLException {
		return impl.getArray(columnIndex);
	}

	@Override
	public java.io.InputStream getAsciiStream(String columnLabel) throws SQLException {
		return impl.getAsciiStream(columnLabel);
	}

	@Override
	public java.io.InputStream getAsciiStream(int columnIndex) throws SQLException {
		return impl.getAsciiStream(columnIndex);
	}

	@Override
	public java.math.BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
		return impl.getBigDecimal(columnLabel, scale);
	}

	@Override
	public java.math.BigDecimal getBigDecimal(String columnLabel) throws SQLException {
		return impl.getBigDecimal(columnLabel);
	}

	@Override
	public java.math.BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
		return impl.getBigDecimal(columnIndex, scale);
	}

	@Override
	public java.math.BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		return impl.getBigDecimal(columnIndex);
	}

	@Override
	public java.io.InputStream getBinaryStream(String columnLabel) throws SQLException {
		return impl.getBinaryStream(columnLabel);
	}

	@Override
	public java.io.InputStream getBinaryStream(int columnIndex) throws SQLException {
		return impl.getBinaryStream(columnIndex);
	}

	@Override
	public Blob getBlob(String columnLabel) throws SQLException {
		return impl.getBlob(columnLabel);
	}

	@Override
	public Blob getBlob(int columnIndex) throws SQLException {
		return impl.getBlob(columnIndex);
	}

	@Override
	public boolean getBoolean(String columnLabel) throws SQLException {
		return impl.getBoolean(columnLabel);
	}

	@Override
	public boolean getBoolean(int columnIndex) throws SQLException {
		return impl.getBoolean(columnIndex);
	}

	@Override
	public byte getByte(String columnLabel) throws SQLException {
		return impl.getByte(columnLabel);
	}

	@Override
	public byte getByte(int columnIndex) throws SQLException {
		return impl.getByte(columnIndex);
	}

	@Override
	public byte[] getBytes(String columnLabel) throws SQLException {
		return impl.getBytes(columnLabel);
	}

	@Override
	public byte[] getBytes(int columnIndex) throws SQLException {
		return impl.getBytes(columnIndex);
	}

	@Override
	public java.io.Reader getCharacterStream(String columnLabel) throws SQLException {
		return impl.getCharacterStream(columnLabel);
	}

	@Override
	public java.io.Reader getCharacterStream(int columnIndex) throws SQLException {
		return impl.getCharacterStream(columnIndex);
	}

	@Override
	public Clob getClob(String columnLabel) throws SQLException {
		return impl.getClob(columnLabel);
	}

	@Override
	public Clob getClob(int columnIndex) throws SQLException {
		return impl.getClob(columnIndex);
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
	public Date getDate(String columnLabel, java.util.Calendar cal) throws SQLException {
		return impl.getDate(columnLabel, cal);
	}

	@Override
	public Date getDate(String columnLabel) throws SQLException {
		return impl.getDate(columnLabel);
	}

	@Override
	public Date getDate(int columnIndex, java.util.Calendar cal) throws SQLException {
		return impl.getDate(columnIndex, cal);
	}

	@Override
	public Date getDate(int columnIndex) throws SQLException {
		return impl.getDate(columnIndex);
	}

	@Override
	public double getDouble(String columnLabel) throws SQLException {
		return impl.getDouble(columnLabel);
	}

	@Override
	public double getDouble(int columnIndex) throws SQLException {
		return impl.getDouble(columnIndex);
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
	public float getFloat(String columnLabel) throws SQLException {
		return impl.getFloat(columnLabel);
	}

	@Override
	public float getFloat(int columnIndex) throws SQLException {
		return impl.getFloat(columnIndex);
	}

	@Override
	public int getHoldability() throws SQLException {
		return impl.getHoldability();
	}

	@Override
	public int getInt(String columnLabel) throws SQLException {
		return impl.getInt(columnLabel);
	}

	@Override
	public int getInt(int columnIndex) throws SQLException {
		return impl.getInt(columnIndex);
	}

	@Override
	public long getLong(String columnLabel) throws SQLException {
		return impl.getLong(columnLabel);
	}

	@Override
	public long getLong(int columnIndex) throws SQLException {
		return impl.getLong(columnIndex);
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		return impl.getMetaData();
	}

	@Override
	public java.io.Reader getNCharacterStream(String columnLabel) throws SQLException {
		return impl.getNCharacterStream(columnLabel);
	}

	@Override
	public java.io.Reader getNCharacterStream(int columnIndex) throws SQLException {
		return impl.getNCharacterStream(columnIndex);
	}

	@Override
	public NClob getNClob(String columnLabel) throws SQLException {
		return impl.getNClob(columnLabel);
	}

	@Override
	public NClob getNClob(int columnIndex) throws SQLException {
		return impl.getNClob(columnIndex);
	}

	@Override
	public String getNString(String columnLabel) throws SQLException {
		return impl.getNString(columnLabel);
	}

	@Override
	public String getNString(int columnIndex) throws SQLException {
		return impl.getNString(columnIndex);
	}

	@Override
	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
		return impl.getObject(columnLabel, type);
	}

	@Override
	public Object getObject(String columnLabel, java.util.Map<String, Class<?>> map) throws SQLException {
		return impl.getObject(columnLabel, map);
	}

	@Override
	public Object getObject(String columnLabel) throws SQLException {
		return impl.getObject(columnLabel);
	}

	@Override
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		return impl.getObject(columnIndex, type);
	}

	@Override
	public Object getObject(int columnIndex, java.util.Map<String, Class<?>> map) throws SQLException {
		return impl.getObject(columnIndex, map);
	}

	@Override
	public Object getObject(int columnIndex) throws SQLException {
		return impl.getObject(columnIndex);
	}

	@Override
	public Ref getRef(String columnLabel) throws SQLException {
		return impl.getRef(columnLabel);
	}

	@Override
	public Ref getRef(int columnIndex) throws SQLException {
		return impl.getRef(columnIndex);
	}

	@Override
	public int getRow() throws SQLException {
		return impl.getRow();
	}

	@Override
	public RowId getRowId(String columnLabel) throws SQLException {
		return impl.getRowId(columnLabel);
	}

	@Override
	public RowId getRowId(int columnIndex) throws SQLException {
		return impl.getRowId(columnIndex);
	}

	@Override
	public SQLXML getSQLXML(String columnLabel) throws SQLException {
		return impl.getSQLXML(columnLabel);
	}

	@Override
	public SQLXML getSQLXML(int columnIndex) throws SQLException {
		return impl.getSQLXML(columnIndex);
	}

	@Override
	public short getShort(String columnLabel) throws SQLException {
		return impl.getShort(columnLabel);
	}

	@Override
	public short getShort(int columnIndex) throws SQLException {
		return impl.getShort(columnIndex);
	}

	@Override
	public Statement getStatement() throws SQLException {
		return impl.getStatement();
	}

	@Override
	public String getString(String columnLabel) throws SQLException {
		return impl.getString(columnLabel);
	}

	@Override
	public String getString(int columnIndex) throws SQLException {
		return impl.getString(columnIndex);
	}

	@Override
	public Time getTime(String columnLabel, java.util.Calendar cal) throws SQLException {
		return impl.getTime(columnLabel, cal);
	}

	@Override
	public Time getTime(String columnLabel) throws SQLException {
		return impl.getTime(columnLabel);
	}

	@Override
	public Time getTime(int columnIndex, java.util.Calendar cal) throws SQLException {
		return impl.getTime(columnIndex, cal);
	}

	@Override
	public Time getTime(int columnIndex) throws SQLException {
		return impl.getTime(columnIndex);
	}

	@Override
	public Timestamp getTimestamp(String columnLabel, java.util.Calendar cal) throws SQLException {
		return impl.getTimestamp(columnLabel, cal);
	}

	@Override
	public Timestamp getTimestamp(String columnLabel) throws SQLException {
		return impl.getTimestamp(columnLabel);
	}

	@Override
	public Timestamp getTimestamp(int columnIndex, java.util.Calendar cal) throws SQLException {
		return impl.getTimestamp(columnIndex, cal);
	}

	@Override
	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		return impl.getTimestamp(columnIndex);
	}

	@Override
	public int getType() throws SQLException {
		return impl.getType();
	}

	@Override
	public java.net.URL getURL(String columnLabel) throws SQLException {
		return impl.getURL(columnLabel);
	}

	@Override
	public java.net.URL getURL(int columnIndex) throws SQLException {
		return impl.getURL(columnIndex);
	}

	@Override
	public java.io.InputStream getUnicodeStream(String columnLabel) throws SQLException {
		return impl.getUnicodeStream(columnLabel);
	}

	@Override
	public java.io.InputStream getUnicodeStream(int columnIndex) throws SQLException {
		return impl.getUnicodeStream(columnIndex);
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
	public boolean relative(int rows) throws SQLException {
		return impl.relative(rows);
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
	public void setFetchDirection(int direction) throws SQLException {
		impl.setFetchDirection(direction);
	}

	@Override
	public void setFetchSize(int rows) throws SQLException {
		impl.setFetchSize(rows);
	}

	@Override
	public void updateArray(String columnLabel, Array x) throws SQLException {
		impl.updateArray(columnLabel, x);
	}

	@Override
	public void updateArray(int columnIndex, Array x) throws SQLException {
		impl.updateArray(columnIndex, x);
	}

	@Override
	public void updateAsciiStream(String columnLabel, java.io.InputStream x, int length) throws SQLException {
		impl.updateAsciiStream(columnLabel, x, length);
	}

	@Override
	public void updateAsciiStream(String columnLabel, java.io.InputStream x, long length) throws SQLException {
		impl.updateAsciiStream(columnLabel, x, length);
	}

	@Override
	public void updateAsciiStream(String columnLabel, java.io.InputStream x) throws SQLException {
		impl.updateAsciiStream(columnLabel, x);
	}

	@Override
	public void updateAsciiStream(int columnIndex, java.io.InputStream x, int length) throws SQLException {
		impl.updateAsciiStream(columnIndex, x, length);
	}

	@Override
	public void updateAsciiStream(int columnIndex, java.io.InputStream x, long length) throws SQLException {
		impl.updateAsciiStream(columnIndex, x, length);
	}

	@Override
	public void updateAsciiStream(int columnIndex, java.io.InputStream x) throws SQLException {
		impl.updateAsciiStream(columnIndex, x);
	}

	@Override
	public void updateBigDecimal(String columnLabel, java.math.BigDecimal x) throws SQLException {
		impl.updateBigDecimal(columnLabel, x);
	}

	@Override
	public void updateBigDecimal(int columnIndex, java.math.BigDecimal x) throws SQLException {
		impl.updateBigDecimal(columnIndex, x);
	}

	@Override
	public void updateBinaryStream(String columnLabel, java.io.InputStream x, int length) throws SQLException {
		impl.updateBinaryStream(columnLabel, x, length);
	}

	@Override
	public void updateBinaryStream(String columnLabel, java.io.InputStream x, long length) throws SQLException {
		impl.updateBinaryStream(columnLabel, x, length);
	}

	@Override
	public void updateBinaryStream(String columnLabel, java.io.InputStream x) throws SQLException {
		impl.updateBinaryStream(columnLabel, x);
	}

	@Override
	public void updateBinaryStream(int columnIndex, java.io.InputStream x, int length) throws SQLException {
		impl.updateBinaryStream(columnIndex, x, length);
	}

	@Override
	public void updateBinaryStream(int columnIndex, java.io.InputStream x, long length) throws SQLException {
		impl.updateBinaryStream(columnIndex, x, length);
	}

	@Override
	public void updateBinaryStream(int columnIndex, java.io.InputStream x) throws SQLException {
		impl.updateBinaryStream(columnIndex, x);
	}

	@Override
	public void updateBlob(String columnLabel, java.io.InputStream inputStream, long length) throws SQLException {
		impl.updateBlob(columnLabel, inputStream, length);
	}

	@Override
	public void updateBlob(String columnLabel, java.io.InputStream inputStream) throws SQLException {
		impl.updateBlob(columnLabel, inputStream);
	}

	@Override
	public void updateBlob(String columnLabel, Blob x) throws SQLException {
		impl.updateBlob(columnLabel, x);
	}

	@Override
	public void updateBlob(int columnIndex, java.io.InputStream inputStream, long length) throws SQLException {
		impl.updateBlob(columnIndex, inputStream, length);
	}

	@Override
	public void updateBlob(int columnIndex, java.io.InputStream inputStream) throws SQLException {
		impl.updateBlob(columnIndex, inputStream);
	}

	@Override
	public void updateBlob(int columnIndex, Blob x) throws SQLException {
		impl.updateBlob(columnIndex, x);
	}

	@Override
	public void updateBoolean(String columnLabel, boolean x) throws SQLException {
		impl.updateBoolean(columnLabel, x);
	}

	@Override
	public void updateBoolean(int columnIndex, boolean x) throws SQLException {
		impl.updateBoolean(columnIndex, x);
	}

	@Override
	public void updateByte(String columnLabel, byte x) throws SQLException {
		impl.updateByte(columnLabel, x);
	}

	@Override
	public void updateByte(int columnIndex, byte x) throws SQLException {
		impl.updateByte(columnIndex, x);
	}

	@Override
	public void updateBytes(String columnLabel, byte[] x) throws SQLException {
		impl.updateBytes(columnLabel, x);
	}

	@Override
	public void updateBytes(int columnIndex, byte[] x) throws SQLException {
		impl.updateBytes(columnIndex, x);
	}

	@Override
	public void updateCharacterStream(String columnLabel, java.io.Reader reader, int length) throws SQLException {
		impl.updateCharacterStream(columnLabel, reader, length);
	}

	@Override
	public void updateCharacterStream(String columnLabel, java.io.Reader reader, long length) throws SQLException {
		impl.updateCharacterStream(columnLabel, reader, length);
	}

	@Override
	public void updateCharacterStream(String columnLabel, java.io.Reader reader) throws SQLException {
		impl.updateCharacterStream(columnLabel, reader);
	}

	@Override
	public void updateCharacterStream(int columnIndex, java.io.Reader x, int length) throws SQLException {
		impl.updateCharacterStream(columnIndex, x, length);
	}

	@Override
	public void updateCharacterStream(int columnIndex, java.io.Reader x, long length) throws SQLException {
		impl.updateCharacterStream(columnIndex, x, length);
	}

	@Override
	public void updateCharacterStream(int columnIndex, java.io.Reader x) throws SQLException {
		impl.updateCharacterStream(columnIndex, x);
	}

	@Override
	public void updateClob(String columnLabel, java.io.Reader reader, long length) throws SQLException {
		impl.updateClob(columnLabel, reader, length);
	}

	@Override
	public void updateClob(String columnLabel, java.io.Reader reader) throws SQLException {
		impl.updateClob(columnLabel, reader);
	}

	@Override
	public void updateClob(String columnLabel, Clob x) throws SQLException {
		impl.updateClob(columnLabel, x);
	}

	@Override
	public void updateClob(int columnIndex, java.io.Reader reader, long length) throws SQLException {
		impl.updateClob(columnIndex, reader, length);
	}

	@Override
	public void updateClob(int columnIndex, java.io.Reader reader) throws SQLException {
		impl.updateClob(columnIndex, reader);
	}

	@Override
	public void updateClob(int columnIndex, Clob x) throws SQLException {
		impl.updateClob(columnIndex, x);
	}

	@Override
	public void updateDate(String columnLabel, Date x) throws SQLException {
		impl.updateDate(columnLabel, x);
	}

	@Override
	public void updateDate(int columnIndex, Date x) throws SQLException {
		impl.updateDate(columnIndex, x);
	}

	@Override
	public void updateDouble(String columnLabel, double x) throws SQLException {
		impl.updateDouble(columnLabel, x);
	}

	@Override
	public void updateDouble(int columnIndex, double x) throws SQLException {
		impl.updateDouble(columnIndex, x);
	}

	@Override
	public void updateFloat(String columnLabel, float x) throws SQLException {
		impl.updateFloat(columnLabel, x);
	}

	@Override
	public void updateFloat(int columnIndex, float x) throws SQLException {
		impl.updateFloat(columnIndex, x);
	}

	@Override
	public void updateInt(String columnLabel, int x) throws SQLException {
		impl.updateInt(columnLabel, x);
	}

	@Override
	public void updateInt(int columnIndex, int x) throws SQLException {
		impl.updateInt(columnIndex, x);
	}

	@Override
	public void updateLong(String columnLabel, long x) throws SQLException {
		impl.updateLong(columnLabel, x);
	}

	@Override
	public void updateLong(int columnIndex, long x) throws SQLException {
		impl.updateLong(columnIndex, x);
	}

	@Override
	public void updateNCharacterStream(String columnLabel, java.io.Reader reader, long length) throws SQLException {
		impl.updateNCharacterStream(columnLabel, reader, length);
	}

	@Override
	public void updateNCharacterStream(String columnLabel, java.io.Reader reader) throws SQLException {
		impl.updateNCharacterStream(columnLabel, reader);
	}

	@Override
	public void updateNCharacterStream(int columnIndex, java.io.Reader x, long length) throws SQLException {
		impl.updateNCharacterStream(columnIndex, x, length);
	}

	@Override
	public void updateNCharacterStream(int columnIndex, java.io.Reader x) throws SQLException {
		impl.updateNCharacterStream(columnIndex, x);
	}

	@Override
	public void updateNClob(String columnLabel, java.io.Reader reader, long length) throws SQLException {
		impl.updateNClob(columnLabel, reader, length);
	}

	@Override
	public void updateNClob(String columnLabel, java.io.Reader reader) throws SQLException {
		impl.updateNClob(columnLabel, reader);
	}

	@Override
	public void updateNClob(String columnLabel, NClob nClob) throws SQLException {
		impl.updateNClob(columnLabel, nClob);
	}

	@Override
	public void updateNClob(int columnIndex, java.io.Reader reader, long length) throws SQLException {
		impl.updateNClob(columnIndex, reader, length);
	}

	@Override
	public void updateNClob(int columnIndex, java.io.Reader reader) throws SQLException {
		impl.updateNClob(columnIndex, reader);
	}

	@Override
	public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
		impl.updateNClob(columnIndex, nClob);
	}

	@Override
	public void updateNString(String columnLabel, String nString) throws SQLException {
		impl.updateNString(columnLabel, nString);
	}

	@Override
	public void updateNString(int columnIndex, String nString) throws SQLException {
		impl.updateNString(columnIndex, nString);
	}

	@Override
	public void updateNull(String columnLabel) throws SQLException {
		impl.updateNull(columnLabel);
	}

	@Override
	public void updateNull(int columnIndex) throws SQLException {
		impl.updateNull(columnIndex);
	}

	@Override
	public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
		impl.updateObject(columnLabel, x, scaleOrLength);
	}

	@Override
	public void updateObject(String columnLabel, Object x, SQLType targetSqlType, int scaleOrLength) throws SQLException {
		impl.updateObject(columnLabel, x, targetSqlType, scaleOrLength);
	}

	@Override
	public void updateObject(String columnLabel, Object x, SQLType targetSqlType) throws SQLException {
		impl.updateObject(columnLabel, x, targetSqlType);
	}

	@Override
	public void updateObject(String columnLabel, Object x) throws SQLException {
		impl.updateObject(columnLabel, x);
	}

	@Override
	public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
		impl.updateObject(columnIndex, x, scaleOrLength);
	}

	@Override
	public void updateObject(int columnIndex, Object x, SQLType targetSqlType, int scaleOrLength) throws SQLException {
		impl.updateObject(columnIndex, x, targetSqlType, scaleOrLength);
	}

	@Override
	public void updateObject(int columnIndex, Object x, SQLType targetSqlType) throws SQLException {
		impl.updateObject(columnIndex, x, targetSqlType);
	}

	@Override
	public void updateObject(int columnIndex, Object x) throws SQLException {
		impl.updateObject(columnIndex, x);
	}

	@Override
	public void updateRef(String columnLabel, Ref x) throws SQLException {
		impl.updateRef(columnLabel, x);
	}

	@Override
	public void updateRef(int columnIndex, Ref x) throws SQLException {
		impl.updateRef(columnIndex, x);
	}

	@Override
	public void updateRow() throws SQLException {
		impl.updateRow();
	}

	@Override
	public void updateRowId(String columnLabel, RowId x) throws SQLException {
		impl.updateRowId(columnLabel, x);
	}

	@Override
	public void updateRowId(int columnIndex, RowId x) throws SQLException {
		impl.updateRowId(columnIndex, x);
	}

	@Override
	public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException {
		impl.updateSQLXML(columnLabel, xmlObject);
	}

	@Override
	public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException {
		impl.updateSQLXML(columnIndex, xmlObject);
	}

	@Override
	public void updateShort(String columnLabel, short x) throws SQLException {
		impl.updateShort(columnLabel, x);
	}

	@Override
	public void updateShort(int columnIndex, short x) throws SQLException {
		impl.updateShort(columnIndex, x);
	}

	@Override
	public void updateString(String columnLabel, String x) throws SQLException {
		impl.updateString(columnLabel, x);
	}

	@Override
	public void updateString(int columnIndex, String x) throws SQLException {
		impl.updateString(columnIndex, x);
	}

	@Override
	public void updateTime(String columnLabel, Time x) throws SQLException {
		impl.updateTime(columnLabel, x);
	}

	@Override
	public void updateTime(int columnIndex, Time x) throws SQLException {
		impl.updateTime(columnIndex, x);
	}

	@Override
	public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
		impl.updateTimestamp(columnLabel, x);
	}

	@Override
	public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
		impl.updateTimestamp(columnIndex, x);
	}

	@Override
	public boolean wasNull() throws SQLException {
		return impl.wasNull();
	}
}
