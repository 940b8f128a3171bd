package LorbeVel;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses the parts of SQL statements that the statement classes share: queries (WITH, SELECT with
 * its FROM, joins, WHERE, GROUP BY, HAVING, ORDER BY, LIMIT/OFFSET and TOP), expressions (with
 * OVER windows) and conditions, table and column names, from the token stream of a ConnectionWrapper3. The
 * dialect's transformer is asked first for each expression term (transformInput). Syntax errors
 * are the token stream's errors, telling where reading stopped.
 */
final class TokenParser {
	/** Words that go on with the statement where an alias could stand, so they are no alias. */
	private static final java.util.Set<String> CLAUSE_WORDS = new java.util.HashSet<String>(
			java.util.Arrays.asList("NATURAL", "FETCH", "ROWS", "ROW", "WINDOW", "ONLY", "FOR", "EXCEPT", "INTERSECT",
					"MINUS", "RETURNING", "OUTPUT", "OPTION"));

	private TokenParser() {
	}

	// ---- queries ----

	/**
	 * A query: SELECT ..., or a query in parentheses, combined by UNION [ALL], INTERSECT or
	 * EXCEPT, with the ORDER BY and LIMIT/OFFSET that apply to the whole.
	 */
	static AbstractLoadStatement parseQuery(ConnectionWrapper3 tokens, BaseSqlTransformer context) throws Exception {
		ColumnList<VisitableEntry> with = takeIf(tokens, "WITH") ? parseWith(tokens, context) : null;
		AbstractLoadStatement query = parseQueryTerm(tokens, context);
		while (true) {
			SetOperator operator;
			if (takeIf(tokens, "UNION")) {
				operator = takeIf(tokens, "ALL") ? SetOperator.UNION_ALL : SetOperator.UNION;
				takeIf(tokens, "DISTINCT");
			} else if (takeIf(tokens, "INTERSECT")) {
				operator = SetOperator.INTERSECT;
			} else if (takeIf(tokens, "EXCEPT") || takeIf(tokens, "MINUS")) {
				operator = SetOperator.EXCEPT;
			} else {
				break;
			}
			UnionNode union = new UnionNode(query, context);
			union.setSource(operator);
			union.setRight(parseQueryTerm(tokens, context));
			query = union;
		}
		if (tokens.getNextItem().matches("ORDER")) {
			tokens.getFirstItem();
			tokens.setPath("BY");
			query.setOrderItems(parseOrderBy(tokens, query));
		}
		parseLimit(tokens, query);
		if (with != null) {
			nameWithQueries(query, with);
			query.setFilters(with);
			// The ? markers of the WITH queries are written before those of the query.
			for (int i = with.size() - 1; i >= 0; i--) {
				query.getTables().addAll(0, with.get(i).getOptions().getTables());
			}
		}
		return query;
	}

	/** The named queries after WITH: name [(columns)] AS (query), separated by commas. */
	private static ColumnList<VisitableEntry> parseWith(ConnectionWrapper3 tokens, BaseSqlTransformer context)
			throws Exception {
		ColumnList<VisitableEntry> with = new ColumnList<VisitableEntry>();
		do {
			String name = parseNameParts(tokens).get(0);
			ArrayList<String> columns = new ArrayList<String>();
			if (tokens.getNextItem().equals(ColumnSet.OPEN_PAREN)) {
				columns.addAll(parseNameList(tokens));
			}
			tokens.setPath("AS");
			tokens.setPath("(");
			AbstractLoadStatement query = parseQuery(tokens, context);
			nameWithQueries(query, with);
			with.add(new VisitableEntry(name, columns, query, true));
			tokens.setPath(")");
		} while (takeIf(tokens, ","));
		return with;
	}

	/**
	 * Gives the statements of the query (a set operation's branches, sub-queries, WITH queries) the WITH
	 * queries after their own, so each, when it runs as a statement of its own, reads them as the query does.
	 */
	private static void nameWithQueries(AbstractLoadStatement query, final ColumnList<VisitableEntry> with) throws Exception {
		new ExpressionRewriter() {
			@Override
			protected boolean rewriteQueryBody(AbstractLoadStatement statement) throws Exception {
				boolean changed = super.rewriteQueryBody(statement);
				ColumnList<VisitableEntry> named = new ColumnList<VisitableEntry>();
				if (statement.getFilters() != null)
					named.addAll(statement.getFilters());
				named.addAll(with);
				statement.setFilters(named);
				return changed;
			}
		}.visit(query);
	}

	/** One SELECT without ORDER BY and LIMIT, or a whole query in parentheses. */
	private static AbstractLoadStatement parseQueryTerm(ConnectionWrapper3 tokens, BaseSqlTransformer context)
			throws Exception {
		if (tokens.getNextItem().equals(ColumnSet.OPEN_PAREN)) {
			tokens.getFirstItem();
			AbstractLoadStatement inner = parseQuery(tokens, context);
			tokens.setPath(")");
			return inner;
		}
		if (!tokens.getNextItem().matches("SELECT")) {
			throw tokens.getError("Expected 'SELECT'.");
		}
		tokens.getFirstItem();
		SelectNode select = new SelectNode(context);
		if (tokens.getNextItem().matches("DISTINCT")) {
			tokens.getFirstItem();
			select.setFlag(true);
		} else if (tokens.getNextItem().matches("ALL")) {
			tokens.getFirstItem();
		}
		if (tokens.getNextItem().matches("TOP")) {
			tokens.getFirstItem();
			select.setLimit(parsePrimary(tokens, select));
		}
		ColumnList<Column> columns = new ColumnList<Column>();
		do {
			columns.add(parseSelectItem(tokens, select));
		} while (takeIf(tokens, ","));
		select.setColumns(columns);
		if (takeIf(tokens, "FROM")) {
			select.setFrom(parseFrom(tokens, select));
		}
		if (takeIf(tokens, "WHERE")) {
			select.setWhere(toCondition(parseExpression(tokens, select)));
		}
		if (tokens.getNextItem().matches("GROUP")) {
			tokens.getFirstItem();
			tokens.setPath("BY");
			ColumnList<Expression2> groupBy = new ColumnList<Expression2>();
			do {
				groupBy.add(parseExpression(tokens, select));
			} while (takeIf(tokens, ","));
			boolean rollup = false;
			if (tokens.getNextItem().matches("WITH") && tokens.getItems(2)[1].matches("ROLLUP")) {
				tokens.getFirstItem();
				tokens.getFirstItem();
				rollup = true;
			}
			select.setGroupBy(groupBy, rollup);
		}
		if (takeIf(tokens, "HAVING")) {
			select.setHaving(toCondition(parseExpression(tokens, select)));
		}
		return select;
	}

