package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * A MySQL client of the remoting daemon, taken right behind the licence check of its login (which
 * refuses every unlicensed login), runs its SQL on the daemon's database over a table script
 * against a loopback API and gets the rows, or the error packet of a statement that fails.
 */
class RemotingSessionTest {

	@Test
	void aLoggedInClientSelectsTheRowsOfATableScript(@TempDir Path dir) throws Exception {
		HttpServer api = DriverConnections.serve(ex -> {
			DriverConnections.reply(ex, 200, "[{\"id\":1,\"name\":\"ann\"},{\"id\":2,\"name\":\"bob\"}]");
		});
		Files.writeString(dir.resolve("people.rsd"), DriverConnections.tableScript("people", "<attr name=\"id\" xs:type=\"int\" key=\"true\"/><attr name=\"name\" xs:type=\"string\"/>", DriverConnections.base(api) + "/people"));
		// The listener as the daemon makes it.
		OperatingMode listener = new ConnectionLogListener(new RemotingJdbcDaemon());
		String properties = "URL=" + DriverConnections.base(api) + "/;Location=" + dir + ";";
		MySqlSession session = session(listener, properties);
		try (ServerSocket server = serve(session, listener)) {
			Properties login = new Properties();
			login.setProperty("user", "user");
			login.setProperty("password", "secret");
			String url = "jdbc:mariadb://127.0.0.1:" + server.getLocalPort() + "/";
			try (Connection client = new org.mariadb.jdbc.Driver().connect(url + "api", login)) {
				assertEquals(List.of("1|ann", "2|bob"), DriverConnections.rows(client.createStatement().executeQuery("SELECT id, name FROM people")));
				SQLException failure = assertThrows(SQLException.class, () -> client.createStatement().executeQuery("SELECT id FROM nowhere"));
				assertEquals(1003, failure.getErrorCode());
				// the engine's own error, as the driver's connection reports it
				SQLException own = assertThrows(SQLException.class, () -> DriverConnections.open(properties).createStatement().executeQuery("SELECT id FROM nowhere"));
				assertTrue(failure.getMessage().endsWith(own.getMessage()), failure.getMessage() + " / " + own.getMessage());
			}
			// a login to a database the daemon does not serve is refused
			assertEquals(1049, assertThrows(SQLException.class, () -> new org.mariadb.jdbc.Driver().connect(url + "nope", login)).getErrorCode());
		} finally {
			session.close();
			api.stop(0);
		}
	}

	@Test
	void aSelectWithoutFromAnswersARow(@TempDir Path dir) throws Exception {
		served(dir, url -> {
			for (String database : new String[] { "api", "" }) {
				try (Connection client = new org.mariadb.jdbc.Driver().connect(url + database, login())) {
					assertEquals(List.of("1"), DriverConnections.rows(client.createStatement().executeQuery("SELECT 1")));
					assertEquals(1, DriverConnections.rows(client.createStatement().executeQuery("SELECT @@version_comment LIMIT 1")).size());
				}
			}
		});
	}

	@Test
	void aSystemVariableReadsTheServersGlobalValue(@TempDir Path dir) throws Exception {
		served(dir, url -> {
			try (Connection client = new org.mariadb.jdbc.Driver().connect(url + "api", login())) {
				assertEquals(List.of(ProductInfo.version), DriverConnections.rows(client.createStatement().executeQuery("SELECT @@version")));
			}
		});
	}

	@Test
	void aScopedSystemVariableReadsItsScope(@TempDir Path dir) throws Exception {
		served(dir, url -> {
			try (Connection client = new org.mariadb.jdbc.Driver().connect(url + "api", login())) {
				client.createStatement().execute("SET SESSION wait_timeout = '100'");
				assertEquals(List.of(ProductInfo.version), DriverConnections.rows(client.createStatement().executeQuery("SELECT @@GLOBAL.version")));
				assertEquals(List.of("100"), DriverConnections.rows(client.createStatement().executeQuery("SELECT @@SESSION.wait_timeout")));
				assertEquals(List.of("null"), DriverConnections.rows(client.createStatement().executeQuery("SELECT @@wait_timeout")));
			}
		});
	}

	/** A procedure script giving the row "hello " and its input who. */
	static final String GREET = "<api:script xmlns:api=\"http://apiscript.com/ns?v1\"><api:info title=\"Greet\">"
			+ "<input name=\"who\"/><attr name=\"text\"/></api:info><api:set attr=\"out.text\" value=\"hello [_input.who]\"/><api:push item=\"out\"/></api:script>";

