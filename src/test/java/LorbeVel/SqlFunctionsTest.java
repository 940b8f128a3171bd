package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A function a query calls is looked up by name in FunctionRegistry and applied to its argument
 * values: the select items of the parsed SQL are compiled by the engine's ExpressionPlanner into
 * FunctionNodes and evaluated.
 */
class SqlFunctionsTest {

	/** The values of the select items of the query, each as text (null stays null). */
	private static List<String> select(String sql) throws Exception {
		SelectNode select = (SelectNode) ExprParser.parse(sql).getSelect();
		ColumnType type = new MetadataAccessor(null, null, null);
		List<String> values = new ArrayList<String>();
		for (Column item : select.getColumns()) {
			Expression2 expression = item.hasExpression() ? item.getExpression() : item;
			Object value = new ExpressionPlanner().plan(expression).evaluate(type, null);
			values.add(value == null ? null : value.toString());
		}
		return values;
	}

	@Test
	void stringFunctions() throws Exception {
		assertEquals(List.of("ABC", "ab", "ell", "he", "llo", "a-b-", "3", "x", "a  ", "cba", "aXYef", "[a]]b]", "R163", "ababab"),
				select("SELECT UPPER('abc'), LOWER('AB'), SUBSTRING('hello', 2, 3), LEFT('hello', 2), RIGHT('hello', 3),"
						+ " REPLACE('aXbX', 'X', '-'), CHARINDEX('l', 'hello'), TRIM('  x  '), LTRIM('  a  '), REVERSE('abc'),"
						+ " STUFF('abcdef', 2, 3, 'XY'), QUOTENAME('a]b'), SOUNDEX('Robert'), REPLICATE('ab', 3) FROM t"));
		// CONCAT reads a NULL argument as empty, CONCAT_OR and UPPER give NULL for one
		assertEquals(java.util.Arrays.asList("ab", null, null),
				select("SELECT CONCAT('a', NULL, 'b'), CONCAT_OR('a', NULL, 'b'), UPPER(NULL) FROM t"));
	}

	@Test
	void patIndexOfANullTextIsNull() throws Exception {
		assertEquals(java.util.Arrays.asList("2", null), select("SELECT PATINDEX('%b%', 'abc'), PATINDEX('%b%', NULL) FROM t"));
	}

	@Test
	void replaceWithAnEmptySearchValueKeepsTheText() throws Exception {
		assertEquals(List.of("abc", "a-b"), select("SELECT REPLACE('abc', '', 'x'), REPLACE('a b', ' ', '-') FROM t"));
	}

	@Test
	void replicateKeepsWithinTheConnectionsDefaultColumnSize() throws Exception {
		Connection2 connection = new Connection2();
		connection.setProperty("DefaultColumnSize", "4");
		FunctionContext context = new FunctionContext(connection, null, false);
		assertEquals("abab", new ReplicateFunction().evaluate(context, new Object[] { "ab", 2 }));
		Exception error = assertThrows(Exception.class, () -> new ReplicateFunction().evaluate(context, new Object[] { "ab", 5 }));
		assertTrue(error.getMessage().contains("The count (5) is greater than the max column size (4)."), error.getMessage());
	}

	@Test
	void dateFunctions() throws Exception {
		assertEquals(List.of("2024-03-06", "2024-02-29", "60", "2024-02-29", "2023-02-28", "2024", "2", "29", "2", "May",
				"4", "61", "13", "45", "12", "2024/03/05", "0", "1"),
				select("SELECT DATEADD('day', 10, '2024-02-25'), DATEADD('month', 1, '2024-01-31'),"
						+ " DATEDIFF('day', '2024-01-01', '2024-03-01'), EOMONTH('2024-02-10'), LAST_DAY('2023-02-10'),"
						+ " YEAR('2024-02-29'), MONTH('2024-02-29'), DAY('2024-02-29'), DATEPART('quarter', '2024-05-01'),"
						+ " DATENAME('month', '2024-05-01'), DAYOFWEEK('2024-05-01'), DAYOFYEAR('2024-03-01'),"
						+ " HOUR('2024-01-01 13:45:12'), MINUTE('2024-01-01 13:45:12'), SECOND('2024-01-01 13:45:12'),"
						+ " DATE_FORMAT('2024-03-05', '%Y/%m/%d'), ISDATE('2024-02-30'), ISDATE('2024-02-29') FROM t"));
	}