	/** A whole statement that is a query: nothing but ';' may follow it. */
	static AbstractLoadStatement parseStatement(ConnectionWrapper3 tokens, BaseSqlTransformer context) throws Exception {
		AbstractLoadStatement query = parseQuery(tokens, context);
		parseRemainder(query, tokens);
		return query;
	}

	/** The end of a statement: only ';' may follow what the statement parsed. */
	static void parseRemainder(AbstractDatabaseCatalog statement, ConnectionWrapper3 tokens) throws Exception {
		takeIf(tokens, ";");
		if (!tokens.isOpen()) {
			throw tokens.getError("Unexpected text after the end of the statement.");
		}
	}

	/** A query nested in a clause of the owner: its ? markers are the owner's too, where they stand. */
	private static AbstractLoadStatement parseNested(ConnectionWrapper3 tokens, AbstractDatabaseCatalog owner) throws Exception {
		AbstractLoadStatement query = parseQuery(tokens, owner == null ? null : owner.getContext());
		if (owner instanceof AbstractLoadStatement) {
			owner.getTables().addAll(query.getTables());
		}
		return query;
	}

	static AbstractLoadStatement parseSelect(ConnectionWrapper3 tokens, BaseSqlTransformer context) throws Exception {
		return parseQuery(tokens, context);
	}

	static AbstractLoadStatement parseSubQuery(ConnectionWrapper3 tokens, BaseSqlTransformer context) throws Exception {
		return parseQuery(tokens, context);
	}

	/** LIMIT n [OFFSET m], LIMIT m, n, or OFFSET m ROWS [FETCH FIRST|NEXT n ROWS ONLY]. */
	private static void parseLimit(ConnectionWrapper3 tokens, AbstractLoadStatement select) throws Exception {
		if (takeIf(tokens, "LIMIT")) {
			Expression2 first = parseExpression(tokens, select);
			if (takeIf(tokens, ",")) {
				setOffset(select, first);
				select.setLimit(parseExpression(tokens, select));
			} else {
				select.setLimit(first);
			}
		}
		if (takeIf(tokens, "OFFSET")) {
			setOffset(select, parseExpression(tokens, select));
			if (!takeIf(tokens, "ROWS")) {
				takeIf(tokens, "ROW");
			}
		}
		if (takeIf(tokens, "FETCH")) {
			if (!takeIf(tokens, "FIRST")) {
				tokens.setPath("NEXT");
			}
			select.setLimit(parseExpression(tokens, select));
			if (!takeIf(tokens, "ROWS")) {
				tokens.setPath("ROW");
			}
			tokens.setPath("ONLY");
		}
	}

	private static void setOffset(AbstractLoadStatement query, Expression2 offset) {
		if (query instanceof UnionNode) {
			((UnionNode) query).setOffset(offset);
		} else {
			((SelectNode) query).setOffset(offset);
		}
	}

	private static ColumnList<OrderByItem> parseOrderBy(ConnectionWrapper3 tokens, AbstractDatabaseCatalog owner)
			throws Exception {
		ColumnList<OrderByItem> items = new ColumnList<OrderByItem>();
		do {
			Expression2 expression = parseExpression(tokens, owner);
			boolean ascending = true;
			if (takeIf(tokens, "DESC")) {
				ascending = false;
			} else {
				takeIf(tokens, "ASC");
			}
			// Without NULLS FIRST/LAST, nulls sort first in ascending and last in descending order.
			boolean nullsFirst = ascending;
			if (takeIf(tokens, "NULLS")) {
				nullsFirst = takeIf(tokens, "FIRST");
				if (!nullsFirst) {
					tokens.setPath("LAST");
				}
			}
			items.add(new OrderByItem(expression, ascending ? SortOrder.Asc : SortOrder.Desc, ascending, nullsFirst));
		} while (takeIf(tokens, ","));
		return items;
	}

	/** An item of the select list: *, t.*, or an expression with an optional alias. */
	private static Column parseSelectItem(ConnectionWrapper3 tokens, AbstractDatabaseCatalog owner) throws Exception {
		if (tokens.getNextItem().matches("*")) {
			tokens.getFirstItem();
			return new StarExpression(null);
		}
		ColumnSet[] next = tokens.getItems(3);
		if (isName(next[0]) && next[1].matches(".") && next[2].matches("*")) {
			tokens.getFirstItem();
			tokens.getFirstItem();
			tokens.getFirstItem();
			return new StarExpression(Expression.create(next[0].value));
		}
		int start = tokens.getCount();
		Expression2 expression = parseExpression(tokens, owner);
		String text = tokens.getPath().substring(start, tokens.getCount()).trim();
		String alias = parseAlias(tokens);
		Column column;
		if (expression instanceof Column) {
			column = (Column) expression;
		} else if (expression instanceof ColumnExpression) {
			column = new TerminalNode((ColumnExpression) expression);
		} else if (expression instanceof ArithmeticExpression) {
			column = new WrappedExpression((ArithmeticExpression) expression);
		} else {
			column = new ColumnRef((TableName) null, text, alias, expression);
		}
		if (alias != null) {
			column.setAlias(alias);
		}
		return column;
	}

	/** [AS] alias, or null when none follows. */
	private static String parseAlias(ConnectionWrapper3 tokens) throws Exception {
		if (takeIf(tokens, "AS")) {
			return tokens.getFirstItem().value;
		}
		ColumnSet next = tokens.getNextItem();
		if ((next.type == TokenType.Identifier && (next.quoted || !CLAUSE_WORDS.contains(next.text.toUpperCase())))
				|| next.type == TokenType.Str) {
			tokens.getFirstItem();
			return next.value;
		}
		return null;
	}

