package LorbeVel;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

/**
 * Checks whether a select query can be fully rewritten. Query parts that can
 * not be handled are collected in the returned cursor, and its status tells
 * whether the rewrite is complete, partial or not possible.
 */
public class QueryValidator implements QueryRewriter2 {

	/**
	 * Serializes rewriteUpdate, because knownObjects and schemaStack are per-call state held in
	 * fields and would be corrupted by concurrent calls.
	 */
	private final Object lock = new Object();
	/** Stands in the unsupported list of a clause for a condition the source cannot take as a whole. */
	private static final Object WHERE_MARKER = new Object();
	private static final String[] AGGREGATE_NAMES = { "COUNT", "COUNT_BIG", "COUNT_DISTINCT", "CASE" };
	private static final String[] SEARCH_NAMES = { "CHARINDEX", "CONTAINS", "ENDSWITH", "INDEXOF", "POSITION", "STARTSWITH" };
	private final QueryRewriter2 delegate;
	/**
	 * One frame per query level being scanned. A null frame means the schema for that level has
	 * not been loaded yet; lookupTable and lookupColumn load it lazily and replace the null.
	 */
	private final Stack<Hashtable<String, ColumnArrayMetadata>> schemaStack;
	private Connection2 connection;
	/**
	 * Holds everything the delegate already reported, rebuilt on each rewriteUpdate call. While it
	 * is null, isKnown is false for every object.
	 */
	private HashSet<Object> knownObjects;

	/**
	 * Construct a validator.
	 * 
	 * @param delegate (rewriter) An optional rewriter that is applied first;
	 * its result is merged with the validation result.
	 */
	public QueryValidator(QueryRewriter2 delegate) {

		this.delegate = delegate;

		schemaStack = new Stack<>();

	}

	@Override
	public void setHandler(SchemaAccess config) {

		if (delegate != null) {

			delegate.setHandler(config);

		}

		if (config instanceof Connection2) {

			connection = (Connection2) config;

		}

	}

	@Override
	public Cursor rewriteQuery(QueryRef request) throws Exception {

		return rewriteUpdate(new DefaultStatement(connection, request));

	}

	@Override
	public Cursor rewriteUpdate(QueryStatement statement) throws Exception {

		synchronized (lock) {

			QueryRef request = statement.getRef();
			Cursor result = null;

			if (delegate != null) {

				result = delegate.rewriteUpdate(statement);

			}

			// Only a QUERY is validated. Other kinds return the delegate's cursor, or a complete
			// empty cursor when there is no delegate.
			if (request.getKind() != AbstractStatement.QUERY) {

				if (result != null) {

					return result;

				}

				// Return empty cursor for other query kinds.
				return new EmptyCursor(CompletionStatus.Complete);

			}

			// Objects already reported by the delegate are skipped.
			knownObjects = collectKnown(result);
			ExprParser sql = request.getSql();
			ValidationState state = new ValidationState();

			if (sql.getQuery() != null) {

				AbstractLoadStatement query = sql.getQuery();

				// When the request has no query, the fresh ValidationState stays Complete, so only
				// the delegate's findings can lower the status.
				state = buildState(query);

			}

			// Merge our findings and delegated results.
			return mergeResult(state, result);

		}

	}

	@Override
	public Cursor rewriteSelect(QueryRef request) throws Exception {

		if (delegate != null) {

			return delegate.rewriteSelect(request);

		}

		return new EmptyCursor(CompletionStatus.Complete);

	}

