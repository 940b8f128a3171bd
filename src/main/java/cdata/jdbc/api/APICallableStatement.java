package cdata.jdbc.api;

import LorbeVel.AbstractPreparedStatement;
import LorbeVel.DriverConnection;
import LorbeVel.ExprParser;
import LorbeVel.Expression;
import LorbeVel.JdbcConnection;
import LorbeVel.Node;
import LorbeVel.Param;
import LorbeVel.ParamList;
import LorbeVel.ProcedureParameters;
import LorbeVel.SqlErrors;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The callable statement of the driver: the statement runs as a stored procedure call. Named
 * parameters are passed to the procedure under their names and positional ones as p1, p2, ...;
 * output parameters are read from the row the call returns, by the parameter's name or else in the
 * order they were registered. Package-private construction; built only by the class factory.
 */
public class APICallableStatement extends AbstractPreparedStatement implements CallableStatement {
	/** Named parameters get indexes from here on, so they never meet a ? marker's index. */
	private static final int NAMED_BASE = 1 << 20;

	private final List<String> names = new ArrayList<String>();

	/** The JDBC types of the registered output parameters, by index. */
	private final TreeMap<Integer, Integer> outputs = new TreeMap<Integer, Integer>();

	private ResultSet outputRow;

	APICallableStatement(String sql, DriverConnection connection, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		super(sql, connection, resultSetType, resultSetConcurrency, resultSetHoldability,
				java.sql.Statement.NO_GENERATED_KEYS);
	}

	@Override
	protected int queryType() {
		return CALL;
	}

	/** The index a named parameter is set and read under. */
	private int slot(String parameterName) throws SQLException {
		if (parameterName == null) {
			throw new SQLException("The parameter name must not be null.");
		}
		for (int i = 0; i < this.names.size(); i++) {
			if (this.names.get(i).equalsIgnoreCase(parameterName)) {
				return NAMED_BASE + i;
			}
		}
		this.names.add(parameterName);
		return NAMED_BASE + this.names.size() - 1;
	}

	/** The values set, with named parameters under their names. */
	@Override
	protected ParamList parameters() {
		ParamList list = super.parameters();
		for (int i = 0; i < list.size(); i++) {
			Param value = list.get(i);
			int index = Integer.parseInt(value.getName().substring(1));
			if (index >= NAMED_BASE) {
				list.set(i, new Param(this.names.get(index - NAMED_BASE), value.getDataType(), value.getDirection(),
						value.getValue()));
			}
		}
		return list;
	}

	/** The declared parameters of the called procedure, made by the class factory. */
	@Override
	public ParameterMetaData getParameterMetaData() throws SQLException {
		checkOpen();
		try {
			Node call = ExprParser.parse(this.sql).getNode();
			if (call == null || call.getSchema() == null) {
				return super.getParameterMetaData();
			}
			Expression procedure = call.getSchema();
			return JdbcConnection.factoryOf(this.connection).createCallableParameterMetaData(new ProcedureParameters(
					this.connection.getProcedureParameters(procedure.getPrefix(), procedure.getSuffix(), procedure.getName())));
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			throw SqlErrors.toSqlException(e);
		}
	}

	@Override
	public boolean execute() throws SQLException {
		this.outputRow = null;
		return super.execute();
	}

	@Override
	public ResultSet executeQuery() throws SQLException {
		this.outputRow = null;
		return super.executeQuery();
	}

	@Override
	public int executeUpdate() throws SQLException {
		this.outputRow = null;
		return super.executeUpdate();
	}

	/** The row the call returned, holding the output parameters. */
	private ResultSet outputs() throws SQLException {
		if (this.outputRow == null) {
			ResultSet result = getResultSet();
			if (result == null || !result.next()) {
				throw new SQLException("The call returned no output parameters; execute the statement first.");
			}
			this.outputRow = result;
		}
		return this.outputRow;
	}