	// ---- FROM ----

	/**
	 * The FROM clause: the first table, each joined table carrying the join to the next (see
	 * AbstractLoadStatement.getJoins).
	 */
	static Expression parseFrom(ConnectionWrapper3 tokens, AbstractDatabaseCatalog owner) throws Exception {
		List<Expression> tables = new ArrayList<Expression>();
		List<RowMode> modes = new ArrayList<RowMode>();
		List<Condition> conditions = new ArrayList<Condition>();
		List<ColumnList<String>> usings = new ArrayList<ColumnList<String>>();
		tables.add(parseTableReference(tokens, owner));
		while (true) {
			RowMode mode = parseJoinType(tokens);
			if (mode == null) {
				break;
			}
			tables.add(parseTableReference(tokens, owner));
			Condition on = null;
			ColumnList<String> using = null;
			if (takeIf(tokens, "ON")) {
				on = toCondition(parseExpression(tokens, owner));
			} else if (takeIf(tokens, "USING")) {
				// USING (c, ...) joins on the equal c of the table before and the joined table.
				using = new ColumnList<String>();
				using.addAll(parseNameList(tokens));
				for (String column : using) {
					Condition equal = new ComparisonPredicate(columnOf(tables.get(tables.size() - 2), column),
							ComparisonOperator.EQUAL, columnOf(tables.get(tables.size() - 1), column));
					on = on == null ? equal : new LogicalCondition(on, BoolOp.And, equal);
				}
			}
			modes.add(mode);
			conditions.add(on);
			usings.add(using);
		}
		Expression result = tables.get(tables.size() - 1);
		for (int i = tables.size() - 2; i >= 0; i--) {
			Join join = new Join(modes.get(i), result, conditions.get(i), usings.get(i), null);
			result = Expression.builderFrom(tables.get(i)).setPredicate(join).build();
		}
		JoinItem applied = parseApply(tokens, owner);
		return applied == null ? result : Expression.builderFrom(result).setLocation(applied).build();
	}

	/**
	 * CROSS APPLY of a table-valued function after the FROM tables: name(arguments) [WITH (column
	 * definitions)] [[AS] alias], joined to the next one; null when none follows.
	 */
	private static JoinItem parseApply(ConnectionWrapper3 tokens, AbstractDatabaseCatalog owner) throws Exception {
		if (!tokens.getNextItem().matches("CROSS") || !tokens.getItems(2)[1].matches("APPLY")) {
			return null;
		}
		tokens.getFirstItem();
		tokens.getFirstItem();
		String name = String.join(".", parseNameParts(tokens));
		tokens.setPath("(");
		FunctionExpression function = new FunctionExpression(name, parseArguments(tokens, owner));
		ColumnList<ColumnDefinition> columns = new ColumnList<ColumnDefinition>();
		if (takeIf(tokens, "WITH")) {
			parseColumns(tokens, columns, owner == null ? null : owner.getContext());
		}
		String alias = parseAlias(tokens);
		return new JoinItem(function, alias != null ? alias : name, columns, parseApply(tokens, owner));
	}

	/** The arguments of a table-valued function after its '(' up to ')'; @name = value names the value. */
	private static ColumnList<Expression2> parseArguments(ConnectionWrapper3 tokens, AbstractDatabaseCatalog owner)
			throws Exception {
		ColumnList<Expression2> arguments = new ColumnList<Expression2>();
		if (takeIf(tokens, ")")) {
			return arguments;
		}
		do {
			ColumnSet[] next = tokens.getItems(2);
			boolean named = next[0].type == TokenType.Parameter && next[1].matches("=");
			if (named) {
				tokens.getFirstItem();
				tokens.getFirstItem();
			}
			Expression2 value = parseExpression(tokens, owner);
			if (named) {
				value.setAlias(next[0].text);
			}
			arguments.add(value);
		} while (takeIf(tokens, ","));
		tokens.setPath(")");
		return arguments;
	}

	/** The join keywords before the next table, or null when no table is joined. */
	private static RowMode parseJoinType(ConnectionWrapper3 tokens) throws Exception {
		if (takeIf(tokens, ",")) {
			return RowMode.COMMA;
		}
		ColumnSet next = tokens.getNextItem();
		RowMode mode;
		if (next.matches("JOIN")) {
			mode = RowMode.INNER;
		} else if (next.matches("INNER")) {
			mode = RowMode.INNER;
		} else if (next.matches("LEFT")) {
			mode = RowMode.LEFT;
		} else if (next.matches("RIGHT")) {
			mode = RowMode.RIGHT;
		} else if (next.matches("FULL")) {
			mode = RowMode.FULL;
		} else if (next.matches("CROSS") && !tokens.getItems(2)[1].matches("APPLY")) {
			mode = RowMode.CROSS;
		} else if (next.matches("NATURAL")) {
			mode = RowMode.NATURAL;
		} else {
			return null;
		}
		if (!next.matches("JOIN")) {
			tokens.getFirstItem();
			takeIf(tokens, "OUTER");
		}
		tokens.setPath("JOIN");
		return mode;
	}

	/** A table name, a table-valued function or a query in parentheses, with an optional alias. */
	static Expression parseTableReference(ConnectionWrapper3 tokens, AbstractDatabaseCatalog owner) throws Exception {
		if (tokens.getNextItem().equals(ColumnSet.OPEN_PAREN)) {
			tokens.getFirstItem();
			if (takeIf(tokens, "VALUES")) {
				return parseValuesTable(tokens, owner);
			}
			AbstractLoadStatement query = parseNested(tokens, owner);
			tokens.setPath(")");
			return Expression.subQueryBuilder(query).setAlias(parseAlias(tokens)).build();
		}
		Expression table = parseTableName(tokens);
		if (takeIf(tokens, "(")) {
			// A table-valued function (ExecSp('proc', @name = value)): its arguments are the namespace's list.
			table = Expression.builderFrom(table).setNamespace(new SpecPair(table.getName(), parseArguments(tokens, owner))).build();
		}
		String alias = parseAlias(tokens);
		return alias == null ? table : Expression.builderFrom(table).setAlias(alias).build();
	}

