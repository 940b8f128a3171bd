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
	public void setFloat(int p0, float p1) throws SQLException {
		impl.setFloat(p0, p1);
	}

	@Override
	public void setInt(int p0, int p1) throws SQLException {
		impl.setInt(p0, p1);
	}

	@Override
	public void setLong(int p0, long p1) throws SQLException {
		impl.setLong(p0, p1);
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
