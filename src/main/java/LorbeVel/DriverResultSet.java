package LorbeVel;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLType;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

/**
 * The JDBC result set of the driver over the rows of a result held in memory. It is read forward
 * only and is read only; values are converted to the type a getter asks for by the result's own
 * converters. Column indexes are 1-based here and 0-based in the rows.
 */
public abstract class DriverResultSet implements ResultSet {
	protected CacheResultSet rows;

	protected DriverConnection connection;

	private Statement statement;

	private ColumnSpec[] columns;

	private ResultSetMetaData metaData;

	private boolean closed;

	private boolean wasNull;

	/** 1-based number of the current row; 0 before the first row. */
	private int row;

	private boolean afterLast;

	private int maxRows;

	private int fetchSize;

	private SQLWarning warnings;

	protected DriverResultSet(CacheResultSet rows, DriverConnection connection) throws SQLException {
		this.rows = rows;
		this.connection = connection;
		try {
			this.columns = rows == null ? new ColumnSpec[0] : rows.getColumns();
		} catch (Exception e) {
			throw SqlErrors.toSqlException(e);
		}
		if (this.columns == null) {
			this.columns = new ColumnSpec[0];
		}
	}

	/** The statement that made this result; null for results of metadata calls. */
	public void setStatement(Statement statement) {
		this.statement = statement;
	}