	/**
	 * A values table after its "(VALUES": (value, ...), ...) [[AS] alias] [(column, ...)], the FROM
	 * item VALUES_DERIVED_TABLE whose namespace holds the column names and the rows (a value, or a
	 * list of them, each).
	 */
	private static Expression parseValuesTable(ConnectionWrapper3 tokens, AbstractDatabaseCatalog owner) throws Exception {
		ColumnList<Expression2> rows = new ColumnList<Expression2>();
		do {
			tokens.setPath("(");
			List<Expression2> row = new ArrayList<Expression2>();
			do {
				row.add(parseExpression(tokens, owner));
			} while (takeIf(tokens, ","));
			tokens.setPath(")");
			rows.add(row.size() == 1 ? row.get(0) : new CompositeTask(row.toArray(new Expression2[0])));
		} while (takeIf(tokens, ","));
		tokens.setPath(")");
		String alias = parseAlias(tokens);
		ColumnList<Expression2> columns = new ColumnList<Expression2>();
		if (tokens.getNextItem().equals(ColumnSet.OPEN_PAREN)) {
			for (String name : parseNameList(tokens)) {
				columns.add(new Assignment(name));
			}
		}
		return Expression.builder("VALUES_DERIVED_TABLE").setAlias(alias)
				.setNamespace(new SpecPair("VALUES_DERIVED_TABLE", alias, columns, rows)).build();
	}

	/** A column of a FROM item, qualified by the item's alias or name. */
	private static ColumnRef columnOf(Expression table, String column) {
		return new ColumnRef(table.getAlias() != null ? table.getAlias() : table.getName(), column, (Expression2) null);
	}

	/** A table reference (see above) made the FROM table of the query. */
	static void parseTableReference(BaseSqlTransformer context, SelectNode query, ConnectionWrapper3 tokens)
			throws Exception {
		query.setFrom(parseTableReference(tokens, query));
	}

	// ---- names ----

	/** A table name: [catalog.][schema.]name. */
	static Expression parseTableName(ConnectionWrapper3 tokens) throws Exception {
		List<String> parts = parseNameParts(tokens);
		int n = parts.size();
		if (n > 3) {
			throw tokens.getError("Invalid table name.");
		}
		return Expression.builder(n > 2 ? parts.get(n - 3) : null, n > 1 ? parts.get(n - 2) : null, parts.get(n - 1))
				.build();
	}

	static Expression parseTableName(ConnectionWrapper3 tokens, BaseSqlTransformer context) throws Exception {
		return parseTableName(tokens);
	}

	static Expression parse(ConnectionWrapper3 tokens) throws Exception {
		// A procedure call's text names the procedure after its keyword (EXECUTE name, CALL name()),
		// also inside the escape {call name()} or {? = call name()}.
		if (takeIf(tokens, "{") && takeIf(tokens, "?")) {
			tokens.setPath("=");
		}
		if (tokens.getNextItem().type == TokenType.Keyword) {
			tokens.getFirstItem();
		}
		return parseTableName(tokens);
	}

	static Expression parseTable(ConnectionWrapper3 tokens, BaseSqlTransformer context) throws Exception {
		return parseTableName(tokens);
	}

	static Expression parseSchema(ConnectionWrapper3 tokens, BaseSqlTransformer context) throws Exception {
		return parseTableName(tokens);
	}

	static Expression parseQualifiedName(ConnectionWrapper3 tokens, BaseSqlTransformer context) throws Exception {
		return parseTableName(tokens);
	}

	/** A column name: [[[catalog.]schema.]table.]column. */
	static ColumnRef parseColumnRef(ConnectionWrapper3 tokens) throws Exception {
		return toColumnRef(tokens, parseNameParts(tokens));
	}

	static ColumnRef parseColumnRef(ConnectionWrapper3 tokens, BaseSqlTransformer context) throws Exception {
		return parseColumnRef(tokens);
	}

	/**
	 * The OUTPUT clause of an INSERT, before its VALUES: the items the statement returns of the
	 * rows it inserts; null when there is none.
	 */
	static ValueList parseValueList(ConnectionWrapper3 tokens, AbstractDatabaseCatalog owner) throws Exception {
		if (!takeIf(tokens, "OUTPUT")) {
			return null;
		}
		ColumnList<Column> items = new ColumnList<Column>();
		do {
			items.add(parseSelectItem(tokens, owner));
		} while (takeIf(tokens, ","));
		return new ValueList(items);
	}

	/** The column names of a view: names separated by commas. */
	static ColumnList<Column> parseColumns(ConnectionWrapper3 tokens, AbstractDatabaseCatalog owner) throws Exception {
		return parseColumnList(tokens, owner);
	}