	private Cursor mergeResult(ValidationState state, Cursor result) {

		// A delegate result that is Complete adds nothing. Otherwise its items, clauses, extra and
		// status are copied in, and the delegate's status overwrites ours even if ours is worse.
		if (result != null && result.getStatus() != CompletionStatus.Complete) {

			List items = result.getItems();

			if (items != null) {

				for (Object item : items) {

					state.addItem(item);

				}

			}

			Hashtable clauses = result.getClauses();

			if (clauses != null) {

				Enumeration keys = clauses.keys();

				while (keys.hasMoreElements()) {

					ClauseType key = (ClauseType) keys.nextElement();
					List clauseItems = (List) clauses.get(key);

					// Creates the clause entry even when the delegate's list is null, so the
					// clause key still shows up in the merged cursor.
					state.ensureClause(key);

					if (clauseItems != null) {

						for (Object item : clauseItems) {

							state.addToClause(item, key);

						}

					}

				}

			}

			state.setExtra(result.getExtra());
			state.setStatus(result.getStatus());

			return state;

		}

		return state;

	}

	private ValidationState buildState(AbstractLoadStatement query) throws Exception {

		ValidationState result = new ValidationState();
		result.setTable(query);
		// Pushes a null frame so this query level loads its own schema. The finally pops it even
		// on an exception, which keeps the stack balanced for nested subselects.
		schemaStack.push(null);

		try {

			scanStatement(query, result);

		} finally {

			schemaStack.pop();

		}

		return result;

	}

	private void scanStatement(AbstractLoadStatement query, ValidationState result) throws Exception {

		if (query instanceof SetOperationQuery) {

			SetOperationQuery glued = (SetOperationQuery) query;

			// Both branches of a set operation are scanned as separate levels, and then this
			// query's own parts are scanned as well.
			result.mergeFrom(buildState(glued.getLeft()));
			result.mergeFrom(buildState(glued.getRight()));

		}

		for (Column column : query.getColumns()) {

			// Plain column references are always allowed in the select list, unless DISTINCT is
			// set.
			if (isKnown(column) || allowColumn(column, result)) {

				continue;

			}

			result.setStatus(CompletionStatus.Partial);
			result.addToClause(column, ClauseType.SelectListItem);

		}

		if (query.isDistinctSet()) {

			// With DISTINCT, even plain column references must pass checkColumn, so a string-typed
			// column becomes partial.
			for (Column column : query.getColumns()) {

				if (isKnown(column) || checkColumn(column, result)) {

					continue;

				}

				result.setStatus(CompletionStatus.Partial);
				result.addToClause(column, ClauseType.SelectListItem);

			}

		}

		if (query instanceof SelectNode) {

			for (Expression table = ((SelectNode) query).getFromTables(); table != null;
					table = table.getPredicate() == null ? null : table.getPredicate().getTable()) {

				if (isKnown(table) || checkTableRef(table, result)) {

					continue;

				}

				result.setStatus(CompletionStatus.Partial);
				result.addToClause(table, ClauseType.SubSelect);

			}

		} else {

			Expression table = query.getSchema();

			if (!isKnown(table) && !checkTableRef(table, result)) {

				result.setStatus(CompletionStatus.Partial);
				result.addToClause(table, ClauseType.SubSelect);

			}

		}

		ColumnList where = query.getSortItems();

		if (where != null) {

			for (Join join : (ColumnList<Join>) where) {

				if (isKnown(join) || checkJoin(join, result)) {

					continue;

				}

				// A failed join downgrades to None, not Partial. A later setStatus(Partial) in
				// this scan may still overwrite it.
				result.setStatus(CompletionStatus.None);
				result.addToClause(join, ClauseType.Join);

			}

		}

		Condition filter = query.getParameters();

		if (filter != null) {

			if (!checkPredicate(filter, ClauseType.Where, result)) {

				result.setStatus(CompletionStatus.Partial);
				// The WHERE clause is reported as the marker rather than as the whole condition.
				// Failing comparisons may already have added their own entries.
				result.addToClause(WHERE_MARKER, ClauseType.Where);

			}

		}

		ColumnList group = query.getGroupByItems();

		if (group != null) {

			for (Expression2 grouping : (ColumnList<Expression2>) group) {

				if (isKnown(grouping) || checkGrouping(grouping, result)) {

					continue;

				}

				result.setStatus(CompletionStatus.Partial);
				result.addToClause(grouping, ClauseType.Grouping);

			}

		}

		ColumnList order = query.getOrderBy();

		if (order != null) {

			for (OrderByItem item : (ColumnList<OrderByItem>) order) {

				if (isKnown(item) || checkOrderBy(item, result)) {

					continue;

				}

				result.setStatus(CompletionStatus.Partial);
				result.addToClause(item, ClauseType.OrderBy);

			}

		}

		if (query instanceof SelectNode && ((SelectNode) query).getHaving() != null) {

			if (!checkHaving(((SelectNode) query).getHaving(), result)) {

				result.setStatus(CompletionStatus.Partial);
				// HAVING is only flagged as an empty clause entry. Failing items inside it were
				// already added by checkPredicate.
				result.ensureClause(ClauseType.Having);

			}

		}

	}

