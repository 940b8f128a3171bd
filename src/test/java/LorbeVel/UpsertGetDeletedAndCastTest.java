package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * Through the driver's connection over a table script and a loopback API: UPSERT and
 * GETDELETED run the script's method blocks that answer them, CAST reads a value as its type, and a
 * condition in the select list (also under DISTINCT) is its truth for each row.
 */
class UpsertGetDeletedAndCastTest {

	@TempDir
	Path dir;
	private HttpServer server;
	private final List<String> seen = new CopyOnWriteArrayList<>();

	@BeforeEach
	void start() throws Exception {
		server = DriverConnections.serve(ex -> {
			String body = new String(ex.getRequestBody().readAllBytes());
			seen.add(ex.getRequestMethod() + " " + ex.getRequestURI() + (body.isEmpty() ? "" : " " + body));
			byte[] out = (ex.getRequestURI().getPath().endsWith("/deleted") ? "[{\"id\":2,\"name\":\"Bob\",\"age\":17}]"
					: "[{\"id\":1,\"name\":\"Ann\",\"age\":31},{\"id\":2,\"name\":\"Bob\",\"age\":17},{\"id\":3,\"name\":\"Cy\",\"age\":45}]").getBytes();
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		String base = DriverConnections.base(server);
		Files.writeString(dir.resolve("people.rsd"), "<api:script xmlns:api=\"http://apiscript.com/ns?v1\"><api:info title=\"people\">"
				+ "<attr name=\"id\" xs:type=\"int\" key=\"true\"/><attr name=\"name\" xs:type=\"string\"/><attr name=\"age\" xs:type=\"int\"/></api:info>"
				+ "<api:script method=\"GET\"><api:set attr=\"in.uri\" value=\"" + base + "/people\"/><api:set attr=\"in.jsonpath\" value=\"$\"/>"
				+ "<api:call op=\"apisadoExecuteJSONGet\" in=\"in\"><api:push/></api:call></api:script>"
				+ "<api:script method=\"GETDELETED\"><api:set attr=\"d.uri\" value=\"" + base + "/people/deleted?id=[_input.id]\"/>"
				+ "<api:set attr=\"d.jsonpath\" value=\"$\"/><api:call op=\"apisadoExecuteJSONGet\" in=\"d\"><api:push/></api:call></api:script>"
				+ "<api:script method=\"POST\"><api:set attr=\"p.url\" value=\"" + base + "/people\"/><api:set attr=\"p.postdata\" value=\"[_input.id] [_input.name]\"/>"
				+ "<api:set attr=\"p.contenttype\" value=\"application/json\"/><api:call op=\"httpPost\" in=\"p\"/>"
				+ "<api:set attr=\"o.@affectedrows\" value=\"1\"/><api:push item=\"o\"/></api:script></api:script>");
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	private Connection open() {
		return DriverConnections.open("URL=" + DriverConnections.base(server) + "/;Location=" + dir + ";");
	}

	@Test
	void upsertRunsThePostBlockOfItsTableWithItsValues() throws Exception {
		try (Connection c = open(); Statement s = c.createStatement()) {
			assertEquals(1, s.executeUpdate("UPSERT INTO people (id, name) VALUES (1, 'Zoe')"));
		}
		assertEquals(List.of("POST /people 1 Zoe"), seen);
	}

	@Test
	void getDeletedGivesTheRowsOfTheGetDeletedBlockAsTheTablesColumns() throws Exception {
		try (Connection c = open(); Statement s = c.createStatement()) {
			ResultSet deleted = s.executeQuery("GETDELETED FROM people WHERE id = 2");
			assertEquals("age", deleted.getMetaData().getColumnName(3));
			assertEquals(List.of("2|Bob|17"), DriverConnections.rows(deleted));
		}
		assertEquals(List.of("GET /people/deleted?id=2"), seen);
	}

	@Test
	void castReadsTheValueAsItsTypeAlsoInsideAnExpression() throws Exception {
		try (Connection c = open(); Statement s = c.createStatement()) {
			ResultSet cast = s.executeQuery("SELECT CAST(age AS VARCHAR(1)), CAST(age AS VARCHAR) + 'y', CAST('2.5' AS DECIMAL(5,2)) * 2 FROM people WHERE id = 1");
			assertEquals(Types.VARCHAR, cast.getMetaData().getColumnType(1));
			assertEquals("(CAST(age AS VARCHAR) + 'y')", cast.getMetaData().getColumnName(2));
			assertEquals(List.of("3|31y|5.00"), DriverConnections.rows(cast));
			// A number is true when it is not zero; text that is neither a truth value nor a number is refused.
			assertEquals(List.of("true|true|false"),
					DriverConnections.rows(s.executeQuery("SELECT CAST(age AS BIT), CAST('31' AS BIT), CAST(0 AS BIT) FROM people WHERE id = 1")));
			Exception refused = assertThrows(SQLException.class, () -> DriverConnections.rows(s.executeQuery("SELECT CAST('abc' AS BIT) FROM people")));
			assertTrue(refused.getMessage().contains("The value [abc] is not a valid boolean."), refused.getMessage());
		}
	}

	@Test
	void aConditionInTheSelectListIsItsTruthForEachRow() throws Exception {
		try (Connection c = open(); Statement s = c.createStatement()) {
			assertEquals(List.of("true", "false"), DriverConnections.rows(s.executeQuery("SELECT DISTINCT age > 20 FROM people")));
			assertEquals(List.of("Ann|false", "Bob|true"), DriverConnections.rows(s.executeQuery("SELECT name, NOT (age > 20 OR id = 3) FROM people WHERE id < 3")));
		}
	}
}