	/**
	 * The column definitions of CREATE TABLE in parentheses: name type[(size[, scale])] with NOT
	 * NULL, NULL, PRIMARY KEY, AUTO_INCREMENT/IDENTITY, DEFAULT, COMMENT, COLLATE, UNIQUE,
	 * CONSTRAINT name and REFERENCES table(column); and the table constraints PRIMARY KEY (names),
	 * which marks its columns, UNIQUE (names) and FOREIGN KEY (names) REFERENCES table(names).
	 */
	static void parseColumns(ConnectionWrapper3 tokens, ColumnList<ColumnDefinition> columns,
			BaseSqlTransformer context) throws Exception {
		tokens.setPath("(");
		do {
			String constraint = null;
			if (takeIf(tokens, "CONSTRAINT")) {
				constraint = tokens.getFirstItem().value;
			}
			if (takeIf(tokens, "PRIMARY")) {
				tokens.setPath("KEY");
				for (String key : parseNameList(tokens)) {
					for (ColumnDefinition column : columns) {
						if (column.name.equalsIgnoreCase(key)) {
							column.primaryKey = true;
							column.nullable = false;
						}
					}
				}
				continue;
			}
			if (takeIf(tokens, "UNIQUE")) {
				parseNameList(tokens);
				continue;
			}
			if (takeIf(tokens, "FOREIGN")) {
				tokens.setPath("KEY");
				parseNameList(tokens);
				tokens.setPath("REFERENCES");
				parseTableName(tokens);
				parseNameList(tokens);
				continue;
			}
			ColumnDefinition column = new ColumnDefinition();
			ColumnSet name = tokens.getNextItem();
			if (!isName(name)) {
				throw tokens.getError("Expected a column name.");
			}
			tokens.getFirstItem();
			column.name = name.value;
			column.constraint = constraint;
			column.sqlType = tokens.getFirstItem().value;
			if (takeIf(tokens, "(")) {
				// The DDL writers read the size from label and the scale from defaultValue; the
				// script parameters (SysMetadataConnection) from size and scale.
				column.size = column.label = tokens.getFirstItem().text;
				column.scale = column.defaultValue = takeIf(tokens, ",") ? tokens.getFirstItem().text : null;
				tokens.setPath(")");
			}
			while (true) {
				if (takeIf(tokens, "NOT")) {
					tokens.setPath("NULL");
					column.nullable = false;
				} else if (takeIf(tokens, "NULL")) {
					column.nullable = true;
				} else if (takeIf(tokens, "PRIMARY")) {
					tokens.setPath("KEY");
					column.primaryKey = true;
					column.nullable = false;
				} else if (takeIf(tokens, "AUTO_INCREMENT") || takeIf(tokens, "AUTOINCREMENT")) {
					column.autoIncrement = true;
				} else if (takeIf(tokens, "IDENTITY")) {
					column.autoIncrement = true;
					if (takeIf(tokens, "(")) {
						do {
							tokens.getFirstItem();
						} while (takeIf(tokens, ","));
						tokens.setPath(")");
					}
				} else if (takeIf(tokens, "DEFAULT")) {
					int start = tokens.getCount();
					parseUnary(tokens, null);
					column.defaultValue = tokens.getPath().substring(start, tokens.getCount()).trim();
				} else if (takeIf(tokens, "COMMENT")) {
					column.comment = tokens.getFirstItem().value;
				} else if (takeIf(tokens, "COLLATE")) {
					column.collation = tokens.getFirstItem().value;
				} else if (takeIf(tokens, "UNIQUE")) {
					takeIf(tokens, "KEY");
				} else if (takeIf(tokens, "CONSTRAINT")) {
					column.constraint = tokens.getFirstItem().value;
				} else if (takeIf(tokens, "REFERENCES")) {
					Expression table = parseTableName(tokens);
					List<String> keys = tokens.getNextItem().equals(ColumnSet.OPEN_PAREN) ? parseNameList(tokens) : null;
					column.reference = table.getName() + (keys == null || keys.isEmpty() ? "" : "." + keys.get(0));
				} else {
					break;
				}
			}
			columns.add(column);
		} while (takeIf(tokens, ","));
		tokens.setPath(")");
	}

	/** Names in parentheses separated by commas. */
	private static List<String> parseNameList(ConnectionWrapper3 tokens) throws Exception {
		List<String> names = new ArrayList<String>();
		tokens.setPath("(");
		do {
			ColumnSet name = tokens.getFirstItem();
			if (!isName(name)) {
				throw tokens.getError("Expected a column name.");
			}
			names.add(name.value);
		} while (takeIf(tokens, ","));
		tokens.setPath(")");
		return names;
	}

	/** A column name as the target of an assignment (SET, RENAME COLUMN). */
	static Assignment parseName(ConnectionWrapper3 tokens, BaseSqlTransformer context) throws Exception {
		ColumnRef column = parseColumnRef(tokens);
		return new Assignment(column.getQualifier(), column.getName());
	}

	/** Column names separated by commas. */
	static RowList<Column> parseColumnList(ConnectionWrapper3 tokens, AbstractDatabaseCatalog owner)
			throws Exception {
		RowList<Column> columns = new RowList<Column>();
		do {
			columns.add(parseColumnRef(tokens));
		} while (takeIf(tokens, ","));
		return columns;
	}

	private static ColumnRef toColumnRef(ConnectionWrapper3 tokens, List<String> parts) throws Exception {
		int n = parts.size();
		if (n == 1) {
			return new ColumnRef(parts.get(0));
		}
		if (n == 2) {
			return new ColumnRef(parts.get(0), parts.get(1), (Expression2) null);
		}
		if (n > 4) {
			throw tokens.getError("Invalid column name.");
		}
		TableName table = Expression.builder(n > 3 ? parts.get(n - 4) : null, parts.get(n - 3), parts.get(n - 2)).build();
		return new ColumnRef(table, parts.get(n - 1));
	}

	/**
	 * Names separated by dots, unquoted. A keyword is a name only after a dot or before '(' (as
	 * LEFT(...)).
	 */
	private static List<String> parseNameParts(ConnectionWrapper3 tokens) throws Exception {
		List<String> parts = new ArrayList<String>();
		do {
			ColumnSet token = tokens.getNextItem();
			if (!isName(token) || (parts.isEmpty() && token.type == TokenType.Keyword
					&& !tokens.getItems(2)[1].equals(ColumnSet.OPEN_PAREN))) {
				throw tokens.getError("Expected a name.");
			}
			tokens.getFirstItem();
			parts.add(token.value);
		} while (takeIf(tokens, "."));
		return parts;
	}

	private static boolean isName(ColumnSet token) {
		return token.type == TokenType.Identifier || token.type == TokenType.Keyword;
	}

	// ---- expressions ----

	/** An expression or condition, with OR binding loosest; null for an empty argument list "()". */
	static Expression2 parseExpression(ConnectionWrapper3 tokens, AbstractDatabaseCatalog owner) throws Exception {
		if (tokens.getNextItem().equals(ColumnSet.CLOSE_PAREN) && tokens.getCurrentItem().equals(ColumnSet.OPEN_PAREN)) {
			return null;
		}
		Expression2 left = parseAnd(tokens, owner);
		while (takeIf(tokens, "OR")) {
			left = new LogicalCondition(left, BoolOp.Or, parseAnd(tokens, owner));
		}
		return left;
	}