	/**
	 * Returns false when a column cannot be rewritten. Aggregates fail if any column of a
	 * star-expanded table was reported by the delegate. Search functions always fail. Column
	 * references fail when the schema types them as strings.
	 */
	private boolean checkColumn(Column column, ValidationState result) throws Exception {

		if (column instanceof FunctionExpression) {

			FunctionExpression function = (FunctionExpression) column;

			if (isAggregate(function)) {

				for (Expression2 expression : function.getArguments()) {

					if (expression instanceof StarExpression) {

						Expression table = ((StarExpression) expression).getTable();

						// An unqualified star, as in COUNT(*), resolves to the FROM table of the
						// current query.
						if (table == null) {

							table = result.getTable().getSchema();

						}

						ColumnArrayMetadata metadata = lookupTable(table, result.getTable());

						if (metadata != null) {

							for (int i = 0; i < metadata.size(); i++) {

								if (isKnown(metadata.getItem(i))) {

									return false;

								}

							}

						}

						continue;

					}

					if (expression instanceof Column) {

						// Only the first Column argument of an aggregate decides the result.
						// Arguments after it are never checked.
						return checkColumn((Column) expression, result);

					}

				}

			} else if (isSearchFunction(function)) {

				return false;

			}

		} else if (column instanceof ConstantExpression) {

			Expression2 wrapped = column.getValueExpression();

			if (wrapped instanceof WrappedValue) {

				return checkSubselect(((WrappedValue) wrapped).getWrapped(), column, result);

			}

		} else if (column instanceof ColumnRef) {

			ColumnSpec info = lookupColumn(column, result.getTable());

			if (info != null && isStringType(info.getDataType())) {

				return false;

			}

		}

		return true;

	}

	private boolean allowColumn(Column column, ValidationState result) throws Exception {

		if (column instanceof ColumnRef) {

			return true;

		}

		return checkColumn(column, result);

	}

	private boolean checkTableRef(Expression expression, ValidationState result) throws Exception {

		if (expression != null) {

			if (expression.getSubQuery() != null && !checkSubselect(expression.getSubQuery(), expression, result)) {

				return false;

			}

			if (expression.getParent() != null) {

				return checkPredicate(expression.getPredicate().getCondition(), ClauseType.Join, result);

			}

		}

		return true;

	}

	private boolean checkJoin(Join join, ValidationState result) throws Exception {

		if (join != null) {

			return checkPredicate(join.getCondition(), ClauseType.Join, result);

		}

		return true;

	}