	@Test
	void aCallPassesItsPositionalArgumentToTheProcedure(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("Greet.rsb"), GREET);
		served(dir, url -> {
			try (Connection client = new org.mariadb.jdbc.Driver().connect(url + "api", login())) {
				assertEquals(List.of("hello Ann"), DriverConnections.rows(client.createStatement().executeQuery("CALL Greet('Ann')")));
			}
		});
	}

	@Test
	void anExecPassesItsNamedArgumentToTheProcedure(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("Greet.rsb"), GREET);
		served(dir, url -> {
			try (Connection client = new org.mariadb.jdbc.Driver().connect(url + "api", login()); java.sql.Statement exec = client.createStatement()) {
				assertTrue(exec.execute("EXEC Greet @who = 'Ann'"));
				assertEquals(List.of("hello Ann"), DriverConnections.rows(exec.getResultSet()));
			}
		});
	}

	@Test
	void showListsTheDatabasesTheirTablesAndColumns(@TempDir Path dir) throws Exception {
		served(dir, url -> {
			try (Connection client = new org.mariadb.jdbc.Driver().connect(url + "api", login())) {
				assertEquals(List.of("api", "INFORMATION_SCHEMA"), DriverConnections.rows(client.createStatement().executeQuery("SHOW DATABASES")));
				assertEquals(List.of("people", "things"), DriverConnections.rows(client.createStatement().executeQuery("SHOW TABLES")));
				assertEquals(List.of("id|int|NO|PRI|null|", "name|varchar(2000)|YES||null|"), DriverConnections.rows(client.createStatement().executeQuery("SHOW COLUMNS FROM people")));
			}
		});
	}

	@Test
	void informationSchemaTablesListTheServedDatabases(@TempDir Path dir) throws Exception {
		served(dir, url -> {
			try (Connection client = new org.mariadb.jdbc.Driver().connect(url + "api", login())) {
				assertEquals(List.of("api"), DriverConnections.rows(client.createStatement().executeQuery("SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA")));
				assertEquals(List.of("api|people|id|int|1", "api|people|name|varchar|2"), DriverConnections.rows(client.createStatement().executeQuery(
						"SELECT TABLE_SCHEMA, TABLE_NAME, COLUMN_NAME, DATA_TYPE, ORDINAL_POSITION FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'people'")));
				assertThrows(SQLException.class, () -> client.createStatement().executeQuery("SELECT * FROM INFORMATION_SCHEMA.NOWHERE"));
			}
		});
	}

	@Test
	void aSelectsFieldsFlagAKeyAsNotNullAndAnAutoIncrementOrUnsignedColumn(@TempDir Path dir) throws Exception {
		served(dir, url -> {
			Path script = dir.resolve("people.rsd");
			Files.writeString(script, Files.readString(script).replace("</api:info>", "<attr name=\"n\" xs:type=\"int\" IsAutoIncrement=\"true\" IsUnsigned=\"true\"/></api:info>"));
			try (Connection client = new org.mariadb.jdbc.Driver().connect(url + "api", login())) {
				ResultSetMetaData meta = client.createStatement().executeQuery("SELECT id, name, n FROM people").getMetaData();
				assertEquals(List.of(ResultSetMetaData.columnNoNulls, ResultSetMetaData.columnNullable, ResultSetMetaData.columnNullable), List.of(meta.isNullable(1), meta.isNullable(2), meta.isNullable(3)));
				assertEquals(List.of(false, false, true), List.of(meta.isAutoIncrement(1), meta.isAutoIncrement(2), meta.isAutoIncrement(3)));
				assertEquals(List.of(true, false), List.of(meta.isSigned(1), meta.isSigned(3)));
			}
		});
	}

	interface Job {
		void run(String url) throws Exception;
	}

	/** Runs the job with the URL of a daemon serving "api" (table scripts people and things over a loopback API), the client taken behind the licence check. */
	static void served(Path dir, Job job) throws Exception {
		HttpServer api = DriverConnections.serve(ex -> DriverConnections.reply(ex, 200, "[]"));
		String attrs = "<attr name=\"id\" xs:type=\"int\" key=\"true\"/><attr name=\"name\" xs:type=\"string\"/>";
		Files.writeString(dir.resolve("people.rsd"), DriverConnections.tableScript("people", attrs, DriverConnections.base(api) + "/people"));
		Files.writeString(dir.resolve("things.rsd"), DriverConnections.tableScript("things", attrs, DriverConnections.base(api) + "/things"));
		OperatingMode listener = new ConnectionLogListener(new RemotingJdbcDaemon());
		MySqlSession session = session(listener, "URL=" + DriverConnections.base(api) + "/;Location=" + dir + ";");
		try (ServerSocket server = serve(session, listener)) {
			job.run("jdbc:mariadb://127.0.0.1:" + server.getLocalPort() + "/");
		} finally {
			session.close();
			api.stop(0);
		}
	}

	static Properties login() {
		Properties login = new Properties();
		login.setProperty("user", "user");
		login.setProperty("password", "secret");
		return login;
	}

	/** The daemon's session as it makes it, with the database that "-database api=URL=...;Location=...;" gives it. */
	static MySqlSession session(OperatingMode listener, String properties) throws Exception {
		MySqlSession session = (MySqlSession) new ProtocolFactory().create("Remoting", ProtocolFactory.mysqlProtocol, listener);
		session.setIndexedOption(0, "api", properties, null);
		return session;
	}

	/** Serves the session's logins on a loopback port, each taken right behind SessionHandler.serve's licence check. */
	static ServerSocket serve(MySqlSession session, OperatingMode listener) throws IOException {
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread daemon = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					SessionHandler.Client client = new SessionHandler.Client(server.accept(), listener);
					session.connected(client);
					AbstractConnectionHandler connection = SessionHandler.connect(session, client);
					// SessionHandler.serve checks the licence on this login; the test begins behind that check.
					SessionHandler.converse(connection, client, client.read());
					session.disconnected(client);
				} catch (Exception e) {
					// the server socket closed
				}
			}
		});
		daemon.setDaemon(true);
		daemon.start();
		return server;
	}
}
