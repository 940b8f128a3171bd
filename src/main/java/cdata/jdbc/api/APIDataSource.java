package cdata.jdbc.api;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.PooledConnection;

/**
 * A data source for the driver, for containers and connection pools: connections are made for
 * its URL (jdbc:api:...) and its properties, and pooled connections wrap such a connection.
 */
public class APIDataSource implements DataSource, ConnectionPoolDataSource {
	private String url = APIDriver.URL_PREFIX;
	private final Properties properties = new Properties();
	private PrintWriter logWriter;
	private int loginTimeout;

	public APIDataSource() {
	}

	public APIDataSource(String url, Properties properties) {
		setURL(url);
		if (properties != null) {
			this.properties.putAll(properties);
		}
	}

	public void setURL(String url) {
		this.url = url;
	}

	public String getURL() {
		return this.url;
	}

	/** Sets a connection property; a null value removes it. */
	public void setProperty(String name, String value) {
		if (value == null) {
			this.properties.remove(name);
		} else {
			this.properties.setProperty(name, value);
		}
	}

	public String getProperty(String name) {
		return this.properties.getProperty(name);
	}

	@Override
	public Connection getConnection() throws SQLException {
		return connect(this.properties);
	}

	@Override
	public Connection getConnection(String username, String password) throws SQLException {
		Properties info = new Properties();
		info.putAll(this.properties);
		if (username != null) {
			info.setProperty("User", username);
		}
		if (password != null) {
			info.setProperty("Password", password);
		}
		return connect(info);
	}

	private Connection connect(Properties info) throws SQLException {
		Connection connection = new APIDriver().connect(this.url, info);
		if (connection == null) {
			throw new SQLException("The URL '" + this.url + "' is not a URL of this driver; it must start with "
					+ APIDriver.URL_PREFIX, "08001");
		}
		return connection;
	}

	@Override
	public PooledConnection getPooledConnection() throws SQLException {
		return new APIPooledConnection(getConnection());
	}

	@Override
	public PooledConnection getPooledConnection(String user, String password) throws SQLException {
		return new APIPooledConnection(getConnection(user, password));
	}

	@Override
	public PrintWriter getLogWriter() throws SQLException {
		return this.logWriter;
	}

	@Override
	public void setLogWriter(PrintWriter out) throws SQLException {
		this.logWriter = out;
	}

	@Override
	public void setLoginTimeout(int seconds) throws SQLException {
		this.loginTimeout = seconds;
	}

	@Override
	public int getLoginTimeout() throws SQLException {
		return this.loginTimeout;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException("getParentLogger() is not supported.", "0A000");
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		throw new SQLException("The data source is not a wrapper for " + iface.getName() + ".");
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}
}
