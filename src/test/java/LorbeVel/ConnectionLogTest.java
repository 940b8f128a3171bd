package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/** The driver's connection logs to the file its Logfile property names, at its Verbosity, of the categories Logmodules names; without a Logfile its logger drops the lines. */
class ConnectionLogTest {

	@Test
	void aQueryLeavesItsLinesInTheLogfile(@TempDir Path dir) throws Exception {
		HttpServer server = DriverConnections.serve(ex -> {
			DriverConnections.reply(ex, 200, "[{\"id\":1,\"name\":\"Ann\"}]");
		});
		String url = DriverConnections.base(server) + "/people";
		Files.writeString(dir.resolve("people.rsd"), DriverConnections.tableScript("people", "<attr name=\"id\" xs:type=\"int\"/><attr name=\"name\" xs:type=\"string\"/>", url));
		Path log = dir.resolve("driver.log");
		try (Connection connection = DriverConnections.open("URL=" + DriverConnections.base(server) + "/;Location=" + dir + ";Logfile=" + log + ";Verbosity=3;");
				Statement statement = connection.createStatement()) {
			assertEquals(List.of("1|Ann"), DriverConnections.rows(statement.executeQuery("SELECT * FROM people")));
		} finally {
			server.stop(0);
		}
		assertTrue(Files.readString(log).contains("Sending GET request to " + url), Files.readString(log));
	}

	@Test
	void logmodulesKeepsOnlyTheNamedCategories(@TempDir Path dir) throws Exception {
		HttpServer server = DriverConnections.serve(ex -> DriverConnections.reply(ex, 200, "[{\"id\":1}]"));
		Files.writeString(dir.resolve("people.rsd"), DriverConnections.tableScript("people", "<attr name=\"id\" xs:type=\"int\"/>", DriverConnections.base(server) + "/people"));
		Path log = dir.resolve("driver.log");
		try (Connection connection = DriverConnections.open("URL=" + DriverConnections.base(server) + "/;Location=" + dir + ";Logfile=" + log + ";Verbosity=3;Logmodules=Http;");
				Statement statement = connection.createStatement()) {
			assertEquals(List.of("1"), DriverConnections.rows(statement.executeQuery("SELECT * FROM people")));
		} finally {
			server.stop(0);
		}
		String lines = Files.readString(log);
		assertTrue(lines.contains("[Http] Sending GET request") && !lines.contains("[Metadata]") && !lines.contains("[General]"), lines);
	}

	@Test
	void withoutLogfileAScriptsErrorIsNotHidden(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("Greet.rsb"), "<api:script xmlns:api=\"http://apiscript.com/ns?v1\"><api:info title=\"Greet\">"
				+ "<input name=\"who\" xs:type=\"string\"/><attr name=\"msg\" xs:type=\"string\"/><bogus name=\"x\"/></api:info>"
				+ "<api:set attr=\"o.msg\" value=\"hello [_input.who]\"/><api:push item=\"o\"/></api:script>");
		try (Connection connection = DriverConnections.open("URL=http://127.0.0.1:9/;Location=" + dir + ";");
				Statement statement = connection.createStatement()) {
			SQLException error = assertThrows(SQLException.class, () -> statement.executeQuery("EXEC Greet @who = 'Ann'"));
			assertTrue(error.getMessage().contains("bogus can not be used in api:info"), error.getMessage());
		}
	}
}
