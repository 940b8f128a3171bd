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
		// A column definition keeps the size and scale of its type.
		String create = "CREATE TABLE t (name VARCHAR(50), n DECIMAL(10, 2) NOT NULL, id INT)";
		assertEquals(create, ExprParser.parse(create).getStatement().toString());
	}

	@Test
	void callIsReadAsAProcedureRun() throws Exception {
		ExprParser call = ExprParser.parse("CALL proc()");
		assertEquals("proc", call.getCallStatement().getProcedureName());
		// The source runs a statement that is no EXEC as a table.
		assertTrue(call.isExec());
		// A procedure call's text read as the name of the procedure it runs.
		assertEquals("proc", TokenParser.parse(new ConnectionWrapper3("EXECUTE cat.sch.proc")).getName());
	}

	@Test
	void withOverAndJoinUsingFillTheirTreeParts() throws Exception {
		SelectNode select = (SelectNode) ExprParser.parse("WITH c (x) AS (SELECT a FROM t) SELECT x,"
				+ " SUM(x) OVER (PARTITION BY x ORDER BY x ROWS BETWEEN 2 PRECEDING AND CURRENT ROW)"
				+ " FROM c JOIN u USING (x)").getSelect();
		VisitableEntry with = select.getFilters().get(0);
		assertEquals("c", with.getName());
		assertEquals("[x]", with.getItems().toString());
		assertEquals("t", ((SelectNode) with.getOptions()).getTable().getName());
		WindowSpec window = ((FunctionExpression) select.getColumns().get(1)).getDefaultValue();
		assertEquals(1, window.getPartitionItems().size());
		assertEquals(1, window.getOrderItems().size());
		assertEquals(WindowFrameBound.PRECEDING, window.getFrame().getStart().getFirst());
		assertEquals(WindowFrameBound.CURRENT_ROW, window.getFrame().getEnd().getFirst());
		Join join = select.getFrom().getPredicate();
		assertEquals("[x]", join.getUsing().toString());
		assertEquals("c.x = u.x", join.getCondition().toString());
	}

	@Test
	void tableFunctionsInFromAndCrossApplyFillTheirTreeParts() throws Exception {
		Expression from = ExprParser.parse("SELECT * FROM ExecSp('Greet', @who = 'Ann') AS p").getSelect().getFrom();
		// ExecSp is run as a procedure call by its name and namespace (the arguments).
		assertTrue(PassthroughQueryExecutor.isPassthrough(from));
		assertEquals("p", from.getAlias());
		assertEquals("@who", from.getNamespace().getFirstList().get(1).getAlias());
		JoinItem applied = ExprParser.parse("SELECT t.id, name, part FROM t JOIN u ON t.id = u.id"
				+ " CROSS APPLY JSONTABLE(t.doc, '$.items') WITH (name VARCHAR(50), price INT) AS j"
				+ " CROSS APPLY STRING_SPLIT(u.tags, ';') WITH (part VARCHAR) WHERE t.id > 1").getSelect().getFrom().getLocation();
		assertEquals("JSONTABLE", applied.getFunction().getFunctionName());
		assertEquals(2, applied.getFunction().getArguments().size());
		assertEquals("j", applied.getName());
		assertEquals("price", applied.getColumns().get(1).name);
		assertEquals("INT", applied.getColumns().get(1).sqlType);
		assertEquals("STRING_SPLIT", applied.getNext().getName());
		assertEquals("part", applied.getNext().getColumns().get(0).name);
	}

	@Test
	void aWildcardIsExpandedIntoTheColumnsOfItsTable() throws Exception {
		java.util.Hashtable<String, ColumnArrayMetadata> columns = new java.util.Hashtable<>();
		columns.put("items", new ColumnArrayMetadata(new ColumnSpec[] { new ColumnSpec("id", java.sql.Types.INTEGER, 10), new ColumnSpec("name", java.sql.Types.VARCHAR, 50) }));
		assertEquals("SELECT items.id, items.name FROM items", SqlRewriter.applyMetadata(ExprParser.parse("SELECT * FROM items"), columns, null).toString());
	}

	@Test
	void aWildcardOverAJoinGivesEachTablesColumnsOnce() throws Exception {
		java.util.Hashtable<String, ColumnArrayMetadata> columns = new java.util.Hashtable<>();
		columns.put("items", new ColumnArrayMetadata(new ColumnSpec[] { new ColumnSpec("id", java.sql.Types.INTEGER, 10) }));
		columns.put("orders", new ColumnArrayMetadata(new ColumnSpec[] { new ColumnSpec("item", java.sql.Types.INTEGER, 10) }));
		assertEquals("SELECT items.id, orders.item FROM items INNER JOIN orders ON items.id = orders.item", SqlRewriter.applyMetadata(ExprParser.parse("SELECT * FROM items JOIN orders ON items.id = orders.item"), columns, null).toString());
	}

	@Test
	void malformedSqlTellsWhereReadingStopped() {
		ParseException error = assertThrows(ParseException.class, () -> ExprParser.parse("SELECT FROM WHERE"));
		assertTrue(error.getMessage().contains("position 6"), error.getMessage());
	}

	@Test
	void criteriaFilterKeepsBothComparisonsOfAnOrAndOfTwoEqualities() throws Exception {
		String[][] cases = { { "a = 1 OR a = 2", "(a = 1 OR a = 2)" }, { "a > 5 OR a = 1", "(a > 5 OR a = 1)" },
				{ "a = 1 AND a = 2", "(a = 1 AND a = 2)" }, { "a > 0 AND a = 1", "a = 1" } };
		for (String[] c : cases) {
			ExprParser statement = ExprParser.parse("SELECT * FROM t WHERE " + c[0]);
			new CriteriaFilter(new java.util.Hashtable<String, ColumnArrayMetadata>(), ((SelectNode) statement.getSelect()).getTable()).processStatement(statement);
			assertEquals("SELECT * FROM t WHERE " + c[1], statement.getStatement().toString(), c[0]);
		}
	}

	@Test
	void aFullJoinBecomesAUnionOnlyWhereNoBranchWouldLimitOrAggregateItsHalf() throws Exception {
		String[] sqls = { "SELECT a.id FROM a FULL JOIN b ON a.id = b.id WHERE b.x = 1",
				"SELECT a.id FROM a FULL JOIN b ON a.id = b.id ORDER BY a.id LIMIT 2 OFFSET 1",
				"SELECT a.g, COUNT(*) FROM a FULL JOIN b ON a.id = b.id GROUP BY a.g", "SELECT COUNT(*) FROM a FULL JOIN b ON a.id = b.id" };
		for (String sql : sqls) {
			SelectNode select = (SelectNode) ExprParser.parse(sql).getSelect();
			new ExpandingVisitor(null, new java.util.ArrayList<>()).visit(select, null, null);
			assertEquals(sql.equals(sqls[0]) ? "SELECT q0.* FROM (SELECT a.id FROM a LEFT JOIN b ON a.id = b.id WHERE b.x = 1 UNION"
					+ " SELECT a.id FROM a RIGHT JOIN b ON a.id = b.id WHERE b.x = 1) AS q0" : sql, select.toString());
		}
	}

	@Test
	void aConstantConditionIsSimplifiedByItsValue() throws Exception {
		String[] where = { "1 = 1 AND x = 2", "1 = 0 OR x = 2", "1 = 1 OR x = 2", "1 = 1", "1 = 0", "NULL = 1" };
		String[] simplified = { " WHERE x = 2", " WHERE x = 2", " WHERE (1 = 1 OR x = 2)", "", " WHERE 1 = 0", " WHERE 1 = 0" };
		for (int i = 0; i < where.length; i++) {
			ExprParser statement = ExprParser.parse("SELECT * FROM t WHERE " + where[i]);
			new ExpressionSimplifier(false).processStatement(statement);
			assertEquals("SELECT * FROM t" + simplified[i], Database.getInstance().formatTree(statement.getSelect()));
		}
	}

	@Test
	void eachNestedQueryIsProcessedWithTheQueryHoldingItAsItsParent() throws Exception {
		SelectNode select = (SelectNode) ExprParser.parse("SELECT a FROM t WHERE a IN (SELECT b FROM u WHERE b IN (SELECT d FROM w)) AND a IN (SELECT c FROM v)").getSelect();
		java.util.List<String> seen = new java.util.ArrayList<>();
		new ErrorCollectingVisitor2((query, source, state) -> seen.add(((SelectNode) state.getBase()).getTable().getName() + " in "
				+ ((SelectNode) state.getParent().getBase()).getTable().getName()), new java.util.ArrayList<>(), null, ProviderContext.of(select)).rewriteColumns(select);
		assertEquals("[u in t, w in u, v in t]", seen.toString());
	}

	@Test
	void aColumnCopiedInAModeWithoutUpperCasingKeepsItsNames() {
		ColumnSpec column = new ColumnSpec(1, "cat", "sch", "items", "name", java.sql.Types.VARCHAR, 50, 0, 0, false, false, true, true, false, false, false, null, null, (java.util.Hashtable) null);
		ColumnSpec kept = ColumnSpec.upperCased(column, 2);
		assertEquals("cat sch items name", kept.getCatalog() + " " + kept.getSchema() + " " + kept.getTable() + " " + kept.getColumn());
		ColumnSpec upper = ColumnSpec.upperCased(column, 1);
		assertEquals("CAT SCH ITEMS NAME", upper.getCatalog() + " " + upper.getSchema() + " " + upper.getTable() + " " + upper.getColumn());
	}
}
