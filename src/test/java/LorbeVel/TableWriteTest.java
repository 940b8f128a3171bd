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

/** INSERT, UPDATE and DELETE run the method block of the table's script that answers them, with the statement's values as its inputs, and give the count the script reports. */
class TableWriteTest {

	@Test
	void eachWriteRunsItsMethodBlockWithTheValues(@TempDir Path dir) throws Exception {
		List<String> seen = new ArrayList<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			seen.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + new String(ex.getRequestBody().readAllBytes()));
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/items";
			String post = "<api:set attr=\"p.contenttype\" value=\"application/json\"/><api:call op=\"httpPost\" in=\"p\"/>"
					+ "<api:set attr=\"o.id\" value=\"[_input.id]\"/><api:set attr=\"o.@affectedrows\" value=\"1\"/><api:push item=\"o\"/></api:script>";
			Files.writeString(dir.resolve("items.rsd"), "<api:script xmlns:api=\"http://apiscript.com/ns?v1\"><api:info title=\"items\">"
					+ "<attr name=\"id\" xs:type=\"int\" key=\"true\"/><attr name=\"name\" xs:type=\"string\"/></api:info>"
					+ "<api:script method=\"GET\"><api:call op=\"apisadoExecuteJSONGet\" in=\"in\"><api:push/></api:call></api:script>"
					+ "<api:script method=\"POST\"><api:set attr=\"p.url\" value=\"" + url + "\"/>"
					+ "<api:set attr=\"p.postdata\" value=\"[_input.id] [_input.name]\"/>" + post
					+ "<api:script method=\"MERGE\"><api:set attr=\"p.url\" value=\"" + url + "/[_input.id]\"/><api:set attr=\"p.method\" value=\"PUT\"/>"
					+ "<api:set attr=\"p.postdata\" value=\"[_input.name]\"/>" + post
					+ "<api:script method=\"DELETE\"><api:set attr=\"p.url\" value=\"" + url + "/[_input.id]/delete\"/>"
					+ "<api:set attr=\"p.postdata\" value=\"-\"/>" + post + "</api:script>");
			Connection2 connection = new Connection2();
			connection.setProperty("Location", dir.toString());
			SysMetadataConnection source = new SysMetadataConnection(connection, null);
			connection.setAttribute(Connection3.class.getName(), source);
			BackendConnection backend = new BackendConnection(source);
			ParamList params = new ParamList();
			params.add(new Param("p1", "Bo"));
			assertEquals(1, backend.executeUpdate(ExprParser.parse("INSERT INTO items (id, name) VALUES (3, ?)"), params));
			assertEquals(1, backend.executeUpdate(ExprParser.parse("UPDATE items SET name = 'q' WHERE id = 1"), null));
			assertEquals(1, backend.executeUpdate(ExprParser.parse("DELETE FROM items WHERE id = 2"), null));
			assertEquals(List.of("POST /items 3 Bo", "PUT /items/1 q", "POST /items/2/delete -"), seen);
		} finally {
			server.stop(0);
		}
	}
}