	static Expression2 toExpression(ConnectionWrapper3 tokens, AbstractDatabaseCatalog owner) throws Exception {
		return parseExpression(tokens, owner);
	}

	private static Expression2 parseAnd(ConnectionWrapper3 tokens, AbstractDatabaseCatalog owner) throws Exception {
		Expression2 left = parseNot(tokens, owner);
		while (takeIf(tokens, "AND")) {
			left = new LogicalCondition(left, BoolOp.And, parseNot(tokens, owner));
		}
		return left;
	}

	private static Expression2 parseNot(ConnectionWrapper3 tokens, AbstractDatabaseCatalog owner) throws Exception {
		if (takeIf(tokens, "NOT")) {
			return new BooleanExpression(parseNot(tokens, owner));
		}
		return parsePredicate(tokens, owner);
	}

	/** A comparison, [NOT] IN, [NOT] BETWEEN, [NOT] LIKE, IS [NOT] NULL or EXISTS; else the value. */
	private static Expression2 parsePredicate(ConnectionWrapper3 tokens, AbstractDatabaseCatalog owner) throws Exception {
		if (takeIf(tokens, "EXISTS")) {
			tokens.setPath("(");
			AbstractLoadStatement query = parseNested(tokens, owner);
			tokens.setPath(")");
			return new ExistsCondition(query);
		}
		Expression2 left = parseAdditive(tokens, owner);
		ComparisonOperator op = comparisonOperator(tokens.getNextItem());
		if (op != null) {
			tokens.getFirstItem();
			ColumnSet next = tokens.getNextItem();
			if (next.matches("ANY") || next.matches("ALL") || next.matches("SOME")) {
				tokens.getFirstItem();
				tokens.setPath("(");
				AbstractLoadStatement query = parseNested(tokens, owner);
				tokens.setPath(")");
				return new ComparisonPredicate(left, op, next.text.toUpperCase(), new WrappedValue(query));
			}
			return new ComparisonPredicate(left, op, parseAdditive(tokens, owner));
		}
		boolean negated = false;
		if (tokens.getNextItem().matches("NOT")) {
			ColumnSet after = tokens.getItems(2)[1];
			if (!(after.matches("IN") || after.matches("BETWEEN") || after.matches("LIKE"))) {
				return left;
			}
			tokens.getFirstItem();
			negated = true;
		}
		if (takeIf(tokens, "IN")) {
			tokens.setPath("(");
			Expression2 right;
			if (tokens.getNextItem().matches("SELECT")) {
				right = new WrappedValue(parseNested(tokens, owner));
			} else {
				List<Expression2> values = new ArrayList<Expression2>();
				do {
					values.add(parseExpression(tokens, owner));
				} while (takeIf(tokens, ","));
				right = new CompositeTask(values.toArray(new Expression2[0]));
			}
			tokens.setPath(")");
			return new ComparisonPredicate(left, negated ? ComparisonOperator.NOT_IN : ComparisonOperator.IN, right);
		}
		if (takeIf(tokens, "BETWEEN")) {
			Expression2 low = parseAdditive(tokens, owner);
			tokens.setPath("AND");
			Expression2 high = parseAdditive(tokens, owner);
			if (negated) {
				return new LogicalCondition(new ComparisonPredicate(left, ComparisonOperator.SMALLER, low), BoolOp.Or,
						new ComparisonPredicate(left, ComparisonOperator.BIGGER, high));
			}
			return new LogicalCondition(new ComparisonPredicate(left, ComparisonOperator.BIGGER_EQUAL, low), BoolOp.And,
					new ComparisonPredicate(left, ComparisonOperator.SMALLER_EQUAL, high));
		}
		if (takeIf(tokens, "LIKE")) {
			Expression2 pattern = parseAdditive(tokens, owner);
			Expression2 escape = takeIf(tokens, "ESCAPE") ? parsePrimary(tokens, owner) : null;
			ComparisonPredicate like = new ComparisonPredicate(left, ComparisonOperator.LIKE, null, pattern, escape);
			return negated ? new BooleanExpression(like) : like;
		}
		if (takeIf(tokens, "IS")) {
			boolean not = takeIf(tokens, "NOT");
			if (takeIf(tokens, "DISTINCT")) {
				tokens.setPath("FROM");
				return new ComparisonPredicate(left,
						not ? ComparisonOperator.NOT_DISTINCT_FROM : ComparisonOperator.DISTINCT_FROM,
						parseAdditive(tokens, owner));
			}
			if (!tokens.getNextItem().matches("NULL")) {
				throw tokens.getError("Expected 'NULL'.");
			}
			tokens.getFirstItem();
			return new ComparisonPredicate(left, not ? ComparisonOperator.IS_NOT : ComparisonOperator.IS,
					ColumnExpression.nullLiteral());
		}
		return left;
	}

	private static ComparisonOperator comparisonOperator(ColumnSet token) {
		if (token.type != TokenType.Operator) {
			return null;
		}
		switch (token.text) {
		case "=":
		case "==":
			return ComparisonOperator.EQUAL;
		case "<>":
		case "!=":
			return ComparisonOperator.NOT_EQUAL;
		case "<":
			return ComparisonOperator.SMALLER;
		case "<=":
			return ComparisonOperator.SMALLER_EQUAL;
		case ">":
			return ComparisonOperator.BIGGER;
		case ">=":
			return ComparisonOperator.BIGGER_EQUAL;
		default:
			return null;
		}
	}