	/**
	 * The column of the output row that holds the parameter: the column named like it, else the
	 * position of the parameter among the registered output parameters.
	 */
	private int outputColumn(int parameterIndex) throws SQLException {
		ResultSet row = outputs();
		String name = parameterIndex >= NAMED_BASE ? this.names.get(parameterIndex - NAMED_BASE) : "p" + parameterIndex;
		try {
			return row.findColumn(name);
		} catch (SQLException notNamed) {
			int position = this.outputs.headMap(parameterIndex).size() + 1;
			if (!this.outputs.containsKey(parameterIndex) || position > row.getMetaData().getColumnCount()) {
				throw new SQLException("The parameter " + parameterIndex + " is not an output parameter of the call.");
			}
			return position;
		}
	}

	@Override
	public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException {
		checkOpen();
		this.outputs.put(parameterIndex, sqlType);
	}

	@Override
	public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException {
		registerOutParameter(parameterIndex, sqlType);
	}

	@Override
	public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException {
		registerOutParameter(parameterIndex, sqlType);
	}

	@Override
	public void registerOutParameter(String parameterName, int sqlType) throws SQLException {
		registerOutParameter(slot(parameterName), sqlType);
	}

	@Override
	public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException {
		registerOutParameter(slot(parameterName), sqlType);
	}

	@Override
	public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException {
		registerOutParameter(slot(parameterName), sqlType);
	}

	@Override
	public boolean wasNull() throws SQLException {
		return outputs().wasNull();
	}

	@Override
	public Array getArray(String parameterName) throws SQLException {
		return outputs().getArray(outputColumn(slot(parameterName)));
	}

	@Override
	public Array getArray(int parameterIndex) throws SQLException {
		return outputs().getArray(outputColumn(parameterIndex));
	}

	@Override
	public BigDecimal getBigDecimal(String parameterName) throws SQLException {
		return outputs().getBigDecimal(outputColumn(slot(parameterName)));
	}

	@Override
	public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException {
		return outputs().getBigDecimal(outputColumn(parameterIndex), scale);
	}