	@Test
	void isDateTakesUtcTextInAFormatWhoseZIsALiteral(@TempDir Path dir) throws Exception {
		com.sun.net.httpserver.HttpServer api = DriverConnections.serve(ex -> DriverConnections.reply(ex, 200, "[]"));
		try (java.sql.Connection connection = DriverConnections.open("URL=" + DriverConnections.base(api) + "/;Location=" + dir + ";")) {
			assertEquals(List.of("1"), DriverConnections.rows(connection.createStatement().executeQuery(
					"SELECT ISDATE('2024-03-05T10:15:00Z', 'yyyy-MM-dd''T''HH:mm:ss''Z''')")));
		} finally {
			api.stop(0);
		}
	}

	@Test
	void timeFromPartsCountsTheFractionInUnitsOfThePrecision(@TempDir Path dir) throws Exception {
		com.sun.net.httpserver.HttpServer api = DriverConnections.serve(ex -> DriverConnections.reply(ex, 200, "[]"));
		try (java.sql.Connection connection = DriverConnections.open("URL=" + DriverConnections.base(api) + "/;Location=" + dir + ";")) {
			java.sql.ResultSet rs = connection.createStatement().executeQuery(
					"SELECT TIMEFROMPARTS(10, 20, 30, 5, 1), TIMEFROMPARTS(10, 20, 30, 5, 3)");
			assertTrue(rs.next());
			assertEquals(500, rs.getTimestamp(1).getNanos() / 1000000);
			assertEquals(5, rs.getTimestamp(2).getNanos() / 1000000);
		} finally {
			api.stop(0);
		}
	}

	@Test
	void mathFunctions() throws Exception {
		List<String> values = select("SELECT ABS(-2.5), ROUND(2.345, 2), ROUND(-2.5, 0), CEILING(1.2), FLOOR(-1.2),"
				+ " POWER(2, 10), MOD(10, 3), SQRT(16), SIGN(-4), LOG10(1000), DEGREES(PI()), GREATEST(3, 9, 4),"
				+ " LEAST(3, 9, 4), TRUNC(2.789, 1), 2 + 3 * 4 FROM t");
		double[] expected = { 2.5, 2.35, -3, 2, -2, 1024, 1, 4, -1, 3, 180, 9, 3, 2.7, 14 };
		double[] actual = new double[values.size()];
		for (int i = 0; i < actual.length; i++)
			actual[i] = Double.parseDouble(values.get(i));
		assertArrayEquals(expected, actual, 1e-9);
		assertEquals(0.7853981633974483, Double.parseDouble(select("SELECT ATAN2(1, 1) FROM t").get(0)), 1e-12);
	}

	@Test
	void aggregateStateAccumulatesNonNullValues() throws Exception {
		String[] names = { "SUM", "AVG", "MIN", "MAX", "COUNT", "STDEV", "VARP", "MEDIAN" };
		String[] expected = { "14", "3.5", "1", "7", "4", "2.6457513110645907", "5.25", "3.0" };
		for (int i = 0; i < names.length; i++) {
			FunctionTerm.AggregateState state = new FunctionTerm.AggregateState(names[i], null);
			for (Object value : new Object[] { 4, 1, 7, 2 })
				state.accumulate(new IndexedValue2(value));
			assertEquals(expected[i], String.valueOf(state.getValue()), names[i]);
		}
		// the sample deviation of one value is undefined
		FunctionTerm.AggregateState single = new FunctionTerm.AggregateState("STDEV", null);
		single.accumulate(new IndexedValue2(5));
		assertNull(single.getValue());
	}

