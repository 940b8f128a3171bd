package LorbeVel;

import java.util.List;

/**
 * Helpers for planning statements: constant folding of expressions, joining conditions, and
 * recognizing quoted names, aggregate functions and in-memory (#TEMP) tables.
 */
final class ColumnLoader {
	private static final String[] AGGREGATES = { "COUNT", "COUNT_BIG", "SUM", "AVG", "MIN", "MAX", "STDEV",
			"STDEVP", "VAR", "VARP", "GROUP_CONCAT", "STRING_AGG", "LISTAGG", "ARRAY_AGG", "FIRST", "LAST" };

	private ColumnLoader() {
	}

	/** True for a name in brackets, double quotes or back quotes. */
	public static boolean isQuoted(String name) {
		if (name == null || name.length() < 2) {
			return false;
		}
		char first = name.charAt(0);
		char last = name.charAt(name.length() - 1);
		return (first == '[' && last == ']') || (first == '"' && last == '"') || (first == '`' && last == '`');
	}

	/** True for the name of an aggregate function. */
	public static boolean isAggregate(String functionName) {
		if (functionName == null) {
			return false;
		}
		String name = functionName.trim();
		int paren = name.indexOf('(');
		if (paren >= 0) {
			name = name.substring(0, paren).trim();
		}
		for (String aggregate : AGGREGATES) {
			if (aggregate.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	/** True for an in-memory table, whose name carries the #TEMP suffix. */
	public static boolean isVirtualTable(String tableName) {
		return tableName != null && tableName.toLowerCase().indexOf("#temp") > 0;
	}

	/** The tables of a statement's FROM clause, in order: the first table, then each joined one. */
	public static List<Expression> collectFromItems(AbstractLoadStatement statement) {
		List<Expression> items = new java.util.ArrayList<Expression>();
		for (Expression from = statement.getFrom(); from != null; from = from.getPredicate() == null ? null : from.getPredicate().getTable())
			items.add(from);
		return items;
	}

	/** The tables a statement reads (those of its FROM clause); none when the statement is no query. */
	public static ColumnList<Expression> load(Node root) {
		ColumnList<Expression> tables = new ColumnList<Expression>();
		if (root instanceof AbstractLoadStatement)
			tables.addAll(collectFromItems((AbstractLoadStatement) root));
		return tables;
	}

	/** True for a table of the data source: neither an in-memory (#TEMP) table nor the dummy table. */
	public static boolean isRemote(String tableName) {
		return tableName != null && !isVirtualTable(tableName) && !DummyVirtualTable.isReservedName(tableName);
	}

	/** True for a reference to a stored result, such as LastResultInfo#TEMP. */
	public static boolean isResultReference(String name) {
		return isVirtualTable(name);
	}

	/** True when the expression does not depend on any row. */
	public static boolean isConstant(Expression2 expression, boolean assumedValue) {
		return expression != null && expression.isConstant();
	}

	public static boolean canEvaluate(Expression2 expression, boolean assumedValue) {
		return isConstant(expression, assumedValue);
	}

	/** The value of a constant expression; a null result is the shared null value. */
	public static Value evaluate(Expression2 expression, boolean assumedValue) {
		SqlValue value = expression.evaluate();
		if (value == null || value.isNull()) {
			return Value.nullValue();
		}
		if (value instanceof Value) {
			return (Value) value;
		}
		return new Value(value.getType(), value.getValue(), value.getOptions());
	}

	/** Joins the conditions with the operator, left to right; null for an empty list. */
	public static Condition combine(List conditions, BoolOp operator) {
		Condition result = null;
		for (Object condition : conditions) {
			result = result == null ? (Condition) condition : new LogicalCondition(result, operator, (Condition) condition);
		}
		return result;
	}
}
