package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * A MySQL client of the remoting daemon, taken right behind the licence check of its login, prepares
 * statements on the server (useServerPrepStmts: COM_STMT_PREPARE) and runs them with the values it
 * binds (COM_STMT_EXECUTE) on the driver connection of the daemon's database over a loopback API.
 */
class RemotingPreparedStatementTest {
	private final List<String> posts = Collections.synchronizedList(new ArrayList<>());
	private HttpServer api;
	private MySqlSession session;
	private ServerSocket server;
	private Connection client;

	@BeforeEach
	void open(@TempDir Path dir) throws Exception {
		api = DriverConnections.serve(ex -> {
			if (ex.getRequestMethod().equals("POST"))
				posts.add(new String(ex.getRequestBody().readAllBytes()));
			DriverConnections.reply(ex, 200, "[{\"id\":1,\"name\":\"ann\",\"age\":31,\"born\":\"2001-02-03T04:05:06\"},"
					+ "{\"id\":2,\"name\":\"bob\",\"age\":9,\"born\":\"2011-02-03T00:00:00\"},{\"id\":3,\"name\":\"cy\",\"age\":45,\"born\":\"1999-01-01T00:00:00\"}]");
		});
		String uri = DriverConnections.base(api) + "/people";
		String script = DriverConnections.tableScript("people", "<attr name=\"id\" xs:type=\"int\" key=\"true\"/><attr name=\"name\" xs:type=\"string\"/>"
				+ "<attr name=\"age\" xs:type=\"int\"/><attr name=\"born\" xs:type=\"datetime\"/>", uri);
		Files.writeString(dir.resolve("people.rsd"), script.replace("</api:script></api:script>", "</api:script><api:script method=\"POST\"><api:set attr=\"p.url\" value=\"" + uri
				+ "\"/><api:set attr=\"p.contenttype\" value=\"text/plain\"/><api:set attr=\"p.postdata\" value=\"[_input.id] [_input.name]\"/><api:call op=\"httpPost\" in=\"p\"/>"
				+ "<api:set attr=\"o.@affectedrows\" value=\"1\"/><api:push item=\"o\"/></api:script></api:script>"));
		OperatingMode listener = new ConnectionLogListener(new RemotingJdbcDaemon());
		session = RemotingSessionTest.session(listener, "URL=" + DriverConnections.base(api) + "/;Location=" + dir + ";");
		server = RemotingSessionTest.serve(session, listener);
		Properties login = new Properties();
		login.setProperty("user", "user");
		login.setProperty("password", "secret");
		login.setProperty("useServerPrepStmts", "true");
		client = new org.mariadb.jdbc.Driver().connect("jdbc:mariadb://127.0.0.1:" + server.getLocalPort() + "/api", login);
	}

	@AfterEach
	void close() throws Exception {
		client.close();
		server.close();
		session.close();
		api.stop(0);
	}

	@Test
	void aPreparedSelectRunsWithEachBoundValueAndAPreparedInsertGivesItsCount() throws Exception {
		try (PreparedStatement select = client.prepareStatement("SELECT id, name FROM people WHERE age > ?")) {
			select.setInt(1, 30);
			assertEquals(List.of("1|ann", "3|cy"), DriverConnections.rows(select.executeQuery()));
			select.setInt(1, 40);
			assertEquals(List.of("3|cy"), DriverConnections.rows(select.executeQuery()));
		}
		try (PreparedStatement insert = client.prepareStatement("INSERT INTO people (id, name) VALUES (?, ?)")) {
			insert.setInt(1, 4);
			insert.setString(2, "dee");
			assertEquals(1, insert.executeUpdate());
		}
		assertEquals(List.of("4 dee"), posts);
	}

	/** The prepare describes the columns of the statement's table, names and types, before it runs. */
	@Test
	void aPreparedSelectOfAllColumnsDescribesTheTablesColumns() throws Exception {
		try (PreparedStatement select = client.prepareStatement("SELECT * FROM people WHERE id = ?")) {
			ResultSetMetaData meta = select.getMetaData();
			List<String> columns = new ArrayList<>();
			for (int i = 1; i <= meta.getColumnCount(); i++)
				columns.add(meta.getColumnName(i) + " " + meta.getColumnType(i));
			assertEquals(List.of("id 4", "name 12", "age 4", "born 93"), columns);
		}
	}

	/** A statement on INFORMATION_SCHEMA keeps its select list's items: its source lists no columns of all its tables at once. */
	@Test
	void aPreparedInformationSchemaQueryRuns() throws Exception {
		try (PreparedStatement select = client.prepareStatement("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = ?")) {
			select.setString(1, "people");
			assertEquals(List.of("id", "name", "age", "born"), DriverConnections.rows(select.executeQuery()));
		}
	}

	/** The rows go in the binary protocol, each number in its column's type whatever class the engine gives it in. */
	@Test
	void aggregatesAreWrittenInTheirColumnsTypes() throws Exception {
		try (PreparedStatement select = client.prepareStatement("SELECT COUNT(*), SUM(age) FROM people WHERE age > ?")) {
			select.setInt(1, 30);
			assertEquals(List.of("2|76"), DriverConnections.rows(select.executeQuery()));
		}
	}

	/** A decimal is sent as text (NEWDECIMAL), a datetime with no fraction in 7 bytes: each value is read whole, and the next after it. */
	@Test
	void decimalAndDatetimeValuesAreBoundAsSent() throws Exception {
		try (PreparedStatement select = client.prepareStatement("SELECT id FROM people WHERE age > ? AND born > ? AND name <> ?")) {
			select.setBigDecimal(1, new BigDecimal("5.5"));
			select.setTimestamp(2, Timestamp.valueOf("2000-01-01 10:00:00"));
			select.setString(3, "ann");
			assertEquals(List.of("2"), DriverConnections.rows(select.executeQuery()));
		}
	}
}