	private static Expression2 parseAdditive(ConnectionWrapper3 tokens, AbstractDatabaseCatalog owner) throws Exception {
		Expression2 left = parseMultiplicative(tokens, owner);
		while (true) {
			ColumnSet next = tokens.getNextItem();
			Operator op = next.type != TokenType.Operator ? null
					: next.text.equals("+") ? Operator.PLUS
					: next.text.equals("-") ? Operator.MINUS
					: next.text.equals("||") ? Operator.CONCAT
					: next.text.equals("&") ? Operator.BitwiseAND : null;
			if (op == null) {
				return left;
			}
			tokens.getFirstItem();
			left = new ArithmeticExpression(op, left, parseMultiplicative(tokens, owner));
		}
	}

	private static Expression2 parseMultiplicative(ConnectionWrapper3 tokens, AbstractDatabaseCatalog owner)
			throws Exception {
		Expression2 left = parseUnary(tokens, owner);
		while (true) {
			ColumnSet next = tokens.getNextItem();
			Operator op = next.type != TokenType.Operator ? null
					: next.text.equals("*") ? Operator.MULTIPLY
					: next.text.equals("/") ? Operator.DIVIDE
					: next.text.equals("%") ? Operator.MODULUS : null;
			if (op == null) {
				return left;
			}
			tokens.getFirstItem();
			left = new ArithmeticExpression(op, left, parseUnary(tokens, owner));
		}
	}

	private static Expression2 parseUnary(ConnectionWrapper3 tokens, AbstractDatabaseCatalog owner) throws Exception {
		ColumnSet next = tokens.getNextItem();
		if (next.type == TokenType.Operator && (next.text.equals("-") || next.text.equals("+"))) {
			tokens.getFirstItem();
			ColumnSet number = tokens.getNextItem();
			if (number.type == TokenType.Number) {
				tokens.getFirstItem();
				return new Literal(ValueType.NUMBER, next.text.equals("-") ? "-" + number.text : number.text);
			}
			Expression2 operand = parseUnary(tokens, owner);
			return next.text.equals("-")
					? new ArithmeticExpression(Operator.MINUS, new Literal(ValueType.NUMBER, "0"), operand)
					: operand;
		}
		return parsePrimary(tokens, owner);
	}

	/**
	 * A term: what the dialect parses, a literal, a parameter, CASE, CAST, a function call, a
	 * column name, or an expression or query in parentheses.
	 */
	private static Expression2 parsePrimary(ConnectionWrapper3 tokens, AbstractDatabaseCatalog owner) throws Exception {
		BaseSqlTransformer context = owner == null ? null : owner.getContext();
		if (context != null) {
			Expression2 dialect = context.transformInput(tokens);
			if (dialect != null) {
				return dialect;
			}
		}
		ColumnSet token = tokens.getNextItem();
		if (token.isEnd()) {
			throw tokens.getError("Expected an expression.");
		}
		if (token.type == TokenType.Str) {
			tokens.getFirstItem();
			return new Literal(ValueType.STRING, token.value);
		}
		if (token.type == TokenType.Number) {
			tokens.getFirstItem();
			return new Literal(ValueType.NUMBER, token.text);
		}
		if (token.type == TokenType.Null) {
			tokens.getFirstItem();
			return ColumnExpression.nullLiteral();
		}
		if (token.type == TokenType.Bool) {
			tokens.getFirstItem();
			return new Literal(ValueType.BOOLEAN, token.text.toUpperCase());
		}
		if (token.type == TokenType.Parameter || token.matches("?")) {
			tokens.getFirstItem();
			ColumnExpression marker = new ColumnExpression(token.text);
			// A query lists its ? markers in its tables in the order they are written (QueryContext4
			// gives a query run on its own the values they took there).
			if (owner instanceof AbstractLoadStatement && marker.isParameter() && marker.getParameterName() == null) {
				owner.getTables().add(marker);
			}
			return marker;
		}
		if (token.equals(ColumnSet.OPEN_PAREN)) {
			tokens.getFirstItem();
			Expression2 inner;
			if (tokens.getNextItem().matches("SELECT")) {
				inner = new WrappedValue(parseNested(tokens, owner));
			} else {
				inner = parseExpression(tokens, owner);
			}
			if (inner == null) {
				throw tokens.getError("Expected an expression.");
			}
			tokens.setPath(")");
			return inner;
		}
		if (token.matches("CASE")) {
			tokens.getFirstItem();
			return parseCase(tokens, owner);
		}
		if ((token.matches("CAST") || token.matches("TRY_CAST")) && tokens.getItems(2)[1].equals(ColumnSet.OPEN_PAREN)) {
			tokens.getFirstItem();
			tokens.getFirstItem();
			Expression2 operand = parseExpression(tokens, owner);
			tokens.setPath("AS");
			String type = tokens.getFirstItem().value;
			List<String> arguments = new ArrayList<String>();
			if (takeIf(tokens, "(")) {
				do {
					arguments.add(tokens.getFirstItem().text);
				} while (takeIf(tokens, ","));
				tokens.setPath(")");
			}
			tokens.setPath(")");
			return new CastExpression(type, operand, arguments.toArray(new String[0]), -1);
		}
		if (token.matches("{") && tokens.getItems(2)[1].matches("fn")) {
			// The scalar function escape {fn NAME(...)}: the function "fn NAME" (see SqlExpressionRewriter).
			tokens.getFirstItem();
			tokens.getFirstItem();
			String name = tokens.getFirstItem().text;
			tokens.setPath("(");
			Expression2 function = parseFunction(tokens, owner, "fn " + name);
			tokens.setPath("}");
			return function;
		}
		if (!isName(token) || (token.type == TokenType.Keyword && !tokens.getItems(2)[1].equals(ColumnSet.OPEN_PAREN))) {
			throw tokens.getError("Expected an expression.");
		}
		List<String> parts = parseNameParts(tokens);
		if (tokens.getNextItem().equals(ColumnSet.OPEN_PAREN)) {
			tokens.getFirstItem();
			return parseFunction(tokens, owner, String.join(".", parts));
		}
		return toColumnRef(tokens, parts);
	}

