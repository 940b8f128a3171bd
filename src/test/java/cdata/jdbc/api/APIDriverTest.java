package cdata.jdbc.api;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

/**
 * Connecting through DriverManager finds the driver by its URL prefix, builds the connection and
 * then checks the licence: without one the connection is closed and refused, also when a pool asks
 * the data source for it.
 */
class APIDriverTest {

	@Test
	void connectWithoutLicenceIsRefused() throws SQLException {
		String url = "jdbc:api:Profile=example.apip;";
		assertTrue(new APIDriver().acceptsURL(url));
		SQLException refusal = assertThrows(SQLException.class, () -> DriverManager.getConnection(url));
		assertTrue(refusal.getMessage().contains("No valid license was found"), refusal.getMessage());
	}

	/** A pool's physical connection is made by the same driver and meets the same refusal. */
	@Test
	void pooledConnectionWithoutLicenceIsRefused() {
		APIDataSource source = new APIDataSource("jdbc:api:Profile=example.apip;", null);
		SQLException refusal = assertThrows(SQLException.class, () -> source.getPooledConnection("user", "secret"));
		assertTrue(refusal.getMessage().contains("No valid license was found"), refusal.getMessage());
	}
}