	/** At most this many rows are read; 0 means no limit. */
	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
	}

	private void checkOpen() throws SQLException {
		if (this.closed) {
			throw SqlErrors.create("The result set is closed.");
		}
	}

	private ColumnSpec column(int columnIndex) throws SQLException {
		checkOpen();
		if (columnIndex < 1 || columnIndex > this.columns.length) {
			throw SqlErrors.create(ErrorMessage.format("{0} out of range: The '{1}' must be between {2} and {3}.",
					"Index", "columnIndex", 1, this.columns.length));
		}
		return this.columns[columnIndex - 1];
	}

	/**
	 * The value of the column in the current row, converted to the given JDBC type; Types.OTHER
	 * reads the value as the result holds it.
	 */
	protected Object read(int columnIndex, int sqlType) throws SQLException {
		column(columnIndex);
		if (this.row == 0 || this.afterLast) {
			throw SqlErrors.create("The result set is not on a row: call next() and check that it returns true.");
		}
		Object value;
		try {
			value = sqlType == Types.OTHER ? this.rows.getValue(columnIndex - 1)
					: this.rows.getValue(columnIndex - 1, sqlType);
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			throw SqlErrors.toSqlException(e);
		}
		this.wasNull = value == null;
		return value;
	}

	@Override
	public boolean next() throws SQLException {
		checkOpen();
		if (this.afterLast) {
			return false;
		}
		boolean moved;
		if (this.maxRows > 0 && this.row >= this.maxRows) {
			moved = false;
		} else {
			try {
				moved = this.rows != null && this.rows.next();
			} catch (Exception e) {
				throw SqlErrors.toSqlException(e);
			}
		}
		if (moved) {
			this.row++;
		} else {
			this.afterLast = true;
		}
		return moved;
	}

	@Override
	public void close() throws SQLException {
		if (this.closed) {
			return;
		}
		this.closed = true;
		try {
			if (this.rows != null) {
				this.rows.close();
			}
		} catch (Exception e) {
			throw SqlErrors.toSqlException(e);
		} finally {
			this.rows = null;
		}
	}

	@Override
	public boolean isClosed() throws SQLException {
		return this.closed;
	}

	@Override
	public boolean wasNull() throws SQLException {
		checkOpen();
		return this.wasNull;
	}

	@Override
	public int findColumn(String columnLabel) throws SQLException {
		checkOpen();
		for (int i = 0; i < this.columns.length; i++) {
			if (this.columns[i] != null && this.columns[i].getColumn() != null
					&& this.columns[i].getColumn().equalsIgnoreCase(columnLabel)) {
				return i + 1;
			}
		}
		throw SqlErrors.create(ErrorMessage.format("The column '{0}' was not found.", columnLabel));
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		checkOpen();
		if (this.metaData == null) {
			Column[] described = new Column[this.columns.length];
			for (int i = 0; i < this.columns.length; i++) {
				ColumnSpec spec = this.columns[i];
				described[i] = new Column(spec.getColumn(), spec.getDataType(), spec.getPrecision());
				described[i].setInfo(new ColumnInfo(spec));
			}
			this.metaData = JdbcConnection.factoryOf(this.connection).createResultSetMetaData(this.connection,
					described, null);
		}
		return this.metaData;
	}

	@Override
	public Statement getStatement() throws SQLException {
		checkOpen();
		return this.statement;
	}

	// ---- getters

	@Override
	public String getString(int columnIndex) throws SQLException {
		Object value = read(columnIndex, Types.VARCHAR);
		return value == null ? null : value.toString();
	}

	@Override
	public boolean getBoolean(int columnIndex) throws SQLException {
		Object value = read(columnIndex, Types.BOOLEAN);
		return value instanceof Boolean ? ((Boolean) value).booleanValue() : value != null && toNumber(value).intValue() != 0;
	}

	@Override
	public byte getByte(int columnIndex) throws SQLException {
		Object value = read(columnIndex, Types.INTEGER);
		return value == null ? 0 : toNumber(value).byteValue();
	}

	@Override
	public short getShort(int columnIndex) throws SQLException {
		Object value = read(columnIndex, Types.INTEGER);
		return value == null ? 0 : toNumber(value).shortValue();
	}

	@Override
	public int getInt(int columnIndex) throws SQLException {
		Object value = read(columnIndex, Types.INTEGER);
		return value == null ? 0 : toNumber(value).intValue();
	}

	@Override
	public long getLong(int columnIndex) throws SQLException {
		Object value = read(columnIndex, Types.BIGINT);
		return value == null ? 0L : toNumber(value).longValue();
	}

	@Override
	public float getFloat(int columnIndex) throws SQLException {
		Object value = read(columnIndex, Types.REAL);
		return value == null ? 0f : toNumber(value).floatValue();
	}

	@Override
	public double getDouble(int columnIndex) throws SQLException {
		Object value = read(columnIndex, Types.DOUBLE);
		return value == null ? 0d : toNumber(value).doubleValue();
	}

	@Override
	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		Object value = read(columnIndex, Types.DECIMAL);
		if (value == null || value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		return new BigDecimal(value.toString());
	}

	@Override
	@Deprecated
	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
		BigDecimal value = getBigDecimal(columnIndex);
		return value == null ? null : value.setScale(scale, RoundingMode.HALF_UP);
	}

	@Override
	public byte[] getBytes(int columnIndex) throws SQLException {
		Object value = read(columnIndex, Types.VARBINARY);
		if (value == null || value instanceof byte[]) {
			return (byte[]) value;
		}
		return value.toString().getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public Date getDate(int columnIndex) throws SQLException {
		long millis = readMillis(columnIndex, Types.DATE, null);
		return this.wasNull ? null : new Date(millis);
	}

	@Override
	public Time getTime(int columnIndex) throws SQLException {
		long millis = readMillis(columnIndex, Types.TIME, null);
		return this.wasNull ? null : new Time(millis);
	}

	@Override
	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		return readTimestamp(columnIndex, null);
	}

	@Override
	public Date getDate(int columnIndex, Calendar cal) throws SQLException {
		long millis = readMillis(columnIndex, Types.DATE, cal);
		return this.wasNull ? null : new Date(millis);
	}

	@Override
	public Time getTime(int columnIndex, Calendar cal) throws SQLException {
		long millis = readMillis(columnIndex, Types.TIME, cal);
		return this.wasNull ? null : new Time(millis);
	}

	@Override
	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
		return readTimestamp(columnIndex, cal);
	}

	@Override
	public InputStream getAsciiStream(int columnIndex) throws SQLException {
		String value = getString(columnIndex);
		return value == null ? null : new ByteArrayInputStream(value.getBytes(StandardCharsets.US_ASCII));
	}

	@Override
	@Deprecated
	public InputStream getUnicodeStream(int columnIndex) throws SQLException {
		String value = getString(columnIndex);
		return value == null ? null : new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_16BE));
	}

	@Override
	public InputStream getBinaryStream(int columnIndex) throws SQLException {
		byte[] value = getBytes(columnIndex);
		return value == null ? null : new ByteArrayInputStream(value);
	}

	@Override
	public Reader getCharacterStream(int columnIndex) throws SQLException {
		String value = getString(columnIndex);
		return value == null ? null : new StringReader(value);
	}

	@Override
	public Reader getNCharacterStream(int columnIndex) throws SQLException {
		return getCharacterStream(columnIndex);
	}

	@Override
	public String getNString(int columnIndex) throws SQLException {
		return getString(columnIndex);
	}

	@Override
	public Blob getBlob(int columnIndex) throws SQLException {
		byte[] value = getBytes(columnIndex);
		return value == null ? null : new ByteArrayBlob2(value);
	}

	@Override
	public Clob getClob(int columnIndex) throws SQLException {
		String value = getString(columnIndex);
		return value == null ? null : new ClobFromChars(value.toCharArray());
	}

	@Override
	public NClob getNClob(int columnIndex) throws SQLException {
		String value = getString(columnIndex);
		return value == null ? null : new CharArrayNClob(value.toCharArray());
	}

	/**
	 * The value as the result holds it; date and time values are given as java.sql.Date, Time or
	 * Timestamp after the column's type.
	 */
	@Override
	public Object getObject(int columnIndex) throws SQLException {
		int type = column(columnIndex).getDataType();
		switch (type) {
			case Types.DATE:
				return getDate(columnIndex);
			case Types.TIME:
				return getTime(columnIndex);
			case Types.TIMESTAMP:
			case Types.TIMESTAMP_WITH_TIMEZONE:
				return getTimestamp(columnIndex);
			default:
				Object value = read(columnIndex, Types.OTHER);
				if (value instanceof DateTimeValue) {
					return toTimestamp((DateTimeValue) value);
				}
				return value;
		}
	}

	@Override
	public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
		return getObject(columnIndex);
	}

	@Override
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		Object value;
		if (type == String.class) {
			value = getString(columnIndex);
		} else if (type == Integer.class) {
			value = getInt(columnIndex);
		} else if (type == Long.class) {
			value = getLong(columnIndex);
		} else if (type == Short.class) {
			value = getShort(columnIndex);
		} else if (type == Byte.class) {
			value = getByte(columnIndex);
		} else if (type == Double.class) {
			value = getDouble(columnIndex);
		} else if (type == Float.class) {
			value = getFloat(columnIndex);
		} else if (type == Boolean.class) {
			value = getBoolean(columnIndex);
		} else if (type == BigDecimal.class) {
			value = getBigDecimal(columnIndex);
		} else if (type == byte[].class) {
			value = getBytes(columnIndex);
		} else if (type == Date.class) {
			value = getDate(columnIndex);
		} else if (type == Time.class) {
			value = getTime(columnIndex);
		} else if (type == Timestamp.class) {
			value = getTimestamp(columnIndex);
		} else {
			value = getObject(columnIndex);
		}
		if (this.wasNull) {
			return null;
		}
		if (!type.isInstance(value)) {
			throw SqlErrors.create(ErrorMessage.format("The value of column {0} cannot be read as {1}.", columnIndex,
					type.getName()));
		}
		return type.cast(value);
	}

	@Override
	public Array getArray(int columnIndex) throws SQLException {
		Object value = read(columnIndex, Types.OTHER);
		if (value == null || value instanceof Array) {
			return (Array) value;
		}
		throw SqlErrors.create(ErrorMessage.format("The value of column {0} is not an array.", columnIndex));
	}

	@Override
	public Ref getRef(int columnIndex) throws SQLException {
		throw SqlErrors.unsupported("getRef() is not supported.");
	}

	@Override
	public URL getURL(int columnIndex) throws SQLException {
		String value = getString(columnIndex);
		if (value == null) {
			return null;
		}
		try {
			return new URL(value);
		} catch (java.net.MalformedURLException e) {
			throw new SQLException(e.getMessage(), "22000", e);
		}
	}

	@Override
	public RowId getRowId(int columnIndex) throws SQLException {
		throw SqlErrors.unsupported("getRowId() is not supported.");
	}

	@Override
	public SQLXML getSQLXML(int columnIndex) throws SQLException {
		throw SqlErrors.unsupported("getSQLXML() is not supported.");
	}

	// ---- getters by label

	@Override
	public String getString(String columnLabel) throws SQLException {
		return getString(findColumn(columnLabel));
	}

	@Override
	public boolean getBoolean(String columnLabel) throws SQLException {
		return getBoolean(findColumn(columnLabel));
	}

	@Override
	public byte getByte(String columnLabel) throws SQLException {
		return getByte(findColumn(columnLabel));
	}

	@Override
	public short getShort(String columnLabel) throws SQLException {
		return getShort(findColumn(columnLabel));
	}

	@Override
	public int getInt(String columnLabel) throws SQLException {
		return getInt(findColumn(columnLabel));
	}

	@Override
	public long getLong(String columnLabel) throws SQLException {
		return getLong(findColumn(columnLabel));
	}

	@Override
	public float getFloat(String columnLabel) throws SQLException {
		return getFloat(findColumn(columnLabel));
	}

	@Override
	public double getDouble(String columnLabel) throws SQLException {
		return getDouble(findColumn(columnLabel));
	}

	@Override
	@Deprecated
	public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
		return getBigDecimal(findColumn(columnLabel), scale);
	}

	@Override
	public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
		return getBigDecimal(findColumn(columnLabel));
	}

	@Override
	public byte[] getBytes(String columnLabel) throws SQLException {
		return getBytes(findColumn(columnLabel));
	}

	@Override
	public Date getDate(String columnLabel) throws SQLException {
		return getDate(findColumn(columnLabel));
	}

	@Override
	public Time getTime(String columnLabel) throws SQLException {
		return getTime(findColumn(columnLabel));
	}

	@Override
	public Timestamp getTimestamp(String columnLabel) throws SQLException {
		return getTimestamp(findColumn(columnLabel));
	}

	@Override
	public Date getDate(String columnLabel, Calendar cal) throws SQLException {
		return getDate(findColumn(columnLabel), cal);
	}

	@Override
	public Time getTime(String columnLabel, Calendar cal) throws SQLException {
		return getTime(findColumn(columnLabel), cal);
	}

	@Override
	public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
		return getTimestamp(findColumn(columnLabel), cal);
	}

	@Override
	public InputStream getAsciiStream(String columnLabel) throws SQLException {
		return getAsciiStream(findColumn(columnLabel));
	}

	@Override
	@Deprecated
	public InputStream getUnicodeStream(String columnLabel) throws SQLException {
		return getUnicodeStream(findColumn(columnLabel));
	}

	@Override
	public InputStream getBinaryStream(String columnLabel) throws SQLException {
		return getBinaryStream(findColumn(columnLabel));
	}

	@Override
	public Reader getCharacterStream(String columnLabel) throws SQLException {
		return getCharacterStream(findColumn(columnLabel));
	}

	@Override
	public Reader getNCharacterStream(String columnLabel) throws SQLException {
		return getNCharacterStream(findColumn(columnLabel));
	}

	@Override
	public String getNString(String columnLabel) throws SQLException {
		return getNString(findColumn(columnLabel));
	}

	@Override
	public Blob getBlob(String columnLabel) throws SQLException {
		return getBlob(findColumn(columnLabel));
	}

	@Override
	public Clob getClob(String columnLabel) throws SQLException {
		return getClob(findColumn(columnLabel));
	}

	@Override
	public NClob getNClob(String columnLabel) throws SQLException {
		return getNClob(findColumn(columnLabel));
	}

	@Override
	public Object getObject(String columnLabel) throws SQLException {
		return getObject(findColumn(columnLabel));
	}

	@Override
	public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
		return getObject(findColumn(columnLabel), map);
	}

	@Override
	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
		return getObject(findColumn(columnLabel), type);
	}

	@Override
	public Array getArray(String columnLabel) throws SQLException {
		return getArray(findColumn(columnLabel));
	}

	@Override
	public Ref getRef(String columnLabel) throws SQLException {
		return getRef(findColumn(columnLabel));
	}

	@Override
	public URL getURL(String columnLabel) throws SQLException {
		return getURL(findColumn(columnLabel));
	}

	@Override
	public RowId getRowId(String columnLabel) throws SQLException {
		return getRowId(findColumn(columnLabel));
	}

	@Override
	public SQLXML getSQLXML(String columnLabel) throws SQLException {
		return getSQLXML(findColumn(columnLabel));
	}

	// ---- cursor: forward only

	@Override
	public boolean isBeforeFirst() throws SQLException {
		checkOpen();
		return this.row == 0 && !this.afterLast;
	}

	@Override
	public boolean isAfterLast() throws SQLException {
		checkOpen();
		return this.afterLast && this.row > 0;
	}

	@Override
	public boolean isFirst() throws SQLException {
		checkOpen();
		return this.row == 1 && !this.afterLast;
	}

	@Override
	public boolean isLast() throws SQLException {
		throw SqlErrors.unsupported("isLast() is not supported on a forward only result set.");
	}

	@Override
	public void beforeFirst() throws SQLException {
		throw forwardOnly("beforeFirst");
	}

	@Override
	public void afterLast() throws SQLException {
		throw forwardOnly("afterLast");
	}

	@Override
	public boolean first() throws SQLException {
		throw forwardOnly("first");
	}

	@Override
	public boolean last() throws SQLException {
		throw forwardOnly("last");
	}

	@Override
	public boolean absolute(int row) throws SQLException {
		throw forwardOnly("absolute");
	}

	@Override
	public boolean relative(int rows) throws SQLException {
		throw forwardOnly("relative");
	}

	@Override
	public boolean previous() throws SQLException {
		throw forwardOnly("previous");
	}

	private SQLException forwardOnly(String method) {
		return SqlErrors.create(method + "() is not allowed on a forward only result set.");
	}

	@Override
	public int getRow() throws SQLException {
		checkOpen();
		return this.afterLast ? 0 : this.row;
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
	public int getType() throws SQLException {
		checkOpen();
		return ResultSet.TYPE_FORWARD_ONLY;
	}

	@Override
	public int getConcurrency() throws SQLException {
		checkOpen();
		return ResultSet.CONCUR_READ_ONLY;
	}

	@Override
	public int getHoldability() throws SQLException {
		checkOpen();
		return ResultSet.CLOSE_CURSORS_AT_COMMIT;
	}

	@Override
	public String getCursorName() throws SQLException {
		throw SqlErrors.unsupported("getCursorName() is not supported.");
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
	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		throw SqlErrors.create(ErrorMessage.format("The result set is not a wrapper for {0}.", iface.getName()));
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}

	// ---- read only: updates are refused

	private SQLException readOnly() {
		return new SQLFeatureNotSupportedException("The result set is read only.", "0A000");
	}

	@Override
	public void cancelRowUpdates() throws SQLException {
		throw readOnly();
	}

	@Override
	public void deleteRow() throws SQLException {
		throw readOnly();
	}

	@Override
	public void insertRow() throws SQLException {
		throw readOnly();
	}

	@Override
	public void moveToCurrentRow() throws SQLException {
		throw readOnly();
	}

	@Override
	public void moveToInsertRow() throws SQLException {
		throw readOnly();
	}

	@Override
	public void refreshRow() throws SQLException {
		throw readOnly();
	}

	@Override
	public boolean rowDeleted() throws SQLException {
		checkOpen();
		return false;
	}

	@Override
	public boolean rowInserted() throws SQLException {
		checkOpen();
		return false;
	}

	@Override
	public boolean rowUpdated() throws SQLException {
		checkOpen();
		return false;
	}

	@Override
	public void updateArray(String columnLabel, Array x) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateArray(int columnIndex, Array x) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateBlob(String columnLabel, Blob x) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateBlob(int columnIndex, Blob x) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateBoolean(String columnLabel, boolean x) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateBoolean(int columnIndex, boolean x) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateByte(String columnLabel, byte x) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateByte(int columnIndex, byte x) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateBytes(String columnLabel, byte[] x) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateBytes(int columnIndex, byte[] x) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateClob(String columnLabel, Reader reader) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateClob(String columnLabel, Clob x) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateClob(int columnIndex, Reader reader) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateClob(int columnIndex, Clob x) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateDate(String columnLabel, Date x) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateDate(int columnIndex, Date x) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateDouble(String columnLabel, double x) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateDouble(int columnIndex, double x) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateFloat(String columnLabel, float x) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateFloat(int columnIndex, float x) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateInt(String columnLabel, int x) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateInt(int columnIndex, int x) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateLong(String columnLabel, long x) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateLong(int columnIndex, long x) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateNClob(String columnLabel, Reader reader) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateNClob(String columnLabel, NClob nClob) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateNClob(int columnIndex, Reader reader) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateNString(String columnLabel, String nString) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateNString(int columnIndex, String nString) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateNull(String columnLabel) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateNull(int columnIndex) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateObject(String columnLabel, Object x, SQLType targetSqlType, int scaleOrLength) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateObject(String columnLabel, Object x, SQLType targetSqlType) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateObject(String columnLabel, Object x) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateObject(int columnIndex, Object x, SQLType targetSqlType, int scaleOrLength) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateObject(int columnIndex, Object x, SQLType targetSqlType) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateObject(int columnIndex, Object x) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateRef(String columnLabel, Ref x) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateRef(int columnIndex, Ref x) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateRow() throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateRowId(String columnLabel, RowId x) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateRowId(int columnIndex, RowId x) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateShort(String columnLabel, short x) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateShort(int columnIndex, short x) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateString(String columnLabel, String x) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateString(int columnIndex, String x) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateTime(String columnLabel, Time x) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateTime(int columnIndex, Time x) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
		throw readOnly();
	}

	@Override
	public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
		throw readOnly();
	}

	// ---- conversions

	private static Number toNumber(Object value) throws SQLException {
		if (value instanceof Number) {
			return (Number) value;
		}
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue() ? 1 : 0;
		}
		try {
			return new BigDecimal(value.toString().trim());
		} catch (NumberFormatException e) {
			throw new SQLException(ErrorMessage.format("The value '{0}' is not a number.", value), "22018", e);
		}
	}

	private long readMillis(int columnIndex, int sqlType, Calendar cal) throws SQLException {
		Object value = read(columnIndex, sqlType);
		if (value == null) {
			return 0L;
		}
		long millis;
		if (value instanceof DateTimeValue) {
			millis = ((DateTimeValue) value).getTime();
		} else if (value instanceof java.util.Date) {
			millis = ((java.util.Date) value).getTime();
		} else {
			millis = DateTimeValue.parse(value.toString()).getTime();
		}
		return shift(millis, cal);
	}

	private Timestamp readTimestamp(int columnIndex, Calendar cal) throws SQLException {
		Object value = read(columnIndex, Types.TIMESTAMP);
		if (value == null) {
			return null;
		}
		Timestamp stamp;
		if (value instanceof Timestamp) {
			stamp = (Timestamp) value;
		} else if (value instanceof DateTimeValue) {
			stamp = toTimestamp((DateTimeValue) value);
		} else if (value instanceof java.util.Date) {
			stamp = new Timestamp(((java.util.Date) value).getTime());
		} else {
			stamp = toTimestamp(DateTimeValue.parse(value.toString()));
		}
		if (cal != null) {
			int nanos = stamp.getNanos();
			stamp = new Timestamp(shift(stamp.getTime(), cal));
			stamp.setNanos(nanos);
		}
		return stamp;
	}

	private static Timestamp toTimestamp(DateTimeValue value) {
		Timestamp stamp = new Timestamp(value.getTime());
		stamp.setNanos(value.getNanos());
		return stamp;
	}

	/**
	 * Moves a time read in the default time zone to the same wall-clock time in the calendar's
	 * time zone.
	 */
	private static long shift(long millis, Calendar cal) {
		if (cal == null) {
			return millis;
		}
		int local = java.util.TimeZone.getDefault().getOffset(millis);
		int target = cal.getTimeZone().getOffset(millis);
		return millis + local - target;
	}
}
