package cdata.jdbc.api;

import LorbeVel.JdbcConnection;
import LorbeVel.LicenseManager;
import LorbeVel.SqlErrors;
import LorbeVel.SqlExceptionFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The JDBC driver for URLs starting with jdbc:api:, followed by the connection properties as
 * name=value pairs separated by semicolons. It registers itself with DriverManager when loaded. A
 * connection is only made with a valid licence: the licence file, or a runtime key given in the RTK
 * property.
 */
public class APIDriver implements java.sql.Driver {
	public static final String URL_PREFIX = "jdbc:api:";

	static {
		SqlErrors.setErrorMapper(new SqlExceptionFactory());
		try {
			DriverManager.registerDriver(new APIDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		JdbcConnection connection = new JdbcConnection(url, url.substring(URL_PREFIX.length()), info,
				new APIJDBCClassFactory());
		try {
			LicenseManager.checkLicense(0, APIDriver.class, connection.getDriverConnection().getProperty("RTK"), true,
					new int[1]);
		} catch (Exception e) {
			connection.close();
			throw SqlErrors.toSqlException(e);
		}
		return connection;
	}

	@Override
	public boolean acceptsURL(String url) throws SQLException {
		return url != null && url.regionMatches(true, 0, URL_PREFIX, 0, URL_PREFIX.length());
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
		return JdbcConnection.describeProperties(info);
	}

	@Override
	public int getMajorVersion() {
		return 26;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException("getParentLogger() is not supported.", "0A000");
	}
}