	private boolean checkPredicate(Expression2 predicate, ClauseType location, ValidationState result) throws Exception {

		if (predicate instanceof LogicalCondition) {

			LogicalCondition cast = (LogicalCondition) predicate;
			boolean validLeft = checkPredicate(cast.getLeft(), location, result);
			boolean validRight = checkPredicate(cast.getRight(), location, result);

			return validLeft && validRight;

		}

		if (predicate instanceof BooleanExpression) {

			BooleanExpression cast = (BooleanExpression) predicate;

			if (hasPartialPredicate(cast.getExpression(), location, result)) {

				result.setStatus(CompletionStatus.Partial);
				result.addToClause(cast, location);
				return false;

			}

		} else if (predicate instanceof ExistsCondition) {

			ExistsCondition cast = (ExistsCondition) predicate;

			if (!checkSubselect(cast.getQuery(), cast, result)) {

				result.setStatus(CompletionStatus.Partial);
				result.addToClause(cast, location);
				return false;

			}

		} else if (predicate instanceof ConstantPredicate) {

			ConstantPredicate cast = (ConstantPredicate) predicate;

			if (checkSubquery(cast, result)) {

				result.setStatus(CompletionStatus.Partial);
				result.addToClause(cast.getQuery(), location);
				return false;

			}

		} else if (predicate instanceof ComparisonPredicate) {

			ComparisonPredicate cast = (ComparisonPredicate) predicate;
			boolean validLeft = checkExpression(cast.getLeft(), result);
			boolean validRight = checkExpression(cast.getRight(), result);

			if (validLeft && validRight) {

				return true;

			}

			result.setStatus(CompletionStatus.Partial);

			// Outside WHERE, the comparison itself is reported.
			if (location != ClauseType.Where) {

				result.addToClause(cast, location);

			} else {

				// In WHERE only negating comparisons are reported themselves, others as the marker.
				ComparisonOperator op = cast.getOperator();

				if (op == ComparisonOperator.NOT_EQUAL || op == ComparisonOperator.NOT_IN
						|| op == ComparisonOperator.DISTINCT_FROM) {

					result.addToClause(cast, location);

				} else {

					result.addToClause(WHERE_MARKER, location);

				}

			}

			return false;

		}

		return true;

	}

	private boolean checkExpression(Expression2 expression, ValidationState result) throws Exception {

		if (expression instanceof Column) {

			return checkColumn((Column) expression, result);

		}

		if (expression instanceof WrappedValue) {

			WrappedValue cast = (WrappedValue) expression;
			return checkSubselect(cast.getWrapped(), cast, result);

		}

		return true;

	}

	/**
	 * Returns true when some part is partial, and records each failing leaf under location.
	 * Unknown node types count as partial, which is the opposite of checkPredicate, where they are
	 * accepted.
	 */
	private boolean hasPartialPredicate(Expression2 predicate, ClauseType location, ValidationState result) throws Exception {

		if (predicate instanceof LogicalCondition) {

			LogicalCondition cast = (LogicalCondition) predicate;
			boolean hasLeft = hasPartialPredicate(cast.getLeft(), location, result);
			boolean hasRight = hasPartialPredicate(cast.getRight(), location, result);

			return hasLeft || hasRight;

		}

		if (predicate instanceof BooleanExpression) {

			BooleanExpression cast = (BooleanExpression) predicate;

			return hasPartialPredicate(cast.getExpression(), location, result);

		}

		if (predicate instanceof ExistsCondition) {

			ExistsCondition cast = (ExistsCondition) predicate;

			if (!checkSubselect(cast.getQuery(), cast, result)) {

				result.addToClause(cast, location);
				return true;

			}

			return false;

		}

		if (predicate instanceof ConstantPredicate) {

			ConstantPredicate cast = (ConstantPredicate) predicate;

			if (!checkSubquery(cast, result)) {

				return false;

			}

			result.addToClause(cast.getQuery(), location);
			return true;

		}

		if (predicate instanceof ComparisonPredicate) {

			ComparisonPredicate cast = (ComparisonPredicate) predicate;
			boolean validLeft = checkExpression(cast.getLeft(), result);
			boolean validRight = checkExpression(cast.getRight(), result);

			if (validLeft && validRight) {

				return false;

			}

			result.addToClause(cast, location);

			return true;

		}

		return true;

	}

