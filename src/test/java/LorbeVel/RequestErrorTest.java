package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * A request of a table script that fails reaches the caller as an SQLException, not as an empty result or a count of 0,
 * with the code and message of the service's JSON error body once where the script names their paths.
 */
class RequestErrorTest {

	@Test
	void failedRequestsRaiseTheServersStatus(@TempDir Path dir) throws Exception {
		HttpServer server = DriverConnections.serve(ex -> {
			ex.getRequestBody().readAllBytes();
			byte[] out = "{\"error\":{\"code\":\"E1\",\"message\":\"Bad credentials\"}}".getBytes();
			ex.getResponseHeaders().set("Content-Type", "application/json");
			ex.sendResponseHeaders(ex.getRequestMethod().equals("GET") ? 401 : 403, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		String url = DriverConnections.base(server) + "/people";
		Files.writeString(dir.resolve("people.rsd"), "<api:script xmlns:api=\"http://apiscript.com/ns?v1\"><api:info title=\"people\">"
				+ "<attr name=\"id\" xs:type=\"int\" key=\"true\"/><attr name=\"name\" xs:type=\"string\"/></api:info>"
				+ "<api:set attr=\"in.uri\" value=\"" + url + "\"/><api:set attr=\"in.jsonpath\" value=\"$\"/>"
				+ "<api:set attr=\"in.errorcodepath\" value=\"/json/error/code\"/><api:set attr=\"in.errormessagepath\" value=\"/json/error/message\"/>"
				+ "<api:script method=\"GET\"><api:call op=\"apisadoExecuteJSONGet\" in=\"in\"><api:push/></api:call></api:script>"
				+ "<api:script method=\"POST\"><api:set attr=\"p.url\" value=\"" + url + "\"/><api:set attr=\"p.postdata\" value=\"[_input.name]\"/>"
				+ "<api:call op=\"httpPost\" in=\"p\"/><api:set attr=\"o.@affectedrows\" value=\"1\"/><api:push item=\"o\"/></api:script></api:script>");
		try (Connection connection = DriverConnections.open("URL=" + DriverConnections.base(server) + "/;Location=" + dir + ";");
				Statement statement = connection.createStatement()) {
			SQLException read = assertThrows(SQLException.class, () -> statement.executeQuery("SELECT * FROM people"));
			assertEquals("HTTP 401 Unauthorized: [E1] Bad credentials.", read.getMessage());
			SQLException write = assertThrows(SQLException.class, () -> statement.executeUpdate("INSERT INTO people (id, name) VALUES (4, 'Dee')"));
			assertTrue(write.getMessage().startsWith("HTTP 403 Forbidden: "), write.getMessage());
		} finally {
			server.stop(0);
		}
	}

	@Test
	void aTestFileWithoutTheSignInNamesTheFileInItsMessage(@TempDir Path dir) throws Exception {
		Path file = Files.writeString(dir.resolve("http.txt"), "");
		HttpRequest request = new HttpRequest();
		request.setTestFile(file.toString());
		ODataException error = assertThrows(ODataException.class, () -> TokenFetcher.fetch(request, "http://auth/", "localhost", 33333));
		assertTrue(error instanceof HttpErrorException, error.getClass().getName());
		assertEquals("The HTTP test file " + file + " holds no OAuth sign-in for localhost:33333.", error.getMessage());
	}
}
