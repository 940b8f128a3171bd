package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * Through the driver's connection over a table script and a loopback API: a table whose script name has capitals,
 * CASE and COALESCE (in the select list, WHERE, ORDER BY and GROUP BY), ISNULL, a prepared SELECT with a ? (also in a join's ON
 * condition), a correlated sub-query, and a procedure called with ? arguments, which take its inputs in their declared
 * order; window functions (ranking, LAG, NTILE, an aggregate over partitions) computed over the rows;
 * arithmetic over a decimal column, which keeps the fraction; a procedure run by ExecSp in FROM; CROSS APPLY of
 * STRING_SPLIT and JSONTABLE, a row for each element joined to its row, filtered by a WHERE on the function's column;
 * a WITH name in another case, in a sub-query in WHERE, in a set operation's branch and in a later WITH query.
 */
class DriverStatementsTest {

	private static final String PEOPLE = "[{\"id\":1,\"name\":\"Ann\",\"age\":31},{\"id\":2,\"name\":\"Bob\",\"age\":17},{\"id\":3,\"name\":\"Cy\",\"age\":45}]";

	private static HttpServer people() throws Exception {
		return DriverConnections.serve(ex -> {
			byte[] body = PEOPLE.getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
	}

	private static void script(Path file, HttpServer server) throws Exception {
		Files.writeString(file, DriverConnections.tableScript("people", "<attr name=\"id\" xs:type=\"int\" key=\"true\"/><attr name=\"name\" xs:type=\"string\"/><attr name=\"age\" xs:type=\"int\"/>", DriverConnections.base(server) + "/people"));
	}

	@Test
	void aTableWhoseScriptNameHasCapitalsGivesItsColumnsAndRows(@TempDir Path dir) throws Exception {
		HttpServer server = people();
		try (Connection connection = DriverConnections.open("URL=" + DriverConnections.base(server) + "/;Location=" + dir + ";")) {
			script(dir.resolve("People.rsd"), server);
			assertEquals(List.of("1|Ann|31", "2|Bob|17", "3|Cy|45"), DriverConnections.rows(connection.createStatement().executeQuery("SELECT * FROM People")));
			assertEquals(List.of("Ann", "Cy"), DriverConnections.rows(connection.createStatement().executeQuery("SELECT name FROM People WHERE age > 20")));
			// the script file is found whatever the case the statement writes the table in
			assertEquals(List.of("Bob"), DriverConnections.rows(connection.createStatement().executeQuery("SELECT name FROM people WHERE id = 2")));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void caseAndCoalesceAreEvaluatedForEachRow(@TempDir Path dir) throws Exception {
		HttpServer server = people();
		try (Connection connection = DriverConnections.open("URL=" + DriverConnections.base(server) + "/;Location=" + dir + ";")) {
			script(dir.resolve("people.rsd"), server);
			assertEquals(List.of("Ann|adult|null", "Bob|minor|x", "Cy|adult|null"), DriverConnections.rows(connection.createStatement().executeQuery(
					"SELECT name, CASE WHEN age > 20 THEN 'adult' ELSE 'minor' END AS k, CASE age WHEN 17 THEN 'x' END FROM people")));
			assertEquals(List.of("Ann", "kid", "Cy"), DriverConnections.rows(connection.createStatement().executeQuery(
					"SELECT COALESCE(NULL, CASE WHEN age < 20 THEN 'kid' END, name) FROM people")));
			assertEquals(List.of("Cy", "Ann"), DriverConnections.rows(connection.createStatement().executeQuery(
					"SELECT name FROM people WHERE CASE WHEN age > 20 THEN 1 ELSE 0 END = 1 ORDER BY CASE name WHEN 'Cy' THEN 0 ELSE 1 END")));
			assertEquals(List.of("adult|2", "minor|1"), DriverConnections.rows(connection.createStatement().executeQuery(
					"SELECT CASE WHEN age > 20 THEN 'adult' ELSE 'minor' END, COUNT(*) FROM people GROUP BY CASE WHEN age > 20 THEN 'adult' ELSE 'minor' END")));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void aSelectItemThatDiffersFromTheGroupByOnlyInALiteralIsRefused(@TempDir Path dir) throws Exception {
		HttpServer server = people();
		try (Connection connection = DriverConnections.open("URL=" + DriverConnections.base(server) + "/;Location=" + dir + ";")) {
			script(dir.resolve("people.rsd"), server);
			SQLException error = assertThrows(SQLException.class, () -> connection.createStatement().executeQuery(
					"SELECT SUBSTRING(name, 1, 2), COUNT(*) FROM people GROUP BY SUBSTRING(name, 1, 1)"));
			assertTrue(error.getMessage().contains("GROUP BY"), error.getMessage());
		} finally {
			server.stop(0);
		}
	}

	@Test
	void isNullGivesItsSecondArgumentWhenTheFirstIsNullOrEmpty(@TempDir Path dir) throws Exception {
		HttpServer server = people();
		try (Connection connection = DriverConnections.open("URL=" + DriverConnections.base(server) + "/;Location=" + dir + ";")) {
			script(dir.resolve("people.rsd"), server);
			assertEquals(List.of("x|Ann|Ann"), DriverConnections.rows(connection.createStatement().executeQuery(
					"SELECT ISNULL(NULL, 'x'), isnull(name, 'x'), ISNULL('', name) FROM people WHERE id = 1")));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void aPreparedSelectTakesTheValueBoundToItsMarker(@TempDir Path dir) throws Exception {
		HttpServer server = people();
		try (Connection connection = DriverConnections.open("URL=" + DriverConnections.base(server) + "/;Location=" + dir + ";")) {
			script(dir.resolve("people.rsd"), server);
			PreparedStatement select = connection.prepareStatement("SELECT name FROM people WHERE id = ?");
			select.setInt(1, 3);
			assertEquals(List.of("Cy"), DriverConnections.rows(select.executeQuery()));
			PreparedStatement sum = connection.prepareStatement("SELECT name, ? + age FROM people WHERE id = ?");
			sum.setInt(1, 1);
			sum.setInt(2, 3);
			assertEquals(List.of("Cy|46"), DriverConnections.rows(sum.executeQuery()));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void aMarkerInAJoinConditionTakesTheValueBoundToItsPlace(@TempDir Path dir) throws Exception {
		HttpServer server = people();
		try (Connection connection = DriverConnections.open("URL=" + DriverConnections.base(server) + "/;Location=" + dir + ";")) {
			script(dir.resolve("people.rsd"), server);
			PreparedStatement select = connection.prepareStatement("SELECT p.name FROM people p JOIN people q ON p.id = q.id AND q.age > ? WHERE p.id < ?");
			select.setInt(1, 20);
			select.setInt(2, 3);
			assertEquals(List.of("Ann"), DriverConnections.rows(select.executeQuery()));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void windowFunctionsGiveTheirValuesOverTheRows(@TempDir Path dir) throws Exception {
		HttpServer server = DriverConnections.serve(ex -> DriverConnections.reply(ex, 200, PEOPLE.replace("]", ",{\"id\":4,\"name\":\"Dee\",\"age\":31}]")));
		try (Connection connection = DriverConnections.open("URL=" + DriverConnections.base(server) + "/;Location=" + dir + ";")) {
			script(dir.resolve("people.rsd"), server);
			assertEquals(List.of("Ann|2|2|2|62", "Bob|1|1|3|17", "Cy|4|4|1|45", "Dee|3|2|2|62"), DriverConnections.rows(connection.createStatement().executeQuery(
					"SELECT name, ROW_NUMBER() OVER (ORDER BY age, id) AS rn, RANK() OVER (ORDER BY age) AS r, DENSE_RANK() OVER (ORDER BY age DESC) AS d, SUM(age) OVER (PARTITION BY age) AS s FROM people ORDER BY id")));
			assertEquals(List.of("Ann|null|1", "Bob|Ann|1", "Cy|Bob|2", "Dee|Cy|2"), DriverConnections.rows(connection.createStatement().executeQuery(
					"SELECT name, LAG(name) OVER (ORDER BY id), NTILE(2) OVER (ORDER BY id) FROM people ORDER BY id")));
			assertEquals(List.of("Ann|1|1|1|124", "Bob|2|1|1|124", "Cy|3|1|2|124", "Dee|4|1|2|124"), DriverConnections.rows(connection.createStatement().executeQuery(
					"SELECT name, ROW_NUMBER() OVER () AS rn, RANK() OVER () AS r, NTILE(2) OVER () AS n, SUM(age) OVER () AS s FROM people ORDER BY id")));
			assertEquals(List.of(), DriverConnections.rows(connection.createStatement().executeQuery("SELECT name, SUM(age) OVER () FROM people WHERE id > 5")));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void aRankingFunctionNumbersEachPartitionsRowsWithoutOrder(@TempDir Path dir) throws Exception {
		HttpServer server = DriverConnections.serve(ex -> DriverConnections.reply(ex, 200, PEOPLE.replace("]", ",{\"id\":4,\"name\":\"Dee\",\"age\":31}]")));
		try (Connection connection = DriverConnections.open("URL=" + DriverConnections.base(server) + "/;Location=" + dir + ";")) {
			script(dir.resolve("people.rsd"), server);
			assertEquals(List.of("Ann|1|1", "Bob|1|1", "Cy|1|2", "Dee|2|3"), DriverConnections.rows(connection.createStatement().executeQuery(
					"SELECT name, ROW_NUMBER() OVER (PARTITION BY age) AS a, ROW_NUMBER() OVER (PARTITION BY age > 20) AS b FROM people ORDER BY id")));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void countOfRowsOverAWindowCountsTheWindowsRows(@TempDir Path dir) throws Exception {
		HttpServer server = people();
		try (Connection connection = DriverConnections.open("URL=" + DriverConnections.base(server) + "/;Location=" + dir + ";")) {
			script(dir.resolve("people.rsd"), server);
			assertEquals(List.of("Ann|3|2", "Bob|3|1", "Cy|3|2"), DriverConnections.rows(connection.createStatement().executeQuery(
					"SELECT name, COUNT(*) OVER () AS a, COUNT(*) OVER (PARTITION BY age > 20) AS b FROM people ORDER BY id")));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void anAggregateOverAnOrderedWindowGivesPeersOneTotal(@TempDir Path dir) throws Exception {
		HttpServer server = DriverConnections.serve(ex -> DriverConnections.reply(ex, 200, PEOPLE.replace("]", ",{\"id\":4,\"name\":\"Dee\",\"age\":31}]")));
		try (Connection connection = DriverConnections.open("URL=" + DriverConnections.base(server) + "/;Location=" + dir + ";")) {
			script(dir.resolve("people.rsd"), server);
			assertEquals(List.of("Ann|79|4", "Bob|17|1", "Cy|124|4", "Dee|79|4"), DriverConnections.rows(connection.createStatement().executeQuery(
					"SELECT name, SUM(age) OVER (ORDER BY age) AS a, COUNT(*) OVER (ORDER BY age > 20) AS b FROM people ORDER BY id")));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void aRangeFrameWithOnlyAStartBoundRunsUpToTheCurrentRow(@TempDir Path dir) throws Exception {
		HttpServer server = DriverConnections.serve(ex -> DriverConnections.reply(ex, 200, PEOPLE.replace("]", ",{\"id\":4,\"name\":\"Dee\",\"age\":31}]")));
		try (Connection connection = DriverConnections.open("URL=" + DriverConnections.base(server) + "/;Location=" + dir + ";")) {
			script(dir.resolve("people.rsd"), server);
			assertEquals(List.of("Ann|79", "Bob|17", "Cy|124", "Dee|79"), DriverConnections.rows(connection.createStatement().executeQuery(
					"SELECT name, SUM(age) OVER (ORDER BY age RANGE UNBOUNDED PRECEDING) AS a FROM people ORDER BY id")));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void aWindowOverGroupsTakesEachGroupsAggregate(@TempDir Path dir) throws Exception {
		HttpServer server = people();
		try (Connection connection = DriverConnections.open("URL=" + DriverConnections.base(server) + "/;Location=" + dir + ";")) {
			script(dir.resolve("people.rsd"), server);
			assertEquals(List.of("false|1|3|1", "true|2|3|2"), DriverConnections.rows(connection.createStatement().executeQuery(
					"SELECT age > 20 AS adult, COUNT(*) AS n, SUM(COUNT(*)) OVER () AS total, RANK() OVER (ORDER BY COUNT(*)) AS r FROM people GROUP BY age > 20 ORDER BY n")));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void aWindowOverTheOneGroupOfAnAggregateOverNoRowsGivesItsRow(@TempDir Path dir) throws Exception {
		HttpServer server = people();
		try (Connection connection = DriverConnections.open("URL=" + DriverConnections.base(server) + "/;Location=" + dir + ";")) {
			script(dir.resolve("people.rsd"), server);
			assertEquals(List.of("0|1"), DriverConnections.rows(connection.createStatement().executeQuery(
					"SELECT COUNT(*) AS n, ROW_NUMBER() OVER (ORDER BY COUNT(*)) AS r FROM people WHERE age > 90")));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void aRowsFrameWithoutPartitionOrOrderMovesOverTheRowsInReadOrder(@TempDir Path dir) throws Exception {
		HttpServer server = people();
		try (Connection connection = DriverConnections.open("URL=" + DriverConnections.base(server) + "/;Location=" + dir + ";")) {
			script(dir.resolve("people.rsd"), server);
			assertEquals(List.of("Ann|31|48", "Bob|48|62", "Cy|62|45"), DriverConnections.rows(connection.createStatement().executeQuery(
					"SELECT name, SUM(age) OVER (ROWS BETWEEN 1 PRECEDING AND CURRENT ROW) AS a, SUM(age) OVER (ROWS BETWEEN CURRENT ROW AND 1 FOLLOWING) AS b FROM people")));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void aWindowColumnReportsTheTypeOfItsFunctionsValue(@TempDir Path dir) throws Exception {
		HttpServer server = people();
		try (Connection connection = DriverConnections.open("URL=" + DriverConnections.base(server) + "/;Location=" + dir + ";")) {
			script(dir.resolve("people.rsd"), server);
			ResultSetMetaData md = connection.createStatement().executeQuery(
					"SELECT ROW_NUMBER() OVER (ORDER BY id) AS rn, SUM(age) OVER () AS s, COUNT(*) OVER () AS c, MAX(age) OVER () AS m FROM people").getMetaData();
			assertEquals(List.of(Types.BIGINT, Types.DECIMAL, Types.INTEGER, Types.INTEGER), List.of(md.getColumnType(1), md.getColumnType(2), md.getColumnType(3), md.getColumnType(4)));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void aCorrelatedSubQueryReadsTheOuterRowsValues(@TempDir Path dir) throws Exception {
		HttpServer server = people();
		try (Connection connection = DriverConnections.open("URL=" + DriverConnections.base(server) + "/;Location=" + dir + ";")) {
			script(dir.resolve("people.rsd"), server);
			assertEquals(List.of("Ann", "Bob"), DriverConnections.rows(connection.createStatement().executeQuery("SELECT name FROM people p WHERE EXISTS (SELECT q.id FROM people q WHERE q.age > p.age)")));
			assertEquals(List.of("Ann|1", "Bob|0", "Cy|2"), DriverConnections.rows(connection.createStatement().executeQuery("SELECT name, (SELECT COUNT(*) FROM people q WHERE q.age < p.age) AS younger FROM people p")));
			assertEquals(List.of("Ann|Bob", "Bob|Cy", "Cy|null"), DriverConnections.rows(connection.createStatement().executeQuery("SELECT name, (SELECT q.name FROM people q WHERE q.id = p.id + 1) AS nxt FROM people p")));
			PreparedStatement select = connection.prepareStatement("SELECT name FROM people p WHERE p.age > (SELECT MAX(q.age) FROM people q WHERE q.id <> p.id AND q.age > ?)");
			select.setInt(1, 20);
			assertEquals(List.of("Cy"), DriverConnections.rows(select.executeQuery()));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void arithmeticOverADecimalColumnKeepsItsFraction(@TempDir Path dir) throws Exception {
		HttpServer server = DriverConnections.serve(ex -> DriverConnections.reply(ex, 200, "[{\"id\":1,\"price\":12.50},{\"id\":2,\"price\":3}]"));
		try (Connection connection = DriverConnections.open("URL=" + DriverConnections.base(server) + "/;Location=" + dir + ";")) {
			Files.writeString(dir.resolve("things.rsd"), DriverConnections.tableScript("things", "<attr name=\"id\" xs:type=\"int\" key=\"true\"/><attr name=\"price\" xs:type=\"decimal\"/>", DriverConnections.base(server) + "/things"));
			assertEquals(List.of("1|13.5|25.0|12.75|3.125|0.5000000000", "2|4.0|6.0|3.25|0.75|1.0000000000"), DriverConnections.rows(connection.createStatement().executeQuery(
					"SELECT id, price + 1, price * 2, price + 0.25, price / 4, MOD(price, 2) FROM things")));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void anEmptyValueReadAsABlobGivesItsWholeLengthAsAnEmptyArray(@TempDir Path dir) throws Exception {
		HttpServer server = DriverConnections.serve(ex -> DriverConnections.reply(ex, 200, "[{\"id\":1,\"note\":\"\"}]"));
		try (Connection connection = DriverConnections.open("URL=" + DriverConnections.base(server) + "/;Location=" + dir + ";")) {
			Files.writeString(dir.resolve("notes.rsd"), DriverConnections.tableScript("notes", "<attr name=\"id\" xs:type=\"int\" key=\"true\"/><attr name=\"note\" xs:type=\"string\"/>", DriverConnections.base(server) + "/notes"));
			ResultSet result = connection.createStatement().executeQuery("SELECT note FROM notes");
			assertTrue(result.next());
			Blob note = result.getBlob(1);
			assertEquals(0, note.getBytes(1, (int) note.length()).length);
		} finally {
			server.stop(0);
		}
	}

	@Test
	void aProcedureInAProfileRunsWithTheValuesBoundToItsMarkers(@TempDir Path dir) throws Exception {
		Path profile = dir.resolve("api.apip");
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(profile))) {
			zip.putNextEntry(new ZipEntry("Greet.rsb"));
			zip.write(("<api:script xmlns:api=\"http://apiscript.com/ns?v1\"><api:info title=\"Greet\">"
					+ "<input name=\"who\" xs:type=\"string\"/><input name=\"how\" xs:type=\"string\"/><attr name=\"msg\" xs:type=\"string\"/></api:info>"
					+ "<api:set attr=\"o.msg\" value=\"[_input.how] [_input.who]\"/><api:push item=\"o\"/></api:script>").getBytes());
		}
		try (Connection connection = DriverConnections.open("Profile=" + profile + ";")) {
			// The markers take the inputs in the order the script declares them.
			CallableStatement call = connection.prepareCall("CALL Greet(?, ?)");
			call.setString(1, "Zed");
			call.setString(2, "hello");
			assertEquals("VARCHAR", call.getParameterMetaData().getParameterTypeName(1));
			assertEquals(List.of("hello Zed"), DriverConnections.rows(call.executeQuery()));
		}
	}

	@Test
	void execSpInFromRunsTheProcedureWithItsNamedArgument(@TempDir Path dir) throws Exception {
		HttpServer server = people();
		try (Connection connection = DriverConnections.open("URL=" + DriverConnections.base(server) + "/;Location=" + dir + ";")) {
			script(dir.resolve("people.rsd"), server);
			Files.writeString(dir.resolve("Greet.rsb"), "<api:script xmlns:api=\"http://apiscript.com/ns?v1\"><api:info title=\"Greet\">"
					+ "<input name=\"who\" xs:type=\"string\"/><attr name=\"msg\" xs:type=\"string\"/></api:info>"
					+ "<api:set attr=\"o.msg\" value=\"hello [_input.who]\"/><api:push item=\"o\"/></api:script>");
			assertEquals(List.of("hello Ann"), DriverConnections.rows(connection.createStatement().executeQuery("SELECT * FROM ExecSp('Greet', @who = 'Ann')")));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void crossApplyGivesARowForEachElementOfTheFunctionJoinedToItsRow(@TempDir Path dir) throws Exception {
		HttpServer server = DriverConnections.serve(ex -> DriverConnections.reply(ex, 200,
				"[{\"id\":1,\"name\":\"Ann\",\"tags\":\"[{\\\"v\\\":1},{\\\"v\\\":2}]\"},{\"id\":2,\"name\":\"Bob\",\"tags\":\"[{\\\"v\\\":3}]\"}]"));
		try (Connection connection = DriverConnections.open("URL=" + DriverConnections.base(server) + "/;Location=" + dir + ";")) {
			Files.writeString(dir.resolve("people.rsd"), DriverConnections.tableScript("people", "<attr name=\"id\" xs:type=\"int\" key=\"true\"/><attr name=\"name\" xs:type=\"string\"/><attr name=\"tags\" xs:type=\"string\"/>", DriverConnections.base(server) + "/people"));
			assertEquals(List.of("1|A", "1|", "1|", "2|Bob"), DriverConnections.rows(connection.createStatement().executeQuery(
					"SELECT p.id, s.value FROM people p CROSS APPLY STRING_SPLIT(p.name, 'n') WITH (value VARCHAR) AS s")));
			assertEquals(List.of("1|1", "1|2", "2|3"), DriverConnections.rows(connection.createStatement().executeQuery(
					"SELECT p.id, j.v FROM people p CROSS APPLY JSONTABLE(p.tags, '$') WITH (v INT) AS j")));
			// a condition on the function's column filters the applied rows (it is not the table's)
			assertEquals(List.of("1|A", "2|Bob"), DriverConnections.rows(connection.createStatement().executeQuery(
					"SELECT id, part FROM people CROSS APPLY STRING_SPLIT(name, 'n') WITH (part VARCHAR) WHERE part <> ''")));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void aWithQueryIsNamedInAnyCaseAndInTheStatementsNestedInTheQuery(@TempDir Path dir) throws Exception {
		HttpServer server = people();
		try (Connection connection = DriverConnections.open("URL=" + DriverConnections.base(server) + "/;Location=" + dir + ";")) {
			script(dir.resolve("people.rsd"), server);
			assertEquals(List.of("Ann", "Cy"), DriverConnections.rows(connection.createStatement().executeQuery("WITH c AS (SELECT name FROM people WHERE age > 20) SELECT * FROM C")));
			// the sub-query reads c, not the row of the outer people p
			assertEquals(List.of("Ann", "Cy"), DriverConnections.rows(connection.createStatement().executeQuery(
					"WITH c AS (SELECT p.id FROM people p WHERE p.age > 20) SELECT name FROM people p WHERE id IN (SELECT id FROM c)")));
			assertEquals(List.of("Ann", "Bob", "Cy"), DriverConnections.rows(connection.createStatement().executeQuery(
					"WITH c AS (SELECT name FROM people WHERE age > 20) SELECT name FROM c UNION SELECT name FROM people WHERE id = 2 ORDER BY 1")));
			assertEquals(List.of("3|Cy"), DriverConnections.rows(connection.createStatement().executeQuery(
					"WITH a AS (SELECT id, name FROM people WHERE age > 20), b AS (SELECT * FROM a WHERE id > 1) SELECT * FROM b")));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void aBitwiseAndOfConstantsGivesTheBitsBothHave(@TempDir Path dir) throws Exception {
		HttpServer server = people();
		try (Connection connection = DriverConnections.open("URL=" + DriverConnections.base(server) + "/;Location=" + dir + ";")) {
			assertEquals(List.of("2"), DriverConnections.rows(connection.createStatement().executeQuery("SELECT 6 & 3")));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void asciiOfAnEmptyNameGivesZero(@TempDir Path dir) throws Exception {
		HttpServer server = people();
		try (Connection connection = DriverConnections.open("URL=" + DriverConnections.base(server) + "/;Location=" + dir + ";")) {
			script(dir.resolve("people.rsd"), server);
			assertEquals(List.of("65|0"), DriverConnections.rows(connection.createStatement().executeQuery(
					"SELECT ASCII(name), ASCII(REPLACE(name, 'Ann', '')) FROM people WHERE id = 1")));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void strCarriesAFractionRoundedUpIntoTheWholePart(@TempDir Path dir) throws Exception {
		HttpServer server = people();
		try (Connection connection = DriverConnections.open("URL=" + DriverConnections.base(server) + "/;Location=" + dir + ";")) {
			assertEquals(List.of("3.00"), DriverConnections.rows(connection.createStatement().executeQuery("SELECT STR(2.996, 10, 2)")));
		} finally {
			server.stop(0);
		}
	}
}