	/**
	 * Returns true when the subquery predicate cannot be rewritten, which is the inverse sense of
	 * the other check methods.
	 */
	private boolean checkSubquery(ConstantPredicate queryPredicate,
			ValidationState result) throws Exception {

		AbstractLoadStatement query = queryPredicate.getQuery();
		Expression2 expression = queryPredicate.getExpression();

		if ((expression instanceof Column && !checkColumn((Column) expression, result)) ||
				hasUnresolved(query) ||
				!checkSubselect(query, query, result)) {

			return true;

		}

		return false;

	}

	private boolean checkHaving(Condition filter, ValidationState result) throws Exception {

		if (filter != null && !checkPredicate(filter, ClauseType.Having, result)) {

			return false;

		}

		return true;

	}

	private boolean checkOrderBy(OrderByItem order, ValidationState result) throws Exception {

		if (order != null) {

			Expression2 expression = order.getExpression();

			if (expression instanceof Column && !checkColumn((Column) expression, result)) {

				return false;

			}

		}

		return true;

	}

	private boolean checkGrouping(Expression2 grouping, ValidationState result) throws Exception {

		if (grouping != null && grouping instanceof Column && !checkColumn((Column) grouping, result)) {

			return false;

		}

		return true;

	}

	private ColumnArrayMetadata lookupTable(Expression table, AbstractLoadStatement query) throws Exception {

		if (connection == null) {

			return null;

		}

		// The top frame belongs to the query currently being scanned. The first lookup loads its
		// schema and swaps it in for the null placeholder, and later lookups at this level reuse
		// it.
		Hashtable tables = schemaStack.peek();

		if (tables == null) {

			tables = connection.getColumnMetadata(query);

			schemaStack.pop();
			schemaStack.push(tables);

		}

		if (table == null) {

			table = query.getSchema();

		}

		// Table keys are matched in lower case, so "Orders" and "orders" resolve to the same
		// entry.
		if (tables.containsKey(table.getDisplayName().toLowerCase())) {

			return (ColumnArrayMetadata) tables.get(table.getDisplayName().toLowerCase());

		}

		return null;

	}

	private ColumnSpec lookupColumn(Column column, AbstractLoadStatement query) throws Exception {

		if (connection == null) {

			return null;

		}

		Hashtable tables = schemaStack.peek();

		if (tables == null) {

			tables = connection.getColumnMetadata(query);

			schemaStack.pop();
			schemaStack.push(tables);

		}

		ColumnSpec info = null;
		Expression table = column.getTable();

		if (table == null) {

			table = query.getSchema();

		}

		if (tables.containsKey(table.getDisplayName().toLowerCase())) {

			info = ((ColumnArrayMetadata) tables.get(table.getDisplayName().toLowerCase())).findColumn(column.getName());

		}

		return info;

	}

	private boolean isAggregate(Column expression) {

		if (expression != null) {

			String name = expression.getName();

			for (String item : AGGREGATE_NAMES) {

				if (StringUtils.matchesName(name, item)) {

					return true;

				}

			}

		}

		return false;

	}

	private boolean isSearchFunction(Column expression) {

		if (expression != null) {

			String name = expression.getName();

			for (String item : SEARCH_NAMES) {

				if (StringUtils.matchesName(name, item)) {

					return true;

				}

			}

		}

		return false;

	}

	private boolean isStringType(int sqlType) {

		return (sqlType == Types.VARCHAR || sqlType == Types.CHAR || sqlType == Types.LONGVARCHAR
				|| sqlType == Types.CLOB);

	}

	/**
	 * Objects the delegate already reported count as valid, so they are not reported twice.
	 * Otherwise the subselect's findings are merged into result.
	 */
	private boolean checkSubselect(AbstractLoadStatement query, Object owner, ValidationState result) throws Exception {

		if (isKnown(query) || isKnown(owner)) {

			return true;

		}

		ValidationState state = buildState(query);
		result.mergeFrom(state);

		return state.isComplete();

	}