	@Override
	public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
		return outputs().getBigDecimal(outputColumn(parameterIndex));
	}

	@Override
	public Blob getBlob(String parameterName) throws SQLException {
		return outputs().getBlob(outputColumn(slot(parameterName)));
	}

	@Override
	public Blob getBlob(int parameterIndex) throws SQLException {
		return outputs().getBlob(outputColumn(parameterIndex));
	}

	@Override
	public boolean getBoolean(String parameterName) throws SQLException {
		return outputs().getBoolean(outputColumn(slot(parameterName)));
	}

	@Override
	public boolean getBoolean(int parameterIndex) throws SQLException {
		return outputs().getBoolean(outputColumn(parameterIndex));
	}

	@Override
	public byte getByte(String parameterName) throws SQLException {
		return outputs().getByte(outputColumn(slot(parameterName)));
	}

	@Override
	public byte getByte(int parameterIndex) throws SQLException {
		return outputs().getByte(outputColumn(parameterIndex));
	}

	@Override
	public byte[] getBytes(String parameterName) throws SQLException {
		return outputs().getBytes(outputColumn(slot(parameterName)));
	}

	@Override
	public byte[] getBytes(int parameterIndex) throws SQLException {
		return outputs().getBytes(outputColumn(parameterIndex));
	}

	@Override
	public Reader getCharacterStream(String parameterName) throws SQLException {
		return outputs().getCharacterStream(outputColumn(slot(parameterName)));
	}

	@Override
	public Reader getCharacterStream(int parameterIndex) throws SQLException {
		return outputs().getCharacterStream(outputColumn(parameterIndex));
	}

	@Override
	public Clob getClob(String parameterName) throws SQLException {
		return outputs().getClob(outputColumn(slot(parameterName)));
	}

	@Override
	public Clob getClob(int parameterIndex) throws SQLException {
		return outputs().getClob(outputColumn(parameterIndex));
	}

	@Override
	public Date getDate(String parameterName, Calendar cal) throws SQLException {
		return outputs().getDate(outputColumn(slot(parameterName)), cal);
	}

	@Override
	public Date getDate(String parameterName) throws SQLException {
		return outputs().getDate(outputColumn(slot(parameterName)));
	}

	@Override
	public Date getDate(int parameterIndex, Calendar cal) throws SQLException {
		return outputs().getDate(outputColumn(parameterIndex), cal);
	}

	@Override
	public Date getDate(int parameterIndex) throws SQLException {
		return outputs().getDate(outputColumn(parameterIndex));
	}

	@Override
	public double getDouble(String parameterName) throws SQLException {
		return outputs().getDouble(outputColumn(slot(parameterName)));
	}

	@Override
	public double getDouble(int parameterIndex) throws SQLException {
		return outputs().getDouble(outputColumn(parameterIndex));
	}

	@Override
	public float getFloat(String parameterName) throws SQLException {
		return outputs().getFloat(outputColumn(slot(parameterName)));
	}

	@Override
	public float getFloat(int parameterIndex) throws SQLException {
		return outputs().getFloat(outputColumn(parameterIndex));
	}

	@Override
	public int getInt(String parameterName) throws SQLException {
		return outputs().getInt(outputColumn(slot(parameterName)));
	}

	@Override
	public int getInt(int parameterIndex) throws SQLException {
		return outputs().getInt(outputColumn(parameterIndex));
	}

	@Override
	public long getLong(String parameterName) throws SQLException {
		return outputs().getLong(outputColumn(slot(parameterName)));
	}

	@Override
	public long getLong(int parameterIndex) throws SQLException {
		return outputs().getLong(outputColumn(parameterIndex));
	}

	@Override
	public Reader getNCharacterStream(String parameterName) throws SQLException {
		return outputs().getNCharacterStream(outputColumn(slot(parameterName)));
	}

	@Override
	public Reader getNCharacterStream(int parameterIndex) throws SQLException {
		return outputs().getNCharacterStream(outputColumn(parameterIndex));
	}

	@Override
	public NClob getNClob(String parameterName) throws SQLException {
		return outputs().getNClob(outputColumn(slot(parameterName)));
	}

	@Override
	public NClob getNClob(int parameterIndex) throws SQLException {
		return outputs().getNClob(outputColumn(parameterIndex));
	}

	@Override
	public String getNString(String parameterName) throws SQLException {
		return outputs().getNString(outputColumn(slot(parameterName)));
	}

	@Override
	public String getNString(int parameterIndex) throws SQLException {
		return outputs().getNString(outputColumn(parameterIndex));
	}

	@Override
	public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
		return outputs().getObject(outputColumn(slot(parameterName)), type);
	}

	@Override
	public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException {
		return outputs().getObject(outputColumn(slot(parameterName)), map);
	}

	@Override
	public Object getObject(String parameterName) throws SQLException {
		return outputs().getObject(outputColumn(slot(parameterName)));
	}

	@Override
	public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
		return outputs().getObject(outputColumn(parameterIndex), type);
	}

	@Override
	public Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException {
		return outputs().getObject(outputColumn(parameterIndex), map);
	}

	@Override
	public Object getObject(int parameterIndex) throws SQLException {
		return outputs().getObject(outputColumn(parameterIndex));
	}

	@Override
	public Ref getRef(String parameterName) throws SQLException {
		return outputs().getRef(outputColumn(slot(parameterName)));
	}

	@Override
	public Ref getRef(int parameterIndex) throws SQLException {
		return outputs().getRef(outputColumn(parameterIndex));
	}

	@Override
	public RowId getRowId(String parameterName) throws SQLException {
		return outputs().getRowId(outputColumn(slot(parameterName)));
	}

	@Override
	public RowId getRowId(int parameterIndex) throws SQLException {
		return outputs().getRowId(outputColumn(parameterIndex));
	}

	@Override
	public SQLXML getSQLXML(String parameterName) throws SQLException {
		return outputs().getSQLXML(outputColumn(slot(parameterName)));
	}

	@Override
	public SQLXML getSQLXML(int parameterIndex) throws SQLException {
		return outputs().getSQLXML(outputColumn(parameterIndex));
	}

	@Override
	public short getShort(String parameterName) throws SQLException {
		return outputs().getShort(outputColumn(slot(parameterName)));
	}

	@Override
	public short getShort(int parameterIndex) throws SQLException {
		return outputs().getShort(outputColumn(parameterIndex));
	}

	@Override
	public String getString(String parameterName) throws SQLException {
		return outputs().getString(outputColumn(slot(parameterName)));
	}

	@Override
	public String getString(int parameterIndex) throws SQLException {
		return outputs().getString(outputColumn(parameterIndex));
	}

	@Override
	public Time getTime(String parameterName, Calendar cal) throws SQLException {
		return outputs().getTime(outputColumn(slot(parameterName)), cal);
	}

	@Override
	public Time getTime(String parameterName) throws SQLException {
		return outputs().getTime(outputColumn(slot(parameterName)));
	}

	@Override
	public Time getTime(int parameterIndex, Calendar cal) throws SQLException {
		return outputs().getTime(outputColumn(parameterIndex), cal);
	}

	@Override
	public Time getTime(int parameterIndex) throws SQLException {
		return outputs().getTime(outputColumn(parameterIndex));
	}

	@Override
	public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException {
		return outputs().getTimestamp(outputColumn(slot(parameterName)), cal);
	}

	@Override
	public Timestamp getTimestamp(String parameterName) throws SQLException {
		return outputs().getTimestamp(outputColumn(slot(parameterName)));
	}

	@Override
	public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException {
		return outputs().getTimestamp(outputColumn(parameterIndex), cal);
	}

	@Override
	public Timestamp getTimestamp(int parameterIndex) throws SQLException {
		return outputs().getTimestamp(outputColumn(parameterIndex));
	}

	@Override
	public URL getURL(String parameterName) throws SQLException {
		return outputs().getURL(outputColumn(slot(parameterName)));
	}

	@Override
	public URL getURL(int parameterIndex) throws SQLException {
		return outputs().getURL(outputColumn(parameterIndex));
	}

	@Override
	public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException {
		setAsciiStream(slot(parameterName), x, length);
	}

	@Override
	public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException {
		setAsciiStream(slot(parameterName), x, length);
	}

	@Override
	public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
		setAsciiStream(slot(parameterName), x);
	}

	@Override
	public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException {
		setBigDecimal(slot(parameterName), x);
	}

	@Override
	public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException {
		setBinaryStream(slot(parameterName), x, length);
	}

	@Override
	public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException {
		setBinaryStream(slot(parameterName), x, length);
	}

	@Override
	public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
		setBinaryStream(slot(parameterName), x);
	}

	@Override
	public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException {
		setBlob(slot(parameterName), inputStream, length);
	}

	@Override
	public void setBlob(String parameterName, InputStream inputStream) throws SQLException {
		setBlob(slot(parameterName), inputStream);
	}

	@Override
	public void setBlob(String parameterName, Blob x) throws SQLException {
		setBlob(slot(parameterName), x);
	}

	@Override
	public void setBoolean(String parameterName, boolean x) throws SQLException {
		setBoolean(slot(parameterName), x);
	}

	@Override
	public void setByte(String parameterName, byte x) throws SQLException {
		setByte(slot(parameterName), x);
	}

	@Override
	public void setBytes(String parameterName, byte[] x) throws SQLException {
		setBytes(slot(parameterName), x);
	}

	@Override
	public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException {
		setCharacterStream(slot(parameterName), reader, length);
	}

	@Override
	public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException {
		setCharacterStream(slot(parameterName), reader, length);
	}

	@Override
	public void setCharacterStream(String parameterName, Reader reader) throws SQLException {
		setCharacterStream(slot(parameterName), reader);
	}

	@Override
	public void setClob(String parameterName, Reader reader, long length) throws SQLException {
		setClob(slot(parameterName), reader, length);
	}

	@Override
	public void setClob(String parameterName, Reader reader) throws SQLException {
		setClob(slot(parameterName), reader);
	}

	@Override
	public void setClob(String parameterName, Clob x) throws SQLException {
		setClob(slot(parameterName), x);
	}

	@Override
	public void setDate(String parameterName, Date x, Calendar cal) throws SQLException {
		setDate(slot(parameterName), x, cal);
	}

	@Override
	public void setDate(String parameterName, Date x) throws SQLException {
		setDate(slot(parameterName), x);
	}

	@Override
	public void setDouble(String parameterName, double x) throws SQLException {
		setDouble(slot(parameterName), x);
	}

	@Override
	public void setFloat(String parameterName, float x) throws SQLException {
		setFloat(slot(parameterName), x);
	}

	@Override
	public void setInt(String parameterName, int x) throws SQLException {
		setInt(slot(parameterName), x);
	}

	@Override
	public void setLong(String parameterName, long x) throws SQLException {
		setLong(slot(parameterName), x);
	}

	@Override
	public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException {
		setNCharacterStream(slot(parameterName), value, length);
	}

	@Override
	public void setNCharacterStream(String parameterName, Reader value) throws SQLException {
		setNCharacterStream(slot(parameterName), value);
	}

	@Override
	public void setNClob(String parameterName, Reader reader, long length) throws SQLException {
		setNClob(slot(parameterName), reader, length);
	}

	@Override
	public void setNClob(String parameterName, Reader reader) throws SQLException {
		setNClob(slot(parameterName), reader);
	}

	@Override
	public void setNClob(String parameterName, NClob value) throws SQLException {
		setNClob(slot(parameterName), value);
	}

	@Override
	public void setNString(String parameterName, String value) throws SQLException {
		setNString(slot(parameterName), value);
	}

	@Override
	public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
		setNull(slot(parameterName), sqlType, typeName);
	}

	@Override
	public void setNull(String parameterName, int sqlType) throws SQLException {
		setNull(slot(parameterName), sqlType);
	}

	@Override
	public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException {
		setObject(slot(parameterName), x, targetSqlType, scale);
	}

	@Override
	public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException {
		setObject(slot(parameterName), x, targetSqlType);
	}

	@Override
	public void setObject(String parameterName, Object x) throws SQLException {
		setObject(slot(parameterName), x);
	}

	@Override
	public void setRowId(String parameterName, RowId x) throws SQLException {
		setRowId(slot(parameterName), x);
	}

	@Override
	public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException {
		setSQLXML(slot(parameterName), xmlObject);
	}

	@Override
	public void setShort(String parameterName, short x) throws SQLException {
		setShort(slot(parameterName), x);
	}

	@Override
	public void setString(String parameterName, String x) throws SQLException {
		setString(slot(parameterName), x);
	}

	@Override
	public void setTime(String parameterName, Time x, Calendar cal) throws SQLException {
		setTime(slot(parameterName), x, cal);
	}

	@Override
	public void setTime(String parameterName, Time x) throws SQLException {
		setTime(slot(parameterName), x);
	}

	@Override
	public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException {
		setTimestamp(slot(parameterName), x, cal);
	}

	@Override
	public void setTimestamp(String parameterName, Timestamp x) throws SQLException {
		setTimestamp(slot(parameterName), x);
	}

	@Override
	public void setURL(String parameterName, URL val) throws SQLException {
		setURL(slot(parameterName), val);
	}
}
