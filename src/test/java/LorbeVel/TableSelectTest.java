package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * A SELECT of some columns reads each from the rows the table's script pushed by its name; WHERE and
 * ORDER BY over a script that is no API Server resource are applied by the engine.
 */
class TableSelectTest {

	@Test
	void theSelectedColumnIsReadByItsName(@TempDir Path dir) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] body = "[{\"id\":1,\"name\":\"x\"},{\"id\":2,\"name\":\"y\"},{\"id\":3,\"name\":\"z\"}]".getBytes();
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
			Connection2 connection = new Connection2();
			connection.setProperty("Location", dir.toString());
			SysMetadataConnection source = new SysMetadataConnection(connection, null);
			connection.setAttribute(Connection3.class.getName(), source);
			ResultSet2 rows = new BackendConnection(source).executeQuery("SELECT name FROM items", null, -1);
			StringBuilder seen = new StringBuilder();
			while (rows.next())
				seen.append(rows.getValue(0)).append(' ');
			assertEquals("x y z ", seen.toString());
			// Planned by the execution model (as Configuration.createResource builds it), WHERE and ORDER BY are applied to the script's rows.
			rows = new BackendConnection(new OrmConnection(connection, source)).executeQuery("SELECT name FROM items WHERE id < 3 ORDER BY name DESC", null, -1);
			seen.setLength(0);
			while (rows.next())
				seen.append(rows.getValue(0)).append(' ');
			assertEquals("y x ", seen.toString());
		} finally {
			server.stop(0);
		}
	}
}
