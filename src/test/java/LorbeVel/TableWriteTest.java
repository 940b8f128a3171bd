package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * INSERT, UPDATE and DELETE through the driver's connection run the method block of the table's
 * script that answers them, once per row written, with the row's values as its inputs, and give
 * the sum of the counts the script reports (a POST reports 2, a PUT or delete 1); an INSERT or
 * UPDATE of a column the script flags read-only is refused.
 */
class TableWriteTest {
	private final List<String> writes = Collections.synchronizedList(new ArrayList<>());
	private HttpServer server;
	private Connection connection;
	private Path dir;

	@BeforeEach
	void open(@TempDir Path dir) throws Exception {
		this.dir = dir;
		server = DriverConnections.serve(ex -> {
			String body = new String(ex.getRequestBody().readAllBytes());
			byte[] out = "[{\"id\":1,\"name\":\"Ann\",\"age\":31},{\"id\":2,\"name\":\"Bob\",\"age\":17},{\"id\":3,\"name\":\"Cy\",\"age\":45}]".getBytes();
			if (!ex.getRequestMethod().equals("GET")) {
				writes.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body);
				out = "{}".getBytes();
			}
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		String url = DriverConnections.base(server) + "/people";
		String post = "<api:set attr=\"p.contenttype\" value=\"application/json\"/><api:call op=\"httpPost\" in=\"p\"/>"
				+ "<api:set attr=\"o.@affectedrows\" value=\"1\"/><api:push item=\"o\"/></api:script>";
		Files.writeString(dir.resolve("people.rsd"), "<api:script xmlns:api=\"http://apiscript.com/ns?v1\"><api:info title=\"people\">"
				+ "<attr name=\"id\" xs:type=\"int\" key=\"true\"/><attr name=\"name\" xs:type=\"string\"/><attr name=\"age\" xs:type=\"int\"/></api:info>"
				+ "<api:set attr=\"in.uri\" value=\"" + url + "\"/><api:set attr=\"in.jsonpath\" value=\"$\"/>"
				+ "<api:script method=\"GET\"><api:call op=\"apisadoExecuteJSONGet\" in=\"in\"><api:push/></api:call></api:script>"
				+ "<api:script method=\"POST\"><api:set attr=\"p.url\" value=\"" + url + "\"/>"
				+ "<api:set attr=\"p.postdata\" value=\"[_input.id] [_input.name]\"/>" + post.replace("value=\"1\"", "value=\"2\"")
				+ "<api:script method=\"MERGE\"><api:set attr=\"p.url\" value=\"" + url + "/[_input.id]\"/><api:set attr=\"p.method\" value=\"PUT\"/>"
				+ "<api:set attr=\"p.postdata\" value=\"[_input.name]\"/>" + post
				+ "<api:script method=\"DELETE\"><api:set attr=\"p.url\" value=\"" + url + "/[_input.id]/delete\"/>"
				+ "<api:set attr=\"p.postdata\" value=\"-\"/>" + post + "</api:script>");
		connection = DriverConnections.open("URL=" + DriverConnections.base(server) + "/;Location=" + dir + ";");
	}

	@AfterEach
	void close() throws Exception {
		connection.close();
		server.stop(0);
	}

	@Test
	void eachWriteRunsItsMethodBlockWithTheValuesOfEachRow() throws Exception {
		try (Statement statement = connection.createStatement()) {
			assertEquals(2, statement.executeUpdate("INSERT INTO people (id, name) VALUES (4, 'Dee')"));
			assertEquals(4, statement.executeUpdate("INSERT INTO people (id, name) VALUES (5, 'Eve'), (6, 'Fay')"));
			assertEquals(1, statement.executeUpdate("UPDATE people SET name = 'q' WHERE id = 1"));
			assertEquals(1, statement.executeUpdate("DELETE FROM people WHERE id = 2"));
		}
		assertEquals(List.of("POST /people 4 Dee", "POST /people 5 Eve", "POST /people 6 Fay", "PUT /people/1 q", "POST /people/2/delete -"), writes);
	}

	@Test
	void anInsertOfAQuerysRowsRunsThePostBlockWithTheValuesOfEachRow() throws Exception {
		try (Statement statement = connection.createStatement()) {
			assertEquals(4, statement.executeUpdate("INSERT INTO people (id, name) SELECT id + 10, name FROM people WHERE id < 3"));
		}
		assertEquals(List.of("POST /people 11 Ann", "POST /people 12 Bob"), writes);
	}

	@Test
	void aPreparedInsertsBatchWritesEveryRowOfEverySetWithItsOwnValues() throws Exception {
		try (PreparedStatement insert = connection.prepareStatement("INSERT INTO people (id, name) VALUES (?, ?), (?, ?)")) {
			for (int id : new int[] {4, 6}) {
				insert.setInt(1, id);
				insert.setString(2, "n" + id);
				insert.setInt(3, id + 1);
				insert.setString(4, "n" + (id + 1));
				insert.addBatch();
			}
			assertArrayEquals(new int[] {4, 4}, insert.executeBatch());
		}
		assertEquals(List.of("POST /people 4 n4", "POST /people 5 n5", "POST /people 6 n6", "POST /people 7 n7"), writes);
	}

	@Test
	void anInsertWritesTheValuesItsFunctionsAndArithmeticCompute() throws Exception {
		try (Statement statement = connection.createStatement()) {
			assertEquals(2, statement.executeUpdate("INSERT INTO people (id, name) VALUES (10, UPPER('x'))"));
			assertEquals(2, statement.executeUpdate("INSERT INTO people (id, name, age) VALUES (5 + 6, 'a' + 'b', NULL)"));
			assertEquals(4, statement.executeUpdate("INSERT INTO people (id, name) VALUES (12, UPPER('y')), (13, 'z')"));
		}
		try (PreparedStatement insert = connection.prepareStatement("INSERT INTO people (id, name) VALUES (? + 1, UPPER(?))")) {
			insert.setInt(1, 13);
			insert.setString(2, "w");
			assertEquals(2, insert.executeUpdate());
		}
		assertEquals(List.of("POST /people 10 X", "POST /people 11 ab", "POST /people 12 Y", "POST /people 13 z", "POST /people 14 W"), writes);
	}

	@Test
	void aPreparedInsertGivesEveryMarkerTheValueOfItsPlaceNestedOrNotInEveryRow() throws Exception {
		try (PreparedStatement insert = connection.prepareStatement("INSERT INTO people (id, name) VALUES (? + 0, ?), (?, UPPER(?)), (?, LOWER(?))")) {
			Object[] values = {20, "a", 21, "b", 22, "C"};
			for (int i = 0; i < values.length; i++) {
				insert.setObject(i + 1, values[i]);
			}
			assertEquals(6, insert.executeUpdate());
		}
		assertEquals(List.of("POST /people 20 a", "POST /people 21 B", "POST /people 22 c"), writes);
	}

	@Test
	void anUpdateRefusesAReadOnlyColumnAndWritesAnAutoIncrementOne() throws Exception {
		Path script = dir.resolve("people.rsd");
		Files.writeString(script, Files.readString(script).replace("<attr name=\"age\" xs:type=\"int\"/>",
				"<attr name=\"age\" xs:type=\"int\" IsReadOnly=\"true\"/><attr name=\"n\" xs:type=\"int\" IsAutoIncrement=\"true\"/>"));
		try (Statement statement = connection.createStatement()) {
			SQLException readOnly = assertThrows(SQLException.class, () -> statement.executeUpdate("UPDATE people SET age = 9 WHERE id = 1"));
			assertEquals("Column [age] could not be updated. This column is read-only.", readOnly.getMessage());
			assertEquals(1, statement.executeUpdate("UPDATE people SET n = 9 WHERE id = 1"));
		}
	}

	@Test
	void anInsertRefusesAReadOnlyColumn() throws Exception {
		Path script = dir.resolve("people.rsd");
		Files.writeString(script, Files.readString(script).replace("<attr name=\"age\" xs:type=\"int\"/>", "<attr name=\"age\" xs:type=\"int\" IsReadOnly=\"true\"/>"));
		try (Statement statement = connection.createStatement()) {
			SQLException readOnly = assertThrows(SQLException.class, () -> statement.executeUpdate("INSERT INTO people (id, age) VALUES (4, 9)"));
			assertEquals("Column [age] could not be inserted. This column is read-only.", readOnly.getMessage());
		}
		assertEquals(List.of(), writes);
	}

	@Test
	void anUpdateOrDeleteOnANonKeyColumnWritesEachRowItMatchesByItsKeyAndLeavesTheKeysAlone() throws Exception {
		try (Statement statement = connection.createStatement()) {
			assertEquals(2, statement.executeUpdate("UPDATE people SET name = 'q' WHERE age > 20"));
			assertEquals(1, statement.executeUpdate("DELETE FROM people WHERE name = 'Bob'"));
			SQLException keyWrite = assertThrows(SQLException.class, () -> statement.executeUpdate("UPDATE people SET id = 9 WHERE age > 40"));
			assertEquals("Unable to update the key column, the data source does not allow it to be updated.", keyWrite.getMessage());
		}
		assertEquals(List.of("PUT /people/1 q", "PUT /people/3 q", "POST /people/2/delete -"), writes);
	}

	@Test
	void anUpdateWhoseSetIsAFunctionOrACaseReadsEachRowAndWritesItsValue() throws Exception {
		try (Statement statement = connection.createStatement()) {
			assertEquals(1, statement.executeUpdate("UPDATE people SET name = UPPER(name) WHERE id = 1"));
			assertEquals(2, statement.executeUpdate("UPDATE people SET name = CASE WHEN age > 20 THEN 'Old' ELSE name END WHERE id < 3"));
			assertEquals(1, statement.executeUpdate("UPDATE people SET name = COALESCE(name, 'x') WHERE id = 3"));
		}
		assertEquals(List.of("PUT /people/1 ANN", "PUT /people/1 Old", "PUT /people/2 Bob", "PUT /people/3 Cy"), writes);
	}

	@Test
	void anUpdateWhoseSetIsArithmeticOverAColumnWritesEachRowItsComputedValue() throws Exception {
		Path script = dir.resolve("people.rsd");
		Files.writeString(script, Files.readString(script).replace("value=\"[_input.name]\"", "value=\"[_input.name] [_input.age]\""));
		try (Statement statement = connection.createStatement()) {
			assertEquals(1, statement.executeUpdate("UPDATE people SET age = age + 1 WHERE id = 1"));
			assertEquals(2, statement.executeUpdate("UPDATE people SET age = age * 2 WHERE age > 20"));
			assertEquals(1, statement.executeUpdate("UPDATE people SET age = ABS(age - 40) WHERE id = 2"));
		}
		assertEquals(List.of("PUT /people/1  32", "PUT /people/1  62", "PUT /people/3  90", "PUT /people/2  23"), writes);
	}

	@Test
	void aPreparedUpdateReadsTheKeysWithTheValuesOfItsWhereAndWritesThoseOfItsSet() throws Exception {
		try (PreparedStatement update = connection.prepareStatement("UPDATE people SET name = ? WHERE age > ?")) {
			update.setString(1, "Zed");
			update.setInt(2, 20);
			assertEquals(2, update.executeUpdate());
		}
		assertEquals(List.of("PUT /people/1 Zed", "PUT /people/3 Zed"), writes);
	}

	@Test
	void aPostOfFormFieldsWithNoContentTypeSendsEachFieldEncodedOnItsOwn() throws Exception {
		Path script = dir.resolve("people.rsd");
		Files.writeString(script, Files.readString(script).replace("value=\"[_input.id] [_input.name]\"/><api:set attr=\"p.contenttype\" value=\"application/json\"/>",
				"value=\"id=[_input.id]&amp;name=[_input.name]\"/>"));
		try (Statement statement = connection.createStatement()) {
			assertEquals(2, statement.executeUpdate("INSERT INTO people (id, name) VALUES (4, 'Dee Ann')"));
		}
		assertEquals(List.of("POST /people id=4&name=Dee%20Ann"), writes);
	}

	@Test
	void keysGivenAsAListOrAsAlternativesWriteEachOfThem() throws Exception {
		try (PreparedStatement update = connection.prepareStatement("UPDATE people SET name = ? WHERE id IN (?, ?)")) {
			update.setString(1, "Zed");
			update.setInt(2, 1);
			update.setInt(3, 3);
			assertEquals(2, update.executeUpdate());
		}
		try (Statement statement = connection.createStatement()) {
			assertEquals(2, statement.executeUpdate("DELETE FROM people WHERE id = 1 OR id = 3"));
		}
		assertEquals(List.of("PUT /people/1 Zed", "PUT /people/3 Zed", "POST /people/1/delete -", "POST /people/3/delete -"), writes);
	}

	@Test
	void keysGivenByASubQueryOverTheSameTableWriteEachOfThem() throws Exception {
		try (Statement statement = connection.createStatement()) {
			assertEquals(2, statement.executeUpdate("UPDATE people SET name = 'X' WHERE id IN (SELECT id FROM people WHERE age > 30)"));
			assertEquals(2, statement.executeUpdate("DELETE FROM people WHERE id IN (SELECT id FROM people WHERE age > 30)"));
		}
		assertEquals(List.of("PUT /people/1 X", "PUT /people/3 X", "POST /people/1/delete -", "POST /people/3/delete -"), writes);
	}
}
