package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * Through the driver's connection over two table scripts that are no API Server resource: a SELECT of some columns reads
 * each from the rows the script pushed by its name; WHERE and ORDER BY are applied by the engine, as are joins, aggregates
 * and sub-queries, and a statement run asks the API once for each table it reads. A WHERE's values reach the script as
 * its inputs, and the engine still applies the WHERE to the rows the script gives. A set operation runs each branch as a
 * statement of its own and combines their rows; a ? there, as in a sub-query, takes the value of its place in the whole.
 * A WITH query named in FROM or a join is read as a derived table of its query.
 */
class TableSelectTest {

	private static final String ITEMS = "[{\"id\":1,\"name\":\"x\"},{\"id\":2,\"name\":\"y\"},{\"id\":3,\"name\":\"z\"}]";
	private static final String ORDERS = "[{\"no\":1,\"item\":2},{\"no\":2,\"item\":3},{\"no\":3,\"item\":2}]";

	private static HttpServer api(List<String> asked) throws Exception {
		return DriverConnections.serve(ex -> {
			asked.add(ex.getRequestURI().toString());
			byte[] body = (ex.getRequestURI().getPath().equals("/orders") ? ORDERS : ITEMS).getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
	}

	private static void scripts(Path dir, String base) throws Exception {
		Files.writeString(dir.resolve("items.rsd"), "<api:script xmlns:api=\"http://apiscript.com/ns?v1\"><api:info title=\"items\">"
				+ "<attr name=\"id\" xs:type=\"int\" key=\"true\"/><attr name=\"name\" xs:type=\"string\"/></api:info>"
				+ "<api:set attr=\"in.uri\" value=\"" + base + "/items\"/><api:set attr=\"in.jsonpath\" value=\"$\"/>"
				+ "<api:script method=\"GET\"><api:call op=\"apisadoExecuteJSONGet\" in=\"in\"><api:push/></api:call></api:script></api:script>");
		Files.writeString(dir.resolve("orders.rsd"), "<api:script xmlns:api=\"http://apiscript.com/ns?v1\"><api:info title=\"orders\">"
				+ "<attr name=\"no\" xs:type=\"int\" key=\"true\"/><attr name=\"item\" xs:type=\"int\"/></api:info>"
				+ "<api:set attr=\"in.uri\" value=\"" + base + "/orders?item=[_input.item]\"/><api:set attr=\"in.jsonpath\" value=\"$\"/>"
				+ "<api:script method=\"GET\"><api:call op=\"apisadoExecuteJSONGet\" in=\"in\"><api:push/></api:call></api:script></api:script>");
	}

	@Test
	void theEngineEvaluatesSelectsOverTableScriptsAskingOncePerTable(@TempDir Path dir) throws Exception {
		List<String> asked = new ArrayList<>();
		HttpServer server = api(asked);
		try (java.sql.Connection connection = DriverConnections.open("URL=" + DriverConnections.base(server) + "/;Location=" + dir + ";")) {
			scripts(dir, DriverConnections.base(server));
			assertEquals(List.of("x", "y", "z"), rows(connection, "SELECT name FROM items"));
			asked.clear();
			assertEquals(List.of("y", "x"), rows(connection, "SELECT name FROM items WHERE id < 3 ORDER BY name DESC"));
			assertEquals(List.of("/items"), asked);
			asked.clear();
			assertEquals(List.of("y", "z"), rows(connection, "SELECT name FROM items WHERE id IN (SELECT item FROM orders)"));
			assertEquals(List.of("/items", "/orders?item="), asked);
			asked.clear();
			// The joined table is read for each row of the table before it, and not once more for its columns.
			assertEquals(List.of("y|2", "z|1"), rows(connection, "SELECT i.name, COUNT(*) FROM items i JOIN orders o ON o.item = i.id GROUP BY i.name ORDER BY i.name"));
			assertEquals(List.of("/items", "/orders?item=", "/orders?item=", "/orders?item="), asked);
		} finally {
			server.stop(0);
		}
	}

	@Test
	void aWhereValueReachesTheScriptAsAnInputWhileTheEngineStillFilters(@TempDir Path dir) throws Exception {
		List<String> asked = new ArrayList<>();
		HttpServer server = api(asked);
		try (java.sql.Connection connection = DriverConnections.open("URL=" + DriverConnections.base(server) + "/;Location=" + dir + ";")) {
			scripts(dir, DriverConnections.base(server));
			// The API ignores the input and answers every order: only the matching ones come back.
			assertEquals(List.of("1|2", "3|2"), rows(connection, "SELECT no, item FROM orders WHERE item = 2"));
			assertEquals(List.of("/orders?item=2"), asked);
			asked.clear();
			java.sql.PreparedStatement prepared = connection.prepareStatement("SELECT no FROM orders WHERE item = ? ORDER BY no DESC LIMIT 1");
			prepared.setInt(1, 2);
			assertEquals(List.of("3"), DriverConnections.rows(prepared.executeQuery()));
			assertEquals(List.of("/orders?item=2"), asked);
		} finally {
			server.stop(0);
		}
	}

	@Test
	void aSetOperationCombinesItsBranchesEachWithItsOwnWhereThenOrdersAndLimitsTheWhole(@TempDir Path dir) throws Exception {
		HttpServer server = api(new ArrayList<>());
		try (java.sql.Connection connection = DriverConnections.open("URL=" + DriverConnections.base(server) + "/;Location=" + dir + ";")) {
			scripts(dir, DriverConnections.base(server));
			java.sql.ResultSet union = connection.createStatement().executeQuery("SELECT name AS n FROM items WHERE id = 1 UNION SELECT name FROM items WHERE id = 3");
			assertEquals("n", union.getMetaData().getColumnLabel(1));
			assertEquals(List.of("x", "z"), DriverConnections.rows(union));
			// y, z from the first branch and x, y from the second, sorted together: z, y, y, x.
			assertEquals(List.of("y", "y"), rows(connection,
					"SELECT name FROM items WHERE id > 1 UNION ALL SELECT name FROM items WHERE id < 3 ORDER BY name DESC LIMIT 2 OFFSET 1"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void eachSetOperatorCombinesTheBranchesByItsOwnRule(@TempDir Path dir) throws Exception {
		HttpServer server = api(new ArrayList<>());
		try (java.sql.Connection connection = DriverConnections.open("URL=" + DriverConnections.base(server) + "/;Location=" + dir + ";")) {
			scripts(dir, DriverConnections.base(server));
			// The orders' items are 2, 3, 2; the items' ids 1, 2, 3.
			assertEquals(List.of("1", "2", "3"), rows(connection, "SELECT item FROM orders UNION SELECT id FROM items WHERE id < 3 ORDER BY 1"));
			assertEquals(List.of("1", "2", "2", "2", "3"), rows(connection, "SELECT item FROM orders UNION ALL SELECT id FROM items WHERE id < 3 ORDER BY 1"));
			assertEquals(List.of("2", "3"), rows(connection, "SELECT id FROM items INTERSECT SELECT item FROM orders ORDER BY 1"));
			assertEquals(List.of("1"), rows(connection, "SELECT id FROM items EXCEPT SELECT item FROM orders"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void eachMarkerKeepsTheValueOfItsPlaceAlsoInTheStatementsNestedInTheQuery(@TempDir Path dir) throws Exception {
		HttpServer server = api(new ArrayList<>());
		try (java.sql.Connection connection = DriverConnections.open("URL=" + DriverConnections.base(server) + "/;Location=" + dir + ";")) {
			scripts(dir, DriverConnections.base(server));
			// Each branch, sub-query, derived table and WITH query runs as a statement of its own.
			assertEquals(List.of("x", "z"), prepared(connection, "SELECT name FROM items WHERE id = ? UNION SELECT name FROM items WHERE id = ?", 1, 3));
			assertEquals(List.of("x", "z"), prepared(connection, "SELECT name FROM items WHERE id = ? OR id IN (SELECT item FROM orders WHERE no = ?) ORDER BY name", 1, 2));
			assertEquals(List.of("y"), prepared(connection, "SELECT name FROM (SELECT id, name FROM items WHERE id > ?) d WHERE d.id < ?", 1, 3));
			assertEquals(List.of("z"), prepared(connection, "WITH c AS (SELECT id, name FROM items WHERE id > ?) SELECT name FROM c WHERE id > ?", 1, 2));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void aWithQueryIsReadAsADerivedTableOfItsQuery(@TempDir Path dir) throws Exception {
		HttpServer server = api(new ArrayList<>());
		try (java.sql.Connection connection = DriverConnections.open("URL=" + DriverConnections.base(server) + "/;Location=" + dir + ";")) {
			scripts(dir, DriverConnections.base(server));
			assertEquals(List.of("x", "y", "z"), rows(connection, "WITH c AS (SELECT name FROM items) SELECT * FROM c"));
			assertEquals(List.of("y", "z"), rows(connection, "WITH c (n) AS (SELECT name FROM items WHERE id > 1) SELECT n FROM c"));
			// The orders' items are 2, 3, 2.
			assertEquals(List.of("1|y", "2|z", "3|y"), rows(connection, "WITH c AS (SELECT id, name FROM items) SELECT o.no, c.name FROM orders o JOIN c ON c.id = o.item ORDER BY o.no"));
		} finally {
			server.stop(0);
		}
	}

	private static List<String> prepared(java.sql.Connection connection, String sql, int... values) throws Exception {
		java.sql.PreparedStatement statement = connection.prepareStatement(sql);
		for (int i = 0; i < values.length; i++) {
			statement.setInt(i + 1, values[i]);
		}
		return DriverConnections.rows(statement.executeQuery());
	}

	private static List<String> rows(java.sql.Connection connection, String sql) throws Exception {
		return DriverConnections.rows(connection.createStatement().executeQuery(sql));
	}
}