	private boolean isKnown(Object queryObject) {

		return queryObject != null && knownObjects != null && knownObjects.contains(queryObject);

	}

	private boolean hasUnresolved(AbstractLoadStatement query) throws Exception {

		if (connection == null || query == null) {

			return false;

		}

		ValidationState result = new ValidationState();

		result.setTable(query);
		// Uses its own stack frame and a throwaway state, so only the true/false result escapes,
		// not any findings.
		schemaStack.push(null);

		try {

			for (Column column : query.getColumns()) {

				if (!checkColumn(column, result)) {

					return true;

				}

			}

		} finally {

			schemaStack.pop();

		}

		return false;

	}

	/**
	 * Gathers every non-null item and clause entry of the delegate cursor. Returns an empty set
	 * for a null cursor.
	 */
	private HashSet<Object> collectKnown(Cursor result) {

		HashSet<Object> known = new HashSet<>();

		if (result == null) {

			return known;

		}

		List items = result.getItems();

		if (items != null) {

			for (Object item : items) {

				if (item != null) {

					known.add(item);

				}

			}

		}

		Hashtable clauses = result.getClauses();

		if (clauses != null) {

			Enumeration keys = clauses.keys();

			while (keys.hasMoreElements()) {

				ClauseType key = (ClauseType) keys.nextElement();
				List clauseItems = (List) clauses.get(key);

				if (clauseItems != null) {

					for (Object item : clauseItems) {

						if (item != null) {

							known.add(item);

						}

					}

				}

			}

		}

		return known;

	}

	/**
	 * Cursor that accumulates findings. It starts Complete, and any setStatus call replaces the
	 * status outright, with no ranking between Partial and None.
	 */
	static class ValidationState extends EmptyCursor {

		private AbstractLoadStatement table;

		public ValidationState() {

			super(CompletionStatus.Complete);

		}

		public AbstractLoadStatement getTable() {

			return table;

		}

		public void setTable(AbstractLoadStatement table) {

			this.table = table;

		}

		public boolean isComplete() {

			return getStatus() == CompletionStatus.Complete;

		}

		public void ensureClause(ClauseType location) {

			Hashtable clauses = getClauses();

			if (clauses == null) {

				clauses = new Hashtable();

				setClauses(clauses);

			}

			if (!clauses.containsKey(location)) {

				clauses.put(location, new ArrayList());

			}

		}

		public void addToClause(Object queryObject, ClauseType location) {

			ensureClause(location);

			// A null object still creates the clause entry, as used for HAVING, but adds no item.
			if (queryObject == null) {

				return;

			}

			List items = (List) getClauses().get(location);

			// Each object appears at most once per clause and once in the flat item list.
			if (!items.contains(queryObject)) {

				items.add(queryObject);
				addItem(queryObject);

			}

		}

		public void addItem(Object queryObject) {

			List items = getItems();

			if (items == null) {

				items = new ArrayList();

				setItems(items);

			}

			if (!items.contains(queryObject)) {

				items.add(queryObject);

			}

		}

		public void mergeFrom(ValidationState result) {

			// A Complete child never raises this state back, but a non-complete child overwrites
			// it even if this state is worse.
			if (result.getStatus() != CompletionStatus.Complete) {

				setStatus(result.getStatus());

			}

			List items = result.getItems();

			if (items != null) {

				for (Object item : items) {

					addItem(item);

				}

			}

			Hashtable clauses = result.getClauses();

			if (clauses != null) {

				Enumeration keys = clauses.keys();

				while (keys.hasMoreElements()) {

					ClauseType key = (ClauseType) keys.nextElement();
					List clauseItems = (List) clauses.get(key);

					ensureClause(key);

					if (clauseItems != null) {

						for (Object item : clauseItems) {

							addToClause(item, key);

						}

					}

				}

			}

		}

	}
}
