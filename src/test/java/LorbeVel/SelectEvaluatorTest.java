package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A parsed SELECT is walked (QueryResolver2), planned (QueryPlanBuilder) and evaluated
 * (RowSourceExecutor, SelectEvaluator) over tables held in memory; sub-queries run as statements
 * of their own through the same plan.
 */
class SelectEvaluatorTest {

	interface Local {
	}

	static final Object[][] A = { { "id", "name" }, { 1, "x" }, { 2, "y" }, { 3, "z" } };
	static final Object[][] B = { { "aid", "v" }, { 1, 10 }, { 1, 20 }, { 4, 40 }, { 2, 20 } };
	static final Object[][] C = { { "v", "w" }, { 10, "ten" }, { 40, "forty" } };

	ParamList params = new ParamList();
	StatementHandle top;

	@SuppressWarnings("unchecked")
	<T> T stub(Class<T> type, InvocationHandler answer) {
		return (T) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { type, Local.class }, answer);
	}

	static Object none(Class<?> type) {
		return type == boolean.class ? (Object) false : type == int.class ? (Object) 0 : null;
	}

	QueryContext3 context = stub(QueryContext3.class, (p, m, a) -> {
		switch (m.getName()) {
		case "getSchemaInfo": return top;
		case "getRowSource": return params;
		case "getParam": return params.stream().filter(x -> x.getName().equals(a[0])).findFirst().get();
		case "getPushdown": return new QueryPushdown(top.getQueryRef().getStatement(), null, null, null);
		case "getExecSettings": return ExecSettings.DEFAULT;
		case "getProperties": return new Hashtable<String, Object>();
		}
		return m.isDefault() ? InvocationHandler.invokeDefault(p, m, a) : none(m.getReturnType());
	});

	ServiceContext2 service = stub(ServiceContext2.class, (p, m, a) -> {
		switch (m.getName()) {
		case "newQuery": return new Table((Expression) a[2], (RowMode) a[3]);
		case "newConnection": return handle((ExprParser) a[1], (ParamList) a[2]);
		case "getLogger": return ExecSettings.DEFAULT;
		case "fetchRow":
			ParamList outer = params;
			params = ((StatementHandle) a[0]).getParams();
			try {
				List<Object[]> rows = run(((StatementHandle) a[0]).getQueryRef().getStatement().getSelect());
				return new ResultSet2() {
					int at = -1;
					public ColumnSpec[] getColumns() { return new ColumnSpec[rows.isEmpty() ? 1 : rows.get(0).length]; }
					public boolean next() { return ++at < rows.size(); }
					public Object getObject(int column) { return rows.get(at)[column]; }
				};
			} finally {
				params = outer;
			}
		}
		return none(m.getReturnType());
	});

	StatementHandle handle(ExprParser sql, ParamList given) {
		return new StatementHandle(new QueryRef(sql, given)) {
			public QueryStatement getParent() {
				return null;
			}

			public Hashtable<Object, Hashtable<String, Object>> getNodeProperties() {
				return null;
			}
		};
	}

	/** A table read the way PushdownExecutor reads a result: each value typed by its column. */
	class Table extends RowSourceExecutor implements NodeResult {
		Table(Expression table, RowMode mode) {
			super(table, mode, new CancelFlag(), true, context);
		}

		protected Object openResult(QueryPlanContext c, Expression table, ColumnSpec[] s, Target t, int b) {
			Object[][] data = table.getName().equals("a") ? A : table.getName().equals("b") ? B : C;
			return new int[] { 0, data.length - 1, data == A ? 0 : data == B ? 1 : 2 };
		}

		Object[][] data(Object result) {
			return new Object[][][] { A, B, C }[((int[]) result)[2]];
		}

		protected ColumnSpec[] resolveColumns(Object result, QueryPlanContext c) {
			Object[][] data = data(result);
			ColumnSpec[] columns = new ColumnSpec[data[0].length];
			for (int i = 0; i < columns.length; i++)
				columns[i] = new ColumnSpec(i, rowSourceExp.getName(), null, (String) data[0][i], null,
						data[1][i] instanceof Integer ? java.sql.Types.INTEGER : java.sql.Types.VARCHAR, 10);
			return columns;
		}

		protected Target resolveTarget(Object result, Target target) {
			int[] at = (int[]) result;
			if (at[0] == at[1])
				return null;
			Object[] row = data(result)[++at[0]];
			for (Object value : row)
				target.add(new IndexedValue2(value, value instanceof Integer ? java.sql.Types.INTEGER : java.sql.Types.VARCHAR, false));
			return target;
		}

		protected void initRows(Object result) {
		}

		protected int peekCount(Object result) {
			return -1;
		}

		protected int fetchCount(Object result) {
			return -1;
		}

		protected void setHandler(Object result, ResultHandler handler) {
		}

		protected void closeResult(Object result) {
		}
	}

	List<Object[]> run(AbstractLoadStatement select) throws Exception {
		QueryResolver2 path = new QueryResolver2(context, service, select, null);
		ExprWalker walk = new ExprWalker(context);
		path.visitAll(walk);
		NodeResult root = new QueryPlanBuilder(context, service, walk).buildPlan(path);
		root.init(walk, 0, null);
		List<Object[]> rows = new ArrayList<Object[]>();
		for (boolean more = root.fetch(true); more; more = root.fetch(false))
			for (Target t = root.getRows().nextRow(); t != null; t = root.getRows().nextRow()) {
				Object[] row = new Object[t.size()];
				for (int i = 0; i < row.length; i++)
					row[i] = t.getValue(i).getValue();
				rows.add(row);
			}
		return rows;
	}

	String query(String sql, Object... values) throws Exception {
		for (int i = 0; i < values.length; i++)
			params.add(new Param("p" + i, values[i]));
		top = handle(ExprParser.parse(sql), params);
		StringBuilder out = new StringBuilder();
		for (Object[] row : run(top.getQueryRef().getStatement().getSelect()))
			out.append(Arrays.toString(row));
		return out.toString();
	}

	@Test
	void joinsRunFromLeftToRight() throws Exception {
		// the INNER join after the LEFT one drops the rows the LEFT join kept without a match
		assertEquals("[1, 10, ten]", query("SELECT a.id, b.v, c.w FROM a LEFT JOIN b ON a.id = b.aid JOIN c ON c.v = b.v"));
		assertEquals("[1, 10][1, 20][2, 20][null, 40]", query("SELECT a.id, b.v FROM a RIGHT JOIN b ON a.id = b.aid"));
		assertEquals("[1, 10][1, 20][2, 20][3, null][null, 40]", query("SELECT a.id, b.v FROM a FULL JOIN b ON a.id = b.aid"));
		// the limit counts joined rows
		assertEquals("[1, 20]", query("SELECT a.id, b.v FROM a JOIN b ON a.id = b.aid LIMIT 1 OFFSET 1"));
	}

	@Test
	void aggregatesOverDistinctValuesOfTwoTables() throws Exception {
		assertEquals("[x, 3, 2][y, 2, 1][z, 2, 1]",
				query("SELECT a.name, COUNT(b.v), COUNT(DISTINCT b.v) FROM a JOIN b ON a.id = b.aid OR b.v = 20 GROUP BY a.name"));
	}

	@Test
	void subQueriesAndParameters() throws Exception {
		assertEquals("[3]", query("SELECT id FROM a WHERE id NOT IN (SELECT aid FROM b)"));
		// correlated: run for each row with its values as parameters
		assertEquals("[1][2]", query("SELECT id FROM a WHERE EXISTS (SELECT * FROM b WHERE b.aid = a.id)"));
		assertEquals("[1, 30][2, 20][3, null]", query("SELECT id, (SELECT SUM(v) FROM b WHERE b.aid = a.id) FROM a"));
		assertEquals("[2][3]", query("SELECT id FROM a WHERE id > ANY (SELECT aid FROM b)"));
		assertEquals("[2]", query("SELECT id FROM a WHERE id = @p0", 2));
	}
}
