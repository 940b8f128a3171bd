package LorbeVel;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverPropertyInfo;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * The JDBC connection of a driver. It holds the DriverConnection with the connection properties
 * (from the URL after the driver's prefix, then from the given Properties) and makes statements and
 * metadata through the driver's JdbcClassFactory, which it registers on the DriverConnection so the
 * objects made there find it again. Every change is applied as it runs: there are no transactions.
 */
public class JdbcConnection implements Connection {
	private DriverConnection connection;
	private final JdbcClassFactory factory;
	private final String url;
	private boolean autoCommit = true;
	private boolean readOnly;
	private int holdability = ResultSet.CLOSE_CURSORS_AT_COMMIT;
	private int networkTimeout;
	private Map<String, Class<?>> typeMap = new HashMap<String, Class<?>>();
	private final Properties clientInfo = new Properties();
	private SQLWarning warnings;

	/**
	 * A connection for the URL; properties is the text after the URL prefix, written as
	 * name=value pairs separated by semicolons. Given properties override those of the URL.
	 */
	public JdbcConnection(String url, String properties, Properties info, JdbcClassFactory factory) {
		this.url = url;
		this.factory = factory;
		this.connection = new DriverConnection();
		this.connection.setConnectionString(properties);
		if (info != null) {
			for (String name : info.stringPropertyNames()) {
				this.connection.setProperty(name, info.getProperty(name));
			}
		}
		this.connection.setAttribute(JdbcClassFactory.class.getName(), factory);
		this.connection.setAttribute(Connection.class.getName(), this);
	}

	/** The class factory registered on the driver connection. */
	public static JdbcClassFactory factoryOf(DriverConnection connection) throws SQLException {
		JdbcClassFactory factory = connection == null ? null : connection.getService(JdbcClassFactory.class);
		if (factory == null) {
			throw SqlErrors.create("The connection has no JDBC class factory.");
		}
		return factory;
	}

	/** The JDBC connection that owns the driver connection, or null. */
	public static Connection connectionOf(DriverConnection connection) {
		return connection == null ? null : connection.getService(Connection.class);
	}

	/**
	 * The connection properties of the driver as DriverPropertyInfo, in the order of the property
	 * table, each with the value given in info or else its default and its allowed values.
	 */
	public static DriverPropertyInfo[] describeProperties(Properties info) {
		String[] table = ConnectionPropertyDefinitions.INSTANCE.getPropertyMetadata();
		// Each property takes 19 slots: name, display name, type, default, allowed values,
		// description, ...
		DriverPropertyInfo[] result = new DriverPropertyInfo[table.length / 19];
		for (int i = 0; i < result.length; i++) {
			int at = i * 19;
			String name = table[at];
			String value = info == null ? null : info.getProperty(name);
			DriverPropertyInfo property = new DriverPropertyInfo(name, value != null ? value : table[at + 3]);
			property.description = table[at + 5];
			if (table[at + 4] != null && table[at + 4].length() > 0) {
				property.choices = table[at + 4].split(",");
			}
			result[i] = property;
		}
		return result;
	}

	/** The connection the driver's objects work on. */
	public DriverConnection getDriverConnection() throws SQLException {
		checkOpen();
		return this.connection;
	}

	public String getUrl() {
		return this.url;
	}

	private void checkOpen() throws SQLException {
		if (this.connection == null) {
			throw new SQLException("The connection is closed.", "08003");
		}
	}

	@Override
	public Statement createStatement() throws SQLException {
		return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, this.holdability);
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		return createStatement(resultSetType, resultSetConcurrency, this.holdability);
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		checkOpen();
		return this.factory.createStatement(this.connection, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, this.holdability);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
			throws SQLException {
		return prepareStatement(sql, resultSetType, resultSetConcurrency, this.holdability);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		checkOpen();
		return this.factory.createPreparedStatement(sql, this.connection, resultSetType, resultSetConcurrency,
				resultSetHoldability, Statement.NO_GENERATED_KEYS);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		checkOpen();
		return this.factory.createPreparedStatement(sql, this.connection, ResultSet.TYPE_FORWARD_ONLY,
				ResultSet.CONCUR_READ_ONLY, this.holdability, autoGeneratedKeys);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		return prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		return prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException {
		return prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, this.holdability);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
			throws SQLException {
		return prepareCall(sql, resultSetType, resultSetConcurrency, this.holdability);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		checkOpen();
		return this.factory.createCallableStatement(sql, this.connection, resultSetType, resultSetConcurrency,
				resultSetHoldability);
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		checkOpen();
		return this.factory.createDatabaseMetaData(this.connection);
	}

	@Override
	public String nativeSQL(String sql) throws SQLException {
		checkOpen();
		return sql;
	}

	// ---- transactions: every change is applied as it runs

	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		checkOpen();
		this.autoCommit = autoCommit;
	}

	@Override
	public boolean getAutoCommit() throws SQLException {
		checkOpen();
		return this.autoCommit;
	}

	/** Changes are already applied as each statement runs, so there is nothing left to commit. */
	@Override
	public void commit() throws SQLException {
		checkOpen();
		if (this.autoCommit) {
			throw SqlErrors.create("commit() is not allowed in auto-commit mode.");
		}
	}

	/** Applied changes cannot be undone. */
	@Override
	public void rollback() throws SQLException {
		checkOpen();
		throw SqlErrors.unsupported("rollback() is not supported: the data source has no transactions.");
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		throw SqlErrors.unsupported("setSavepoint() is not supported: the data source has no transactions.");
	}

	@Override
	public Savepoint setSavepoint(String name) throws SQLException {
		throw SqlErrors.unsupported("setSavepoint() is not supported: the data source has no transactions.");
	}

	@Override
	public void rollback(Savepoint savepoint) throws SQLException {
		throw SqlErrors.unsupported("rollback() is not supported: the data source has no transactions.");
	}

	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		throw SqlErrors.unsupported("releaseSavepoint() is not supported: the data source has no transactions.");
	}

	@Override
	public void setTransactionIsolation(int level) throws SQLException {
		checkOpen();
		if (level != Connection.TRANSACTION_NONE) {
			throw SqlErrors.unsupported("Only TRANSACTION_NONE is supported.");
		}
	}

	@Override
	public int getTransactionIsolation() throws SQLException {
		checkOpen();
		return Connection.TRANSACTION_NONE;
	}

	// ---- state

	@Override
	public void close() throws SQLException {
		if (this.connection == null) {
			return;
		}
		DriverConnection closing = this.connection;
		this.connection = null;
		closing.setAttribute(Connection.class.getName(), null);
		// The data source, once a statement or metadata call made it, closes with the connection.
		Connection3 source = closing.getService(Connection3.class);
		if (source != null) {
			try {
				source.close();
			} catch (Exception e) {
				throw SqlErrors.toSqlException(e);
			}
		}
		// The log file the connection's logger opened (see Connection2.getLogger) closes with it.
		if (closing.getService(Logger4.class) instanceof DelegatingSession) {
			((DelegatingSession) closing.getService(Logger4.class)).dispose();
		}
	}

	@Override
	public boolean isClosed() throws SQLException {
		return this.connection == null;
	}

	@Override
	public boolean isValid(int timeout) throws SQLException {
		if (timeout < 0) {
			throw SqlErrors.create("The timeout must not be negative.");
		}
		return this.connection != null;
	}

	@Override
	public void abort(Executor executor) throws SQLException {
		close();
	}

	@Override
	public void setReadOnly(boolean readOnly) throws SQLException {
		checkOpen();
		this.readOnly = readOnly;
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		checkOpen();
		return this.readOnly;
	}

	@Override
	public void setCatalog(String catalog) throws SQLException {
		checkOpen();
		this.connection.setProperty("Catalog", catalog);
	}

	@Override
	public String getCatalog() throws SQLException {
		checkOpen();
		return this.connection.getCatalog();
	}

	@Override
	public void setSchema(String schema) throws SQLException {
		checkOpen();
		this.connection.setProperty("Schema", schema);
	}

	@Override
	public String getSchema() throws SQLException {
		checkOpen();
		return this.connection.getSchema();
	}

	@Override
	public void setHoldability(int holdability) throws SQLException {
		checkOpen();
		this.holdability = holdability;
	}

	@Override
	public int getHoldability() throws SQLException {
		checkOpen();
		return this.holdability;
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		checkOpen();
		this.networkTimeout = milliseconds;
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		checkOpen();
		return this.networkTimeout;
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		checkOpen();
		return this.typeMap;
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		checkOpen();
		this.typeMap = map == null ? new HashMap<String, Class<?>>() : map;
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
	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		if (value == null) {
			this.clientInfo.remove(name);
		} else {
			this.clientInfo.setProperty(name, value);
		}
	}

	@Override
	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		this.clientInfo.clear();
		if (properties != null) {
			this.clientInfo.putAll(properties);
		}
	}

	@Override
	public String getClientInfo(String name) throws SQLException {
		checkOpen();
		return this.clientInfo.getProperty(name);
	}

	@Override
	public Properties getClientInfo() throws SQLException {
		checkOpen();
		Properties copy = new Properties();
		copy.putAll(this.clientInfo);
		return copy;
	}

	// ---- values made by the connection

	@Override
	public Blob createBlob() throws SQLException {
		checkOpen();
		return new ByteArrayBlob2(new byte[0]);
	}

	@Override
	public Clob createClob() throws SQLException {
		checkOpen();
		return new ClobFromChars(new char[0]);
	}

	@Override
	public NClob createNClob() throws SQLException {
		checkOpen();
		return new CharArrayNClob(new char[0]);
	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		checkOpen();
		return new SqlArrayImpl(SqlTypes.fromName(typeName), typeName,
				elements == null ? new ArrayList<Object>() : new ArrayList<Object>(Arrays.asList(elements)));
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		throw new SQLFeatureNotSupportedException("createSQLXML() is not supported.", "0A000");
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		throw new SQLFeatureNotSupportedException("createStruct() is not supported.", "0A000");
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		if (iface.isInstance(this.connection)) {
			return iface.cast(this.connection);
		}
		throw SqlErrors.create(ErrorMessage.format("The connection is not a wrapper for {0}.", iface.getName()));
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this) || iface.isInstance(this.connection);
	}
}
