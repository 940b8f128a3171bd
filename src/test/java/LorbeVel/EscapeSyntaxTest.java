package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * The JDBC escapes through the driver's connection: {call ...} and {? = call ...} run a procedure script, and
 * {fn ...} scalar functions run as the native functions they stand for, over a table script and a loopback API.
 */
class EscapeSyntaxTest {

	private static HttpServer server;

	private static Connection open(Path dir) throws Exception {
		server = DriverConnections.serve(ex -> {
			DriverConnections.reply(ex, 200, "[{\"id\":1,\"name\":\"Ann\"},{\"id\":2,\"name\":\"Bob\"}]");
		});
		Files.writeString(dir.resolve("people.rsd"), DriverConnections.tableScript("people", "<attr name=\"id\" xs:type=\"int\" key=\"true\"/><attr name=\"name\" xs:type=\"string\"/>", DriverConnections.base(server) + "/people"));
		Files.writeString(dir.resolve("Greet.rsb"), "<api:script xmlns:api=\"http://apiscript.com/ns?v1\"><api:info title=\"Greet\">"
				+ "<input name=\"who\" xs:type=\"string\"/><attr name=\"msg\" xs:type=\"string\"/></api:info>"
				+ "<api:set attr=\"o.msg\" value=\"hello [_input.who]\"/><api:push item=\"o\"/></api:script>");
		return DriverConnections.open("URL=" + DriverConnections.base(server) + "/;Location=" + dir + ";");
	}

	@Test
	void theCallEscapeRunsTheProcedure(@TempDir Path dir) throws Exception {
		try (Connection connection = open(dir)) {
			CallableStatement call = connection.prepareCall("{call Greet(?)}");
			call.setString(1, "Zed");
			assertEquals(List.of("hello Zed"), DriverConnections.rows(call.executeQuery()));
			// With a return value the markers after it take the inputs; the return value is read from the call's row.
			call = connection.prepareCall("{? = call Greet(?)}");
			call.registerOutParameter(1, Types.VARCHAR);
			call.setString(2, "Ann");
			call.execute();
			assertEquals("hello Ann", call.getString(1));
			// An escape left open is a syntax error.
			assertThrows(SQLException.class, () -> connection.prepareCall("{call Greet('Bo')").executeQuery());
		} finally {
			server.stop(0);
		}
	}

	@Test
	void scalarFunctionEscapesRunAsTheNativeFunctions(@TempDir Path dir) throws Exception {
		try (Connection connection = open(dir)) {
			assertEquals(List.of("ANN|ann", "BOB|bob"), DriverConnections.rows(connection.createStatement()
					.executeQuery("SELECT {fn UCASE(name)}, {fn LCASE(name)} FROM people")));
			assertEquals(List.of("Bob"), DriverConnections.rows(connection.createStatement()
					.executeQuery("SELECT name FROM people WHERE {fn UCASE(name)} = 'BOB'")));
			// An escape inside a quoted string is text.
			assertEquals(List.of("{fn UCASE(name)}"), DriverConnections.rows(connection.createStatement()
					.executeQuery("SELECT '{fn UCASE(name)}' FROM people WHERE id = 1")));
		} finally {
			server.stop(0);
		}
	}
}