	/**
	 * The arguments of a function call after its '(' up to ')'. COUNT(*) takes the star as its
	 * argument; an aggregate over DISTINCT values takes a DISTINCT function of its arguments.
	 */
	private static Expression2 parseFunction(ConnectionWrapper3 tokens, AbstractDatabaseCatalog owner, String name)
			throws Exception {
		ColumnList<Expression2> arguments = new ColumnList<Expression2>();
		if (tokens.getNextItem().matches("*")) {
			tokens.getFirstItem();
			arguments.add(new StarExpression(null));
		} else if (!tokens.getNextItem().equals(ColumnSet.CLOSE_PAREN)) {
			boolean distinct = takeIf(tokens, "DISTINCT");
			ColumnList<Expression2> values = new ColumnList<Expression2>();
			do {
				values.add(parseExpression(tokens, owner));
			} while (takeIf(tokens, ","));
			if (distinct) {
				arguments.add(new FunctionExpression("DISTINCT", values));
			} else {
				arguments.addAll(values);
			}
		}
		tokens.setPath(")");
		if (!takeIf(tokens, "OVER")) {
			return new FunctionExpression(name, arguments);
		}
		// OVER ([PARTITION BY x, ...] [ORDER BY ...] [ROWS|RANGE [BETWEEN] bound [AND bound]])
		tokens.setPath("(");
		ColumnList<Expression2> partition = new ColumnList<Expression2>();
		if (takeIf(tokens, "PARTITION")) {
			tokens.setPath("BY");
			do {
				partition.add(parseExpression(tokens, owner));
			} while (takeIf(tokens, ","));
		}
		ColumnList<OrderByItem> order = null;
		if (takeIf(tokens, "ORDER")) {
			tokens.setPath("BY");
			order = parseOrderBy(tokens, owner);
		}
		WindowFrameSpec frame = null;
		if (tokens.getNextItem().matches("ROWS") || tokens.getNextItem().matches("RANGE")) {
			WindowFrameType unit = WindowFrameType.valueOf(tokens.getFirstItem().text.toUpperCase());
			boolean between = takeIf(tokens, "BETWEEN");
			CompositeResource start = parseFrameBound(tokens, owner);
			CompositeResource end = null;
			if (between) {
				tokens.setPath("AND");
				end = parseFrameBound(tokens, owner);
			}
			frame = new WindowFrameSpec(unit, start, end);
		}
		tokens.setPath(")");
		return new FunctionExpression(name, arguments, new WindowSpec(partition, order, frame));
	}

	/** A window frame bound: UNBOUNDED PRECEDING|FOLLOWING, CURRENT ROW, or n PRECEDING|FOLLOWING. */
	private static CompositeResource parseFrameBound(ConnectionWrapper3 tokens, AbstractDatabaseCatalog owner)
			throws Exception {
		if (takeIf(tokens, "CURRENT")) {
			tokens.setPath("ROW");
			return new CompositeResource(WindowFrameBound.CURRENT_ROW, null);
		}
		Expression2 offset = takeIf(tokens, "UNBOUNDED") ? null : parseAdditive(tokens, owner);
		boolean preceding = takeIf(tokens, "PRECEDING");
		if (!preceding) {
			tokens.setPath("FOLLOWING");
		}
		return new CompositeResource(offset == null
				? (preceding ? WindowFrameBound.UNBOUNDED_PRECEDING : WindowFrameBound.UNBOUNDED_FOLLOWING)
				: (preceding ? WindowFrameBound.PRECEDING : WindowFrameBound.FOLLOWING), offset);
	}

	/**
	 * CASE [operand] WHEN x THEN y ... [ELSE z] END, as the CASE function: the operand (null when
	 * none), then each WHEN and THEN value, then the ELSE value when given.
	 */
	private static Expression2 parseCase(ConnectionWrapper3 tokens, AbstractDatabaseCatalog owner) throws Exception {
		ColumnList<Expression2> arguments = new ColumnList<Expression2>();
		arguments.add(tokens.getNextItem().matches("WHEN") ? null : parseExpression(tokens, owner));
		if (!tokens.getNextItem().matches("WHEN")) {
			throw tokens.getError("Expected 'WHEN'.");
		}
		while (takeIf(tokens, "WHEN")) {
			arguments.add(parseExpression(tokens, owner));
			tokens.setPath("THEN");
			arguments.add(parseExpression(tokens, owner));
		}
		if (takeIf(tokens, "ELSE")) {
			arguments.add(parseExpression(tokens, owner));
		}
		tokens.setPath("END");
		return new FunctionExpression("CASE", arguments);
	}

	/** A WHERE, HAVING or ON operand as a condition: a plain value v stands for v = TRUE. */
	private static Condition toCondition(Expression2 expression) {
		if (expression instanceof Condition) {
			return (Condition) expression;
		}
		return new ComparisonPredicate(expression, ComparisonOperator.EQUAL, new Literal(ValueType.BOOLEAN, "TRUE"));
	}

	/**
	 * Whether a select list holds a wildcard (* or t.*), a placeholder that the table's columns
	 * replace once its metadata is known.
	 */
	static boolean hasItems(ColumnList<Column> items) {
		if (items != null) {
			for (Column item : items) {
				if (item != null && item.isWildcard()) {
					return true;
				}
			}
		}
		return false;
	}

	/** Whether the expression is a constant: a literal, or a parameter or variable reference. */
	static boolean isLiteral(Object expression) {
		return expression instanceof ColumnExpression;
	}

	/** Whether a CALL argument is skipped: none is, as literals and ? markers both go to the call's tables. */
	static boolean isAllowedArgument(Object expression) {
		return expression == null;
	}

	/** Takes tokens up to (not including) the first one that is one of the terminators, or the end. */
	static void skipUntil(ConnectionWrapper3 tokens, String[] terminators) throws Exception {
		while (!tokens.isOpen()) {
			ColumnSet next = tokens.getNextItem();
			for (String terminator : terminators) {
				if (next.matches(terminator)) {
					return;
				}
			}
			tokens.getFirstItem();
		}
	}

	/** Takes the next token when it is text (case ignored, unquoted). */
	private static boolean takeIf(ConnectionWrapper3 tokens, String text) throws Exception {
		if (tokens.getNextItem().matches(text)) {
			tokens.getFirstItem();
			return true;
		}
		return false;
	}
}
