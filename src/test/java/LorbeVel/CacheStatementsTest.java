package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.sun.net.httpserver.HttpServer;

/** CACHE, REPLICATE, CHECKCACHE, AutoCache and Offline through the driver's connection, into throwaway databases (as ReplicationWriterTest starts them) and a CSV file cache. */
class CacheStatementsTest {
	static volatile String people;
	static HttpServer api;
	static Path scripts;
	static String postgres, mariaDb;

	@BeforeAll
	static void startApi() throws Exception {
		api = DriverConnections.serve(exchange -> {
			byte[] body = people.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		scripts = Files.createTempDirectory("scripts");
		Files.writeString(scripts.resolve("people.rsd"), "<api:script xmlns:api=\"http://apiscript.com/ns?v1\"><api:info title=\"people\" desc=\"People\">"
				+ "<attr name=\"id\" xs:type=\"int\" key=\"true\"/><attr name=\"name\" xs:type=\"string\"/></api:info>"
				+ "<api:set attr=\"in.uri\" value=\"" + DriverConnections.base(api) + "/people\"/><api:set attr=\"in.jsonpath\" value=\"$\"/>"
				+ "<api:script method=\"GET\"><api:call op=\"apisadoExecuteJSONGet\" in=\"in\"><api:push/></api:call></api:script></api:script>");
	}

	@AfterAll
	static void stop() throws Exception {
		api.stop(0);
		ReplicationWriterTest.stopServers();
	}

	private static String postgres() throws Exception {
		return postgres != null ? postgres : (postgres = ReplicationWriterTest.startPostgres());
	}

	private static Connection driver(String cache) {
		return DriverConnections.open("URL=" + DriverConnections.base(api) + "/;Location=" + scripts + ";" + cache);
	}

	private static String cacheOf(String driver, String url) {
		return "CacheDriver=" + driver + ";CacheConnection='" + url + "';";
	}

	private static int run(Connection connection, String sql) throws SQLException {
		try (Statement statement = connection.createStatement()) {
			return statement.executeUpdate(sql);
		}
	}

	private static void dropPeople(String url) throws SQLException {
		try (Connection target = DriverManager.getConnection(url)) {
			target.createStatement().execute("DROP TABLE IF EXISTS people");
		}
	}

	private static List<String> query(String url, String sql) throws SQLException {
		try (Connection target = DriverManager.getConnection(url)) {
			return DriverConnections.rows(target.createStatement().executeQuery(sql));
		}
	}

	@ParameterizedTest
	@ValueSource(strings = { "org.postgresql.Driver", "org.mariadb.jdbc.Driver" })
	void replicateCopiesATableAndASecondRunMergesTheChangedRows(String driver) throws Exception {
		String url = driver.contains("postgres") ? postgres() : (mariaDb = mariaDb != null ? mariaDb : ReplicationWriterTest.startMariaDb());
		Connection connection = driver(cacheOf(driver, url));
		dropPeople(url);
		people = "[{\"id\":1,\"name\":\"Ann\"},{\"id\":2,\"name\":\"Bob\"}]";
		assertEquals(2, run(connection, "REPLICATE people"));
		people = "[{\"id\":2,\"name\":\"Bo\"},{\"id\":3,\"name\":\"Cy\"}]";
		assertEquals(2, run(connection, "REPLICATE people"));
		assertEquals(List.of("1|Ann", "2|Bo", "3|Cy"), query(url, "SELECT id, name FROM people ORDER BY id"));
		// Each table has its row in the sync status table, with the rows of its last run.
		assertEquals(List.of("people|REPLICATE people|2"), query(url, "SELECT ReplicateId, Query, AffectedRows FROM CDATA_SYNC_STATUS"));
	}

	@Test
	void sysSyncstatusListsTheReplicationsTheCacheRecords() throws Exception {
		String url = postgres();
		try (Connection target = DriverManager.getConnection(url)) {
			target.createStatement().execute("DROP TABLE IF EXISTS people, cdata_sync_status");
		}
		Connection connection = driver(cacheOf("org.postgresql.Driver", url));
		String sql = "SELECT ReplicateId, Query, Status, AffectedRows FROM sys_syncstatus";
		// No replication has run yet: the cache has no status table.
		assertEquals(List.of(), DriverConnections.rows(connection.createStatement().executeQuery(sql)));
		people = "[{\"id\":1,\"name\":\"Ann\"},{\"id\":2,\"name\":\"Bob\"},{\"id\":3,\"name\":\"Cy\"}]";
		run(connection, "REPLICATE people");
		assertEquals(List.of("people|REPLICATE people|S|3"), DriverConnections.rows(connection.createStatement().executeQuery(sql)));
	}

	@Test
	void sysSyncstatusListsTheReplicationsACsvCacheRecords(@TempDir Path location) throws Exception {
		Connection connection = driver("CacheLocation=" + location + ";");
		people = "[{\"id\":1,\"name\":\"Ann\"},{\"id\":2,\"name\":\"Bob\"},{\"id\":3,\"name\":\"Cy\"}]";
		run(connection, "REPLICATE people");
		// The file holds text: the number is read back as one, the empty LastModTime as none.
		assertEquals(List.of("people|REPLICATE people|S|3|null"),
				DriverConnections.rows(connection.createStatement().executeQuery("SELECT ReplicateId, Query, Status, AffectedRows, LastModTime FROM sys_syncstatus")));
	}

	@Test
	void checkCacheCountsTheRowsTheCacheMissesAndRepairsThem() throws Exception {
		String url = postgres();
		Connection connection = driver(cacheOf("org.postgresql.Driver", url));
		dropPeople(url);
		people = "[{\"id\":1,\"name\":\"Ann\"},{\"id\":2,\"name\":\"Bob\"}]";
		run(connection, "CACHE people");
		people = "[{\"id\":1,\"name\":\"Ann\"},{\"id\":2,\"name\":\"Bo\"},{\"id\":3,\"name\":\"Cy\"}]";
		query(url, "DELETE FROM people WHERE id = 1 RETURNING id");
		// Ann is gone from the cache, Bob changed and Cy is new; none was deleted from the source.
		assertEquals(3, run(connection, "CHECKCACHE people"));
		assertEquals(2, run(connection, "CHECKCACHE people SKIP MODIFIED"));
		assertEquals(3, run(connection, "CHECKCACHE people WITH REPAIR"));
		assertEquals(0, run(connection, "CHECKCACHE people"));
		assertEquals(List.of("1|Ann", "2|Bo", "3|Cy"), query(url, "SELECT id, name FROM people ORDER BY id"));
	}

	@Test
	void autoCacheFillsTheCacheAndOfflineAnswersFromIt() throws Exception {
		String url = postgres();
		dropPeople(url);
		people = "[{\"id\":1,\"name\":\"Ann\"},{\"id\":2,\"name\":\"Bob\"}]";
		Connection auto = driver(cacheOf("org.postgresql.Driver", url) + "AutoCache=true;");
		assertEquals(List.of("Bob"), DriverConnections.rows(auto.createStatement().executeQuery("SELECT name FROM people WHERE id = 2")));
		assertEquals(List.of("1|Ann", "2|Bob"), query(url, "SELECT id, name FROM people ORDER BY id"));
		people = "[]";
		Connection offline = driver(cacheOf("org.postgresql.Driver", url) + "Offline=true;");
		assertEquals(List.of("Ann"), DriverConnections.rows(offline.createStatement().executeQuery("SELECT name FROM people WHERE id = 1")));
	}

	@Test
	void autoCacheReadsTheApiAgainOnlyOnceTheCachedCopyIsOlderThanCacheTolerance() throws Exception {
		String url = postgres();
		dropPeople(url);
		people = "[{\"id\":1,\"name\":\"Ann\"}]";
		Connection auto = driver(cacheOf("org.postgresql.Driver", url) + "AutoCache=true;");
		assertEquals(List.of("1|Ann"), DriverConnections.rows(auto.createStatement().executeQuery("SELECT * FROM people")));
		people = "[{\"id\":1,\"name\":\"Ann\"},{\"id\":2,\"name\":\"Bob\"}]";
		// Within the tolerance (600 seconds by default) the cached copy answers.
		assertEquals(List.of("1|Ann"), DriverConnections.rows(auto.createStatement().executeQuery("SELECT * FROM people")));
		Connection always = driver(cacheOf("org.postgresql.Driver", url) + "AutoCache=true;CacheTolerance=0;");
		assertEquals(List.of("1|Ann", "2|Bob"), DriverConnections.rows(always.createStatement().executeQuery("SELECT * FROM people")));
	}

	@Test
	void aCsvCacheHoldsAHeaderLineAndALinePerRow(@TempDir Path location) throws Exception {
		Connection connection = driver("CacheLocation=" + location + ";");
		people = "[{\"id\":1,\"name\":\"Ann\"}]";
		run(connection, "CACHE people");
		people = "[{\"id\":1,\"name\":\"Ann, Jr\"},{\"id\":2,\"name\":\"Bob\"}]";
		assertEquals(2, run(connection, "CACHE people"));
		// Written anew on each run, and on disk before the connection closes.
		assertEquals("\uFEFFid,name\r\n1,\"Ann, Jr\"\r\n2,Bob\r\n", Files.readString(location.resolve("people.csv")));
	}

	@Test
	void theMetadataCacheAnswersALookupOfOneTableWithThatTableOnly(@TempDir Path location) throws Exception {
		Files.copy(scripts.resolve("people.rsd"), location.resolve("people.rsd"));
		Files.writeString(location.resolve("pets.rsd"), DriverConnections.tableScript("pets", "<attr name=\"id\" xs:type=\"int\" key=\"true\"/>", DriverConnections.base(api) + "/pets"));
		for (boolean columnsFirst : new boolean[] { false, true }) {
			DriverConnection connection = ((JdbcConnection) DriverConnections.open("URL=" + DriverConnections.base(api) + "/;Location=" + location + ";")).getDriverConnection();
			if (columnsFirst)
				connection.getColumns(null, null, "people");
			// The first lookup misses the cache and reads the whole listing live; the second is answered from the cache.
			assertEquals(List.of("pets"), Arrays.stream(connection.getTables(null, null, "pets")).map(EntityMetadata::getName).toList());
			assertEquals(List.of("people"), Arrays.stream(connection.getTables(null, null, "people")).map(EntityMetadata::getName).toList());
		}
	}

	@Test
	void aWrongCacheConnectionReachesTheCallerAsItsError() throws Exception {
		int port = ReplicationWriterTest.freePort();
		Connection connection = driver(cacheOf("org.postgresql.Driver", "jdbc:postgresql://127.0.0.1:" + port + "/x"));
		people = "[]";
		SQLException e = assertThrows(SQLException.class, () -> run(connection, "CACHE people"));
		assertTrue(e.getMessage().startsWith("Connection to 127.0.0.1:" + port + " refused"), e.getMessage());
		Connection auto = driver(cacheOf("org.postgresql.Driver", "jdbc:postgresql://127.0.0.1:" + port + "/x") + "AutoCache=true;");
		e = assertThrows(SQLException.class, () -> auto.createStatement().executeQuery("SELECT * FROM people"));
		assertTrue(e.getMessage().startsWith("AutoCache execution failed. Please delete the cache data or disable AutoCache and try again. Error:")
				&& e.getMessage().contains("Connection to 127.0.0.1:" + port + " refused"), e.getMessage());
	}
}
