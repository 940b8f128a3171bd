package LorbeVel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import cdata.jdbc.api.APIJDBCClassFactory;

/**
 * Test support: the connection as {@code APIDriver.connect} builds it, taken right behind its licence check
 * (which stays in force for every user), and a loopback HTTP server for it to talk to.
 */
final class DriverConnections {

	private DriverConnections() {
	}

	/** The driver's connection for these connection properties, as {@code APIDriver.connect} makes it. */
	static Connection open(String properties) {
		return new JdbcConnection("jdbc:api:" + properties, properties, null, new APIJDBCClassFactory());
	}

	/** A started HTTP server on a free loopback port; its base URL is {@link #base(HttpServer)}. */
	static HttpServer serve(HttpHandler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", handler);
		server.start();
		return server;
	}

	static String base(HttpServer server) {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Answers the exchange with the status and the text as its body. */
	static void reply(HttpExchange exchange, int status, String text) throws IOException {
		byte[] body = text.getBytes();
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/**
	 * A table script whose GET reads the JSON array at the URI into rows with the columns its info's attrs declare
	 * (e.g. {@code <attr name="id" xs:type="int" key="true"/>}).
	 */
	static String tableScript(String title, String attrs, String uri) {
		return "<api:script xmlns:api=\"http://apiscript.com/ns?v1\"><api:info title=\"" + title + "\">" + attrs + "</api:info>"
				+ "<api:set attr=\"in.uri\" value=\"" + uri + "\"/><api:set attr=\"in.jsonpath\" value=\"$\"/>"
				+ "<api:script method=\"GET\"><api:call op=\"apisadoExecuteJSONGet\" in=\"in\"><api:push/></api:call></api:script></api:script>";
	}

	/** Each row of the result as its values joined with {@code |}. */
	static List<String> rows(ResultSet result) throws SQLException {
		List<String> rows = new ArrayList<>();
		ResultSetMetaData meta = result.getMetaData();
		while (result.next()) {
			StringBuilder row = new StringBuilder();
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				row.append(i > 1 ? "|" : "").append(result.getString(i));
			}
			rows.add(row.toString());
		}
		return rows;
	}
}
