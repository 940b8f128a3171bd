package LorbeVel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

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
