package LorbeVel;

import java.sql.*;

import cdata.jdbc.api.APIPooledConnection;

/**
 * The connection a pooled connection hands to its user: calls go to the physical connection, but
 * close only ends this handle and tells the pool's listeners that the connection is free again;
 * the physical connection stays open for the pool.
 */
public class PooledLogicalConnection implements Connection {
	private Connection physical;
	private final APIPooledConnection pool;

	public PooledLogicalConnection(Connection physical, APIPooledConnection pool) {
		this.physical = physical;
		this.pool = pool;
	}

	/** The physical connection; fails once this handle is closed. */
	private Connection open() throws SQLException {
		if (this.physical == null) {
			throw new SQLException("The connection is closed.", "08003");
		}
		return this.physical;
	}

	/** The physical connection for setClientInfo, which may only fail with SQLClientInfoException. */
	private Connection clientInfoTarget() throws SQLClientInfoException {
		if (this.physical == null) {
			throw new SQLClientInfoException("The connection is closed.", "08003", 0, null);
		}
		return this.physical;
	}

	/** Ends this handle and sends the connection-closed event; closing again does nothing. */
	@Override
	public void close() throws SQLException {
		if (this.physical == null) {
			return;
		}
		this.physical = null;
		this.pool.fireConnectionEvent(1, null);
	}

	@Override
	public boolean isClosed() throws SQLException {
		return this.physical == null || this.physical.isClosed();
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return open().unwrap(iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return open().isWrapperFor(iface);
	}

	@Override
	public void abort(java.util.concurrent.Executor executor) throws SQLException {
		open().abort(executor);
	}

	@Override
	public void beginRequest() throws SQLException {
		open().beginRequest();
	}

	@Override
	public void clearWarnings() throws SQLException {
		open().clearWarnings();
	}

	@Override
	public void commit() throws SQLException {
		open().commit();
	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		return open().createArrayOf(typeName, elements);
	}

	@Override
	public Blob createBlob() throws SQLException {
		return open().createBlob();
	}

	@Override
	public Clob createClob() throws SQLException {
		return open().createClob();
	}

	@Override
	public NClob createNClob() throws SQLException {
		return open().createNClob();
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		return open().createSQLXML();
	}

	@Override
	public Statement createStatement() throws SQLException {
		return open().createStatement();
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return open().createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		return open().createStatement(resultSetType, resultSetConcurrency);
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		return open().createStruct(typeName, attributes);
	}

	@Override
	public void endRequest() throws SQLException {
		open().endRequest();
	}

	@Override
	public boolean getAutoCommit() throws SQLException {
		return open().getAutoCommit();
	}

	@Override
	public String getCatalog() throws SQLException {
		return open().getCatalog();
	}

	@Override
	public java.util.Properties getClientInfo() throws SQLException {
		return open().getClientInfo();
	}

	@Override
	public String getClientInfo(String name) throws SQLException {
		return open().getClientInfo(name);
	}

	@Override
	public int getHoldability() throws SQLException {
		return open().getHoldability();
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		return open().getMetaData();
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		return open().getNetworkTimeout();
	}

	@Override
	public String getSchema() throws SQLException {
		return open().getSchema();
	}

	@Override
	public int getTransactionIsolation() throws SQLException {
		return open().getTransactionIsolation();
	}

	@Override
	public java.util.Map<String, Class<?>> getTypeMap() throws SQLException {
		return open().getTypeMap();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return open().getWarnings();
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		return open().isReadOnly();
	}

	@Override
	public boolean isValid(int timeout) throws SQLException {
		return open().isValid(timeout);
	}

	@Override
	public String nativeSQL(String sql) throws SQLException {
		return open().nativeSQL(sql);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return open().prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return open().prepareCall(sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException {
		return open().prepareCall(sql);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		return open().prepareStatement(sql, columnIndexes);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		return open().prepareStatement(sql, columnNames);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return open().prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return open().prepareStatement(sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		return open().prepareStatement(sql, autoGeneratedKeys);
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return open().prepareStatement(sql);
	}

	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		open().releaseSavepoint(savepoint);
	}

	@Override
	public void rollback() throws SQLException {
		open().rollback();
	}

	@Override
	public void rollback(Savepoint savepoint) throws SQLException {
		open().rollback(savepoint);
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		open().setAutoCommit(autoCommit);
	}

	@Override
	public void setCatalog(String catalog) throws SQLException {
		open().setCatalog(catalog);
	}

	@Override
	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		clientInfoTarget().setClientInfo(name, value);
	}

	@Override
	public void setClientInfo(java.util.Properties properties) throws SQLClientInfoException {
		clientInfoTarget().setClientInfo(properties);
	}

	@Override
	public void setHoldability(int holdability) throws SQLException {
		open().setHoldability(holdability);
	}

	@Override
	public void setNetworkTimeout(java.util.concurrent.Executor executor, int milliseconds) throws SQLException {
		open().setNetworkTimeout(executor, milliseconds);
	}

	@Override
	public void setReadOnly(boolean readOnly) throws SQLException {
		open().setReadOnly(readOnly);
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		return open().setSavepoint();
	}

	@Override
	public Savepoint setSavepoint(String name) throws SQLException {
		return open().setSavepoint(name);
	}

	@Override
	public void setSchema(String schema) throws SQLException {
		open().setSchema(schema);
	}

	@Override
	public void setShardingKey(ShardingKey shardingKey, ShardingKey superShardingKey) throws SQLException {
		open().setShardingKey(shardingKey, superShardingKey);
	}

	@Override
	public void setShardingKey(ShardingKey shardingKey) throws SQLException {
		open().setShardingKey(shardingKey);
	}

	@Override
	public boolean setShardingKeyIfValid(ShardingKey shardingKey, int timeout) throws SQLException {
		return open().setShardingKeyIfValid(shardingKey, timeout);
	}

	@Override
	public boolean setShardingKeyIfValid(ShardingKey shardingKey, ShardingKey superShardingKey, int timeout) throws SQLException {
		return open().setShardingKeyIfValid(shardingKey, superShardingKey, timeout);
	}

	@Override
	public void setTransactionIsolation(int level) throws SQLException {
		open().setTransactionIsolation(level);
	}

	@Override
	public void setTypeMap(java.util.Map<String, Class<?>> map) throws SQLException {
		open().setTypeMap(map);
	}
}
