package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * SQL text given to a statement is parsed into the query tree that the planner and executor take,
 * and the tree prints back as the same SQL.
 */
class SqlParsingTest {

	@Test
	void selectParsesIntoTheQueryTree() throws Exception {
		String sql = "SELECT DISTINCT a, b AS bee FROM t WHERE x = 1 AND y > 'z' GROUP BY a ORDER BY b DESC LIMIT 5 OFFSET 10";
		ExprParser statement = ExprParser.parse(sql);
		assertEquals(QueryType.SELECT, statement.getQueryType());
		SelectNode select = (SelectNode) statement.getSelect();
		assertEquals("t", select.getTable().getName());
		assertEquals(2, select.getColumns().size());
		assertTrue(select.isDistinct());
		assertTrue(select.getWhere() instanceof LogicalCondition);
		assertEquals(sql, statement.toString());
	}

	@Test
	void malformedSqlTellsWhereReadingStopped() {
		ParseException error = assertThrows(ParseException.class, () -> ExprParser.parse("SELECT FROM WHERE"));
		assertTrue(error.getMessage().contains("position 6"), error.getMessage());
	}
}
