package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * Through the driver's connection over a table script and a loopback API: a SELECT with no table, the built-in
 * sys_ tables (sys_tablecolumns with a WHERE among them) and EXPLAIN.
 */
class DualSysTablesExplainTest {

	@TempDir
	Path dir;
	private HttpServer server;
	private final List<String> requests = new ArrayList<>();

	@BeforeEach
	void serve() throws Exception {
		server = DriverConnections.serve(ex -> {
			requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
			DriverConnections.reply(ex, 200, "[{\"id\":1,\"name\":\"Ann\",\"age\":31},{\"id\":2,\"name\":\"Bob\",\"age\":17}]");
		});
		Files.writeString(dir.resolve("people.rsd"), DriverConnections.tableScript("people", "<attr name=\"id\" xs:type=\"int\" key=\"true\"/><attr name=\"name\" xs:type=\"string\"/><attr name=\"age\" xs:type=\"int\"/>", DriverConnections.base(server) + "/people"));
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	private Connection open(String extra) {
		return DriverConnections.open("URL=" + DriverConnections.base(server) + "/;Location=" + dir + ";" + extra);
	}

	private static List<String> query(Connection connection, String sql) throws SQLException {
		return DriverConnections.rows(connection.createStatement().executeQuery(sql));
	}

	@Test
	void aSelectWithNoTableGivesOneRowOfItsValues() throws Exception {
		try (Connection connection = open("")) {
			assertEquals(List.of("3|A"), query(connection, "SELECT 1 + 2 AS x, UPPER('a')"));
		}
		// With QueryPassthrough the engine is bypassed: the statement reaches the planner whole and DualQuery answers it.
		try (Connection connection = open("QueryPassthrough=true;")) {
			ResultSet result = connection.createStatement().executeQuery("SELECT 2 * 3 AS six, 'z', UPPER('a') AS u");
			assertEquals("'z'", result.getMetaData().getColumnLabel(2));
			assertEquals(List.of("6|z|A"), DriverConnections.rows(result));
		}
		assertEquals(List.of(), requests);
	}

	@Test
	void aSysTableGivesItsRowsFilteredByItsWhere() throws Exception {
		try (Connection connection = open("")) {
			assertEquals(List.of("RequiresInputArgs|true"), query(connection, "SELECT * FROM sys_options WHERE Name = 'RequiresInputArgs'"));
			assertEquals(List.of("TABLE|TABLE", "VIEW|VIEW"), query(connection, "SELECT * FROM sys_tabletypes"));
			// sys_tables runs its built-in script, with the columns its info declares
			assertEquals(List.of("people"), query(connection, "SELECT TableName FROM sys_tables"));
		}
	}

	@Test
	void sysInstructionsGivesOneRowOfTheDriversInstructions() throws Exception {
		try (Connection connection = open("")) {
			List<String> rows = query(connection, "SELECT * FROM sys_instructions");
			assertEquals(1, rows.size());
			assertTrue(rows.get(0).startsWith("Applies to: ") && rows.get(0).contains("REST APIs with SQL"), rows.get(0));
		}
	}

	@Test
	void sysTablecolumnsWithAWhereGivesTheColumnsOfThatTable() throws Exception {
		try (Connection connection = open("")) {
			assertEquals(List.of("id|INTEGER|true", "name|VARCHAR|false", "age|INTEGER|false"),
					query(connection, "SELECT ColumnName, DataTypeName, IsKey FROM sys_tablecolumns WHERE TableName = 'people'"));
			assertEquals(List.of("3"), query(connection, "SELECT COUNT(*) FROM sys_tablecolumns"));
		}
	}

	@Test
	void aSysTableTheDriverHoldsNoneOfIsNotAValidTable() throws Exception {
		try (Connection connection = open("")) {
			SQLException error = assertThrows(SQLException.class, () -> query(connection, "SELECT * FROM sys_sqlinfo"));
			assertEquals("<sys_sqlinfo> is not a valid table.", error.getMessage());
		}
	}

	@Test
	void explainGivesThePlanOfTheQueryWithoutRunningItOnTheApi() throws Exception {
		try (Connection connection = open("")) {
			List<String> plan = query(connection, "EXPLAIN SELECT name FROM people WHERE age > 20");
			assertEquals(1, plan.size());
			assertTrue(plan.get(0).contains("Pushing query") && plan.get(0).contains("SELECT * FROM people WHERE age > 20"), plan.get(0));
		}
		assertEquals(List.of(), requests);
	}

	@Test
	void explainSetsEachStepOfThePlanUnderTheStepItIsPartOf() throws Exception {
		try (Connection connection = open("")) {
			String plan = query(connection, "EXPLAIN SELECT name FROM people WHERE age > 20").get(0);
			assertTrue(plan.contains("\n+-- [#1] Prepare to execute") && plan.contains("\n|   `-- [#2] Decompose")
					&& plan.contains("\n    `-- [#4] Pushing query"), plan);
		}
	}
}
