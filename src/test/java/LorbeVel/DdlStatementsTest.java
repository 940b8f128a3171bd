package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * The DDL through the driver's connection against a loopback API: CREATE and DROP LOCAL VIEW
 * and reading the view, CREATE TABLE (on the connection through sys_tables.rsd, or through CreateUserTable.rsb
 * when schema files are generated on create), DROP TABLE, and TRUNCATE, which no data source here takes.
 */
class DdlStatementsTest {

	private final List<String> seen = Collections.synchronizedList(new ArrayList<>());
	private HttpServer server;

	private Connection open(Path dir, String settings) throws Exception {
		server = DriverConnections.serve(ex -> {
			seen.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + new String(ex.getRequestBody().readAllBytes()));
			DriverConnections.reply(ex, 200, "[{\"id\":1,\"name\":\"Ann\",\"age\":31},{\"id\":2,\"name\":\"Bob\",\"age\":17},{\"id\":3,\"name\":\"Cy\",\"age\":45}]");
		});
		Files.writeString(dir.resolve("people.rsd"), DriverConnections.tableScript("people", "<attr name=\"id\" xs:type=\"int\" key=\"true\"/><attr name=\"name\" xs:type=\"string\"/><attr name=\"age\" xs:type=\"int\"/>", DriverConnections.base(server) + "/people"));
		return DriverConnections.open("URL=" + DriverConnections.base(server) + "/;Location=" + dir + ";" + settings);
	}

	/** A script block that posts the given text to path on the loopback API. */
	private String post(String path, String text) {
		return "<api:set attr=\"p.url\" value=\"" + DriverConnections.base(server) + path + "\"/><api:set attr=\"p.postdata\" value=\"" + text
				+ "\"/><api:set attr=\"p.contenttype\" value=\"application/json\"/><api:call op=\"httpPost\" in=\"p\"/>";
	}

	private static int update(Connection connection, String sql) throws SQLException {
		try (Statement statement = connection.createStatement()) {
			return statement.executeUpdate(sql);
		}
	}

	private static List<String> query(Connection connection, String sql) throws SQLException {
		try (Statement statement = connection.createStatement()) {
			return DriverConnections.rows(statement.executeQuery(sql));
		}
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	@Test
	void aLocalViewIsKeptInTheViewsFileAndReadAsItsQuery(@TempDir Path dir) throws Exception {
		Path views = dir.resolve("views.json");
		try (Connection connection = open(dir, "UserDefinedViews=" + views + ";")) {
			assertEquals(0, update(connection, "CREATE LOCAL VIEW adults AS SELECT id, name FROM people WHERE age > 20"));
			assertEquals(0, update(connection, "CREATE LOCAL VIEW named AS SELECT name FROM adults WHERE id = 3"));
			assertTrue(Files.readString(views).contains("\"adults\""));
			assertEquals(List.of("Cy", "Ann"), query(connection, "SELECT name FROM adults ORDER BY name DESC"));
			// A view read by a view, and a view joined to a table under an alias.
			assertEquals(List.of("Cy"), query(connection, "SELECT * FROM named"));
			assertEquals(List.of("Ann|1", "Cy|3"), query(connection, "SELECT p.name, a.id FROM people p JOIN adults a ON p.id = a.id ORDER BY a.id"));
			SQLException twice = assertThrows(SQLException.class, () -> update(connection, "CREATE LOCAL VIEW adults AS SELECT 1"));
			assertTrue(twice.getMessage().contains("already exists"), twice.getMessage());
			assertEquals(0, update(connection, "DROP LOCAL VIEW adults"));
			SQLException gone = assertThrows(SQLException.class, () -> query(connection, "SELECT * FROM adults"));
			assertTrue(gone.getMessage().contains("<adults> is not a valid table."), gone.getMessage());
		}
		try (Connection connection = open(dir, "")) {
			SQLException unset = assertThrows(SQLException.class, () -> update(connection, "CREATE LOCAL VIEW v AS SELECT name FROM people"));
			assertTrue(unset.getMessage().contains("UserDefinedViews"), unset.getMessage());
		}
	}

	@Test
	void createAndDropTableRunTheSysTablesScriptWithTheColumnsAsItsInputs(@TempDir Path dir) throws Exception {
		try (Connection connection = open(dir, "")) {
			String columns = "[_input.columnname#1]:[_input.datatype#1]([_input.columnsize#1]):[_input.iskey#1]:[_input.autoincrement#1] "
					+ "[_input.columnname#2]:[_input.datatype#2]([_input.columnsize#2]):[_input.iskey#2]:[_input.autoincrement#2]";
			Files.writeString(dir.resolve("sys_tables.rsd"), "<api:script xmlns:api=\"http://apiscript.com/ns?v1\"><api:info title=\"sys_tables\">"
					+ "<attr name=\"TableName\"/></api:info><api:script method=\"POST\">" + post("/tables", "[_input.table] " + columns)
					+ "</api:script><api:script method=\"DELETE\">" + post("/tables/[_input.table]/drop", "-") + "</api:script></api:script>");
			assertEquals(0, update(connection, "CREATE TABLE t2 (id INT PRIMARY KEY AUTO_INCREMENT, name VARCHAR(20))"));
			assertEquals(0, update(connection, "DROP TABLE people"));
			assertEquals(List.of("POST /tables t2 id:INT():true:true name:VARCHAR(20):false:false", "POST /tables/people/drop -"), seen);
		}
	}

	@Test
	void createTableRunsCreateUserTableWhenSchemaFilesAreGeneratedOnCreate(@TempDir Path dir) throws Exception {
		try (Connection connection = open(dir, "GenerateSchemaFiles=OnCreate;")) {
			Files.writeString(dir.resolve("CreateUserTable.rsb"), "<api:script xmlns:api=\"http://apiscript.com/ns?v1\"><api:info title=\"CreateUserTable\"></api:info>"
					+ post("/usertable", "[SchemaName].[TableName] [UserTableTempTable] [CreateNotExist]")
					+ "<api:set attr=\"o.AffectedTables\" value=\"1\"/><api:push item=\"o\"/></api:script>");
			assertEquals(0, update(connection, "CREATE TABLE IF NOT EXISTS s1.t2 (id INT, name VARCHAR(20))"));
			assertEquals(List.of("POST /usertable s1.t2 CreateUserTable#TEMP true"), seen);
		}
	}

	@Test
	void truncateIsRefusedWithoutReadingTheTable(@TempDir Path dir) throws Exception {
		try (Connection connection = open(dir, "")) {
			SQLException refused = assertThrows(SQLException.class, () -> update(connection, "TRUNCATE TABLE people"));
			assertEquals("The query cannot be executed: [TRUNCATE] is not supported.", refused.getMessage());
			assertEquals(List.of(), seen);
		}
	}
}