	@Test
	void csvTableGivesOneRowPerRecordUnderItsHeader() throws Exception {
		// the call as written in the query: CSVTABLE(column, separator)
		FunctionExpression call = (FunctionExpression) ((SelectNode) ExprParser.parse("SELECT CSVTABLE(doc, ';') FROM t")
				.getSelect()).getColumns().get(0);
		JoinItem join = new JoinItem(call, "c", new ColumnList<ColumnDefinition>(), null);
		ResultSet2 source = new ResultSet2() {
			public ColumnSpec[] getColumns() {
				return new ColumnSpec[0];
			}

			public boolean next() {
				return true;
			}

			public Object getValue(int column) {
				return column == 0 ? "Name ;Qty\r\n\"a;\"\"b\";1\n\nc;2" : null;
			}
		};
		CsvTableFunction table = new CsvTableFunction(source, 0, join);
		table.setEnabled(true);
		assertTrue(table.isEnabled());
		assertEquals("a;\"b", table.transform("NAME"));
		assertEquals("1", table.transform("qty"));
		assertNull(table.transform("missing"));
		assertTrue(table.isEnabled());
		assertEquals("c", table.transform("name"));
		assertEquals("2", table.transform("qty"));
		assertFalse(table.isEnabled());
	}

	@Test
	void aJsonAggregateRefusesATextValueAmongTheNumbers() throws Exception {
		assertEquals(List.of("3.0"), select("SELECT JSON_AVG('{\"a\":[1,2,6]}', '$.a') FROM t"));
		for (String name : new String[] { "JSON_AVG", "JSON_SUM", "JSON_MAX", "JSON_MIN" }) {
			Exception error = assertThrows(Exception.class, () -> select("SELECT " + name + "('{\"a\":[1,\"x\",3]}', '$.a') FROM t"), name);
			assertTrue(error.getMessage().contains("The value x is not a numeric."), name + ": " + error.getMessage());
		}
	}

	@Test
	void aJsonSumOverASlashPathCountsItsPositionsFromOne() throws Exception {
		assertEquals(List.of("3.0"), select("SELECT JSON_SUM('{\"a\":[1,2,6]}', '/a[1..2]') FROM t"));
	}

	@Test
	void wrongArgumentsAreRefusedWithTheFunctionsMessage() {
		String[][] cases = { { "UPPER('a', 'b')", "You must set one parameter." },
				{ "LEFT('abc')", "Two parameters are required." },
				{ "DATEFROMPARTS(2024, 2)", "You must set three parameters." },
				{ "ROUND(1, 2, 3, 4)", "You must set 2 to 3 parameters." },
				{ "PI(1)", "No parameters are accepted." },
				{ "NOPE(1)", "The function NOPE is not supported." } };
		for (String[] c : cases) {
			Exception error = assertThrows(Exception.class, () -> select("SELECT " + c[0] + " FROM t"), c[0]);
			assertTrue(error.getMessage().contains(c[1]), c[0] + ": " + error.getMessage());
		}
	}

	@Test
	void avgAveragesAllItsArguments() throws Exception {
		assertEquals(List.of("2.0", "3.0"), select("SELECT AVG(1, 3), AVG(1, 2, 6) FROM t"));
	}

	@Test
	void dateAddAddsToATimeOfDay() throws Exception {
		NumberFormatter time = NumberFormatter.of(10, 15, 30, 0);
		assertEquals("11:15:30", String.valueOf(new DateAddFunction2().evaluate(null, new Object[] { "hour", 1, time })));
		assertEquals("11:45:30", String.valueOf(new DateAddFunction2().evaluate(null, new Object[] { "minute", 90, time })));
		assertEquals("00:15:30", String.valueOf(new DateAddFunction2().evaluate(null, new Object[] { "hh", 14, time })));
		assertEquals("10:15:29", String.valueOf(new DateAddFunction2().evaluate(null, new Object[] { "second", -1, time })));
	}
}
