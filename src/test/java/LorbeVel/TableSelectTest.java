package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * A SELECT of some columns reads each from the rows the table's script pushed by its name; WHERE and
 * ORDER BY over a script that is no API Server resource are applied by the engine, as are joins, aggregates and
 * sub-queries; the source gives a WHERE's values to the script as its inputs.
 */
class TableSelectTest {

	@Test
	void theSelectedColumnIsReadByItsName(@TempDir Path dir) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		List<String> asked = new ArrayList<>();
		server.createContext("/", ex -> {
			asked.add(ex.getRequestURI().toString());
			byte[] body = (ex.getRequestURI().getPath().equals("/orders") ? "[{\"no\":1,\"item\":2},{\"no\":2,\"item\":3},{\"no\":3,\"item\":2}]"
					: "[{\"id\":1,\"name\":\"x\"},{\"id\":2,\"name\":\"y\"},{\"id\":3,\"name\":\"z\"}]").getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		try {
			Files.writeString(dir.resolve("items.rsd"), "<api:script xmlns:api=\"http://apiscript.com/ns?v1\"><api:info title=\"items\">"
					+ "<attr name=\"id\" xs:type=\"int\" key=\"true\"/><attr name=\"name\" xs:type=\"string\"/></api:info>"
					+ "<api:set attr=\"in.uri\" value=\"http://127.0.0.1:" + server.getAddress().getPort() + "/items\"/><api:set attr=\"in.jsonpath\" value=\"$\"/>"
					+ "<api:script method=\"GET\"><api:call op=\"apisadoExecuteJSONGet\" in=\"in\"><api:push/></api:call></api:script></api:script>");
			Files.writeString(dir.resolve("orders.rsd"), "<api:script xmlns:api=\"http://apiscript.com/ns?v1\"><api:info title=\"orders\">"
					+ "<attr name=\"no\" xs:type=\"int\" key=\"true\"/><attr name=\"item\" xs:type=\"int\"/></api:info>"
					+ "<api:set attr=\"in.uri\" value=\"http://127.0.0.1:" + server.getAddress().getPort() + "/orders?item=[_input.item]\"/><api:set attr=\"in.jsonpath\" value=\"$\"/>"
					+ "<api:script method=\"GET\"><api:call op=\"apisadoExecuteJSONGet\" in=\"in\"><api:push/></api:call></api:script></api:script>");
			Connection2 connection = new Connection2();
			connection.setProperty("Location", dir.toString());
			SysMetadataConnection source = new SysMetadataConnection(connection, null);
			connection.setAttribute(Connection3.class.getName(), source);
			assertEquals("x | y | z | ", rows(source, "SELECT name FROM items"));
			// Planned by the execution model (as Configuration.createResource builds it), WHERE and ORDER BY are applied to the script's rows,
			// and so are joins, aggregates and sub-queries over two scripts.
			Connection3 orm = new OrmConnection(connection, source);
			assertEquals("y | x | ", rows(orm, "SELECT name FROM items WHERE id < 3 ORDER BY name DESC"));
			assertEquals("y 2 | z 1 | ", rows(orm, "SELECT i.name, COUNT(*) FROM items i JOIN orders o ON o.item = i.id GROUP BY i.name ORDER BY i.name"));
			assertEquals("y | z | ", rows(orm, "SELECT name FROM items WHERE id IN (SELECT item FROM orders)"));
			asked.clear();
			// The source itself hands a WHERE's values to its script as inputs.
			rows(source, "SELECT no, item FROM orders WHERE item = 2");
			assertEquals(List.of("/orders?item=2"), asked);
		} finally {
			server.stop(0);
		}
	}

	private static String rows(Connection3 connection, String sql) throws Exception {
		ResultSet2 rows = new BackendConnection(connection).executeQuery(sql, null, -1);
		StringBuilder seen = new StringBuilder();
		while (rows.next()) {
			for (int i = 0; i < rows.getColumnCount(); i++)
				seen.append(rows.getValue(i)).append(' ');
			seen.append("| ");
		}
		return seen.toString();
	}
}
