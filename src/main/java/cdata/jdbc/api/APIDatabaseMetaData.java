package cdata.jdbc.api;

import LorbeVel.AbstractDatabaseMetaData;
import LorbeVel.DriverConnection;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * The database metadata of the driver: the shared metadata with the driver's product name.
 * Package-private construction; built only by the class factory.
 */
public class APIDatabaseMetaData extends AbstractDatabaseMetaData implements DatabaseMetaData {
	APIDatabaseMetaData(DriverConnection connection) throws SQLException {
		super(connection);
	}

	@Override
	public String getDatabaseProductName() throws SQLException {
		return "API";
	}

	@Override
	public String getDriverName() throws SQLException {
		return "Example JDBC Driver for API 2026";
	}
}
