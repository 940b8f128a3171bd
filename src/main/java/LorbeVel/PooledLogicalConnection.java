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
	public void abort(java.util.concurrent.Executor p0) throws SQLException {
		open().abort(p0);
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
	public Array createArrayOf(String p0, Object[] p1) throws SQLException {
		return open().createArrayOf(p0, p1);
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
	public Statement createStatement(int p0, int p1, int p2) throws SQLException {
		return open().createStatement(p0, p1, p2);
	}

	@Override
	public Statement createStatement(int p0, int p1) throws SQLException {
		return open().createStatement(p0, p1);
	}

	@Override
	public Struct createStruct(String p0, Object[] p1) throws SQLException {
		return open().createStruct(p0, p1);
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
	public String getClientInfo(String p0) throws SQLException {
		return open().getClientInfo(p0);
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
	public boolean isValid(int p0) throws SQLException {
		return open().isValid(p0);
	}

	@Override
	public String nativeSQL(String p0) throws SQLException {
		return open().nativeSQL(p0);
	}

	@Override
	public CallableStatement prepareCall(String p0, int p1, int p2, int p3) throws SQLException {
		return open().prepareCall(p0, p1, p2, p3);
	}

	@Override
	public CallableStatement prepareCall(String p0, int p1, int p2) throws SQLException {
		return open().prepareCall(p0, p1, p2);
	}

	@Override
	public CallableStatement prepareCall(String p0) throws SQLException {
		return open().prepareCall(p0);
	}

	@Override
	public PreparedStatement prepareStatement(String p0, int[] p1) throws SQLException {
		return open().prepareStatement(p0, p1);
	}

	@Override
	public PreparedStatement prepareStatement(String p0, String[] p1) throws SQLException {
		return open().prepareStatement(p0, p1);
	}

	@Override
	public PreparedStatement prepareStatement(String p0, int p1, int p2, int p3) throws SQLException {
		return open().prepareStatement(p0, p1, p2, p3);
	}

	@Override
	public PreparedStatement prepareStatement(String p0, int p1, int p2) throws SQLException {
		return open().prepareStatement(p0, p1, p2);
	}

	@Override
	public PreparedStatement prepareStatement(String p0, int p1) throws SQLException {
		return open().prepareStatement(p0, p1);
	}

	@Override
	public PreparedStatement prepareStatement(String p0) throws SQLException {
		return open().prepareStatement(p0);
	}

	@Override
	public void releaseSavepoint(Savepoint p0) throws SQLException {
		open().releaseSavepoint(p0);
	}

	@Override
	public void rollback() throws SQLException {
		open().rollback();
	}

	@Override
	public void rollback(Savepoint p0) throws SQLException {
		open().rollback(p0);
	}

	@Override
	public void setAutoCommit(boolean p0) throws SQLException {
		open().setAutoCommit(p0);
	}

	@Override
	public void setCatalog(String p0) throws SQLException {
		open().setCatalog(p0);
	}

	@Override
	public void setClientInfo(String p0, String p1) throws SQLClientInfoException {
		clientInfoTarget().setClientInfo(p0, p1);
	}

	@Override
	public void setClientInfo(java.util.Properties p0) throws SQLClientInfoException {
		clientInfoTarget().setClientInfo(p0);
	}

	@Override
	public void setHoldability(int p0) throws SQLException {
		open().setHoldability(p0);
	}

	@Override
	public void setNetworkTimeout(java.util.concurrent.Executor p0, int p1) throws SQLException {
		open().setNetworkTimeout(p0, p1);
	}

	@Override
	public void setReadOnly(boolean p0) throws SQLException {
		open().setReadOnly(p0);
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		return open().setSavepoint();
	}

	@Override
	public Savepoint setSavepoint(String p0) throws SQLException {
		return open().setSavepoint(p0);
	}

	@Override
	public void setSchema(String p0) throws SQLException {
		open().setSchema(p0);
	}

	@Override
	public void setShardingKey(ShardingKey p0, ShardingKey p1) throws SQLException {
		open().setShardingKey(p0, p1);
	}

	@Override
	public void setShardingKey(ShardingKey p0) throws SQLException {
		open().setShardingKey(p0);
	}

	@Override
	public boolean setShardingKeyIfValid(ShardingKey p0, int p1) throws SQLException {
		return open().setShardingKeyIfValid(p0, p1);
	}

	@Override
	public boolean setShardingKeyIfValid(ShardingKey p0, ShardingKey p1, int p2) throws SQLException {
		return open().setShardingKeyIfValid(p0, p1, p2);
	}

	@Override
	public void setTransactionIsolation(int p0) throws SQLException {
		open().setTransactionIsolation(p0);
	}

	@Override
	public void setTypeMap(java.util.Map<String, Class<?>> p0) throws SQLException {
		open().setTypeMap(p0);
	}
}
