package LorbeVel;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds an IN or IS [NOT] DISTINCT FROM list from the distinct keys a sub-query returns, capped
 * by a row limit unless a ROWNUM node sits above it.
 */
public class InListFilter extends SubQueryNode {

	private int rowLimit;
	private boolean collecting;
	private ResultSet2 query;
	private boolean eof;
	private boolean finished;
	private boolean checkLimit;
	private List<Row> keys = new ArrayList<>();
	private boolean preserveOrder;
	private boolean canModifyResult;
	private boolean canQueryNull;
	private final RownumRewriter rownum;
	/**
	 * Stays -1 unless the column id resolves to a valid IndexEntry.
	 */
	private int originalLimit = -1;

	InListFilter(WrappedValue value, String alias, WhereClause node, boolean shared, ServiceContext2 db, QueryContext3 chain, RownumRewriter rownumRewriter) {
		super(value, alias, node, shared, true, db, chain);
		this.rownum = rownumRewriter;
		preserveOrder = db.getLogger().isPreserveOrder();
		String column = widestColumn(node);
		if (column != null) {
			chain.registerSource(column, value, this);
		}
		this.rowLimit = db.getLogger().getRowLimit();
		// No row limit when an ancestor is a ROWNUM node.
		if (rowLimit != -1) {
			QueryNode baseNode = node.getParent();
			while (baseNode != null) {
				if (baseNode instanceof RownumNode) {
					rowLimit = -1;
					checkLimit = true;
					break;
				}
				baseNode = baseNode.getParent();
			}
		}
		originalLimit = fixedLimitOf(node);
		collecting = true;
		// Null keys only take part in IS [NOT] DISTINCT FROM filters.
		ComparisonOperator cmp = node.getOperator();
		canQueryNull = cmp.equals(ComparisonOperator.DISTINCT_FROM) || cmp.equals(ComparisonOperator.NOT_DISTINCT_FROM);
	}

	private String widestColumn(QueryNode node) {
		if (node == null) {
			return null;
		}
		List<Expression3> nodes = ExprWalker.collectExpressions(node);
		if (nodes.size() == 0) {
			return null;
		}
		String column = null;
		for (Expression3 rvalue : nodes) {
			SqlValue constant = rvalue.hasSource() ? rvalue.getSource().getConstantValue() : null;
			if (constant != null && constant.getValueType() == ValueType.NULL) {
				continue;
			}
			if (column == null) {
				column = rvalue.getExpression().getColumnName();
				continue;
			}
			if (!QueryUtils.equalsIgnoreCase(column, rvalue.getExpression().getColumnName())) {
				return null;
			}
		}
		return column;
	}

	private int fixedLimitOf(QueryNode node) {
		Object fixed = node instanceof WhereClause ? getRuntime().getProperties().get(((WhereClause) node).getColumnId()) : null;
		return fixed instanceof IndexEntry && ((IndexEntry) fixed).isValid() ? ((IndexEntry) fixed).getIndex() : -1;
	}

	private boolean resolveLimit(ResultSet2 result) throws Exception {
		// A limit of -2 is resolved from the result's row count; a count of 0 or less lifts the
		// limit, and the count never goes below originalLimit.
		if (rowLimit == -2) {
			int max = wrapResult(result);
			if (max <= 0) {
				rowLimit = -1;
			} else {
				// For example, with originalLimit 500 and a count of 120 the limit becomes 500.
				rowLimit = max < originalLimit ? originalLimit : max;
			}
		}
		return true;
	}

	// Whether null keys are added to the filter.
	protected boolean prepareQuery() {
		return canQueryNull;
	}

	protected RownumRewriter getRownumRewriter() {
		return rownum;
	}

	@Override
	public void resolve(QueryContext3 chain) throws Exception {
		super.resolve(chain);
	}

	@Override
	protected AbstractValueNode createPlan(WrappedValue value, String alias, QueryNode node, boolean shared, ServiceContext2 db, QueryContext3 chain) {
		return new InListFilter(value, alias, (WhereClause) node, shared, db, chain, rownum);
	}

	@Override
	protected boolean validateResult(ResultSet2 result) throws Exception {
		return result.getColumnCount() == 1;
	}

	@Override
	protected boolean isCacheStale(boolean freeze) {
		// The cached map counts as stale only while freezing and the cursor has neither been
		// parked nor run out.
		return freeze && !eof && !finished;
	}

	@Override
	protected StatementHandle executeQuery(AbstractLoadStatement node, Session context) throws Exception {
		StatementHandle result = super.executeQuery(node, context);
		boolean isQualified = false;
		rownum.rewriteLimit(result);
		canModifyResult = preserveOrder;
		String qualifier = getRuntime().getTableInfo().getProperty("TableWithNativeOrderForSlicingKeys");
		if (QueryUtils.isEmpty(qualifier)) {
			return result;
		}
		TableRef source = result.getQueryRef().getStatement().getQuery().getSchema();
		if (source == null) {
			return result;
		}
		// Keys keep their read order when the source is the configured table.
		isQualified = QueryUtils.equalsIgnoreCase(qualifier, source.getPath());
		canModifyResult |= isQualified;
		return result;
	}

	@Override
	protected ResultSet2 runSubQuery(boolean fetch, int threshold) throws Exception {
		// A parked cursor from an earlier batch is resumed instead of running the sub-query again.
		return query != null ? query : super.runSubQuery(fetch, threshold);
	}

	protected boolean isValidResult(ResultSet2 result) throws Exception {
		try {
			// Without a parked cursor an empty result is invalid; resolveLimit always returns
			// true, so only hasNext decides.
			if (query == null && !(result.hasNext() && resolveLimit(result))) {
				return false;
			}
			return true;
		} finally {
			// Runs even when the check throws; skipped when a ROWNUM ancestor turned the limit
			// off.
			if (!checkLimit) {
				rowLimit = getRuntime().computeThreadCount(rowLimit);
			}
		}
	}

	protected boolean withinLimit(int limit) {
		// While collecting, or with a limit of 0 or less, rows are read without a cap.
		return collecting || rowLimit <= 0 || limit < rowLimit;
	}

	protected void setCursor(boolean hasNext, ResultSet2 result) {
		// finished is set only when a fresh result ran dry; a cursor with rows left is kept in
		// query for the next call.
		finished = query == null && !hasNext;
		query = hasNext ? result : null;
		eof = true;
	}

	@Override
	protected Row buildResultNode(ResultSet2 result) throws Exception {
		if (result == null) {
			return null;
		}
		// The key width comes from the first result column.
		int width = result.getColumns()[0].getSize();
		boolean hasNext = false;
		SortedKeyMap set = new SortedKeyMap(width, getRuntime());
		int rowCount = 0;
		hasNext = isValidResult(result);
		while (hasNext && withinLimit(rowCount)) {
			++rowCount;
			Object value = result.getValue(0);
			IndexedValue2 row = new IndexedValue2(value, width, getRuntime().getTimeZone());
			// Duplicates are dropped by the map, so keys holds each value once in first-seen
			// order.
			boolean added = set.addKey(row);
			// New keys are also kept in read order when that order matters.
			if (canModifyResult && added) {
				keys.add(row);
			}
			hasNext = result.hasNext();
		}
		setCursor(hasNext, result);
		return set;
	}

	public boolean hasCachedCursor() {
		return query != null;
	}

	public boolean resetCursor(boolean discard) {
		eof = false;
		if (discard) {
			if (query != null) {
				try {
					query.close();
				} catch (Exception e) {
				}
			}
			query = null;
			return true;
		}
		return hasCachedCursor();
	}

	public String getSqlFilter(boolean freeze) throws Exception {
		return buildSqlClause(freeze);
	}

	public List<Expression3[]> getFilterExpressions(boolean freeze) throws Exception {
		return buildExpressions(freeze);
	}

	public List<Expression2[]> getInFilterValues(boolean freeze) throws Exception {
		try {
			SortedKeyMap map = (SortedKeyMap) evaluate(freeze);
			return map != null && map.size() != 0 ? buildInValues(map) : null;
		} finally {
			// Ordered keys are dropped after every call, so the next evaluation starts from an
			// empty list.
			keys.clear();
		}
	}

	protected List<Expression2[]> buildInValues(Row value) throws Exception {
		List<Expression2[]> keys = new ArrayList<Expression2[]>();
		String formatted;
		SortedKeyMap map = (SortedKeyMap) value;
		// Read order is used when it must be kept; otherwise the map's sorted order.
		Iterable<? extends Row> source = canModifyResult ? this.keys : map.keySet();
		for (Row row : source) {
			if (row.isNull() && !prepareQuery()) {
				continue;
			}
			formatted = getRuntime().getConverter(false).format(row.getRawValue());
			keys.add(new Expression2[] { new ColumnExpression(new SqlValue(ValueType.STRING, formatted)) });
		}
		return keys;
	}

	protected String buildSqlClause(boolean freeze) throws Exception {
		SortedKeyMap map = (SortedKeyMap) evaluate(freeze);
		if (map == null || map.size() == 0) {
			return null;
		}
		StringBuilder buf = null;
		ComparisonOperator op = ((WhereClause) getParent()).getOperator();
		String header = op.equals(ComparisonOperator.IN) ? "IN (" : op.equals(ComparisonOperator.NOT_DISTINCT_FROM) ? "IS NOT DISTINCT FROM (" : "IS DISTINCT FROM (";
		(buf = new StringBuilder()).append(header);
		String formatted;
		boolean next = false;
		// Marks the header end so a list with no written values can be told apart and returns
		// null.
		final int start = buf.length();
		for (Row row : map.keySet()) {
			if (row.isNull()) {
				if (prepareQuery()) {
					buf.append(next ? "," + "NULL" : "NULL");
					next = true;
				}
				continue;
			} else {
				formatted = getRuntime().getConverter(false).format(row.getRawValue());
				if (formatted != null) {
					// Single quotes are doubled so a value cannot end the SQL literal early.
					buf.append(next ? ",'" : "'").append(formatted.replace("'", "''")).append("'");
				}
			}
			next = next || formatted != null;
		}
		if (buf.length() == start) {
			return null;
		}
		buf.append(")");
		return buf.toString();
	}

	protected List<Expression3[]> buildExpressions(boolean freeze) throws Exception {
		SortedKeyMap map = (SortedKeyMap) evaluate(freeze);
		if (map == null || map.size() == 0) {
			return null;
		}
		BaseStatement exp;
		String formatted;
		List<Expression3[]> filters = new ArrayList<>();
		for (Row row : map.keySet()) {
			if (row.isNull()) {
				// Null keys never become expressions, whatever the operator.
				continue;
			}
			formatted = getRuntime().getConverter(false).format(row.getRawValue());
			exp = new BaseStatement(new ColumnExpression(new SqlValue(ValueType.STRING, formatted)), getParent(), getName());
			exp.resolve(getRuntime());
			filters.add(new Expression3[] { exp });
		}
		return filters.isEmpty() ? null : filters;
	}

	public boolean isOwnerOf(Object ctx) {
		return getSource() == ctx || (getSource() instanceof WrappedValue 
				&& ((WrappedValue) getSource()).getWrapped() == ctx);
	}

	public void enableCollect() {
		collecting = true;
	}

	public void disableCollect() {
		collecting = false;
	}

	@Override
	public void reset() throws Exception {
		// A parked cursor keeps the node's state; only closeCursor clears it before resetting.
		if (query != null) {
			return;
		}
		super.reset();
	}

	/*
	 * Closes the cached cursor, then resets.
	 */
	public void closeCursor() throws Exception {
		if (query != null) {
			try {
				query.close();
			} catch (Exception e) {
			}
			query = null;
		}
		reset();
	}

	/**
	 * Reads a row count from counting results, looking one level through a delegating filter;
	 * other results give 0.
	 */
	public static int wrapResult(ResultSet2 resultSet) throws Exception {
		if (resultSet instanceof CountResult) {
			return ((CountResult) resultSet).getCount();
		}
		if (resultSet instanceof CountableResult) {
			if (resultSet instanceof DelegatingFilter && ((DelegatingFilter) resultSet).getDelegate() instanceof CountResult) {
				return wrapResult(((DelegatingFilter) resultSet).getDelegate());
			}
			return ((CountableResult) resultSet).getCount();
		}
		return 0;
	}

	// Pushes the outer query's row window down into a simple sub-select
	// that reads the same table.
	public static class RownumRewriter {

		private SchemaAccess context;
		private List<? extends TableRef> sources;
		private ColumnSpec[] cols;
		private AbstractLoadStatement query;

		public RownumRewriter(ResultHandle rh, List<? extends TableRef> table) {
			this.query = rh.getQueryRef().getStatement().getQuery();
			this.context = rh.getSchemaAccess();
			this.sources = table;
		}

		// Returns true when the expression refers to anything but fixed-scale columns
		// of the source table, uses an aggregate, or its table cannot be resolved.
		private boolean usesRownum(Expression2 expression, boolean createTable) throws Exception {

			if (expression instanceof ColumnRef && createTable) {
				TableRef table = ((ColumnRef) expression).getTable();
				if (table == null) {
					if (sources.size() != 1) {
						return true;
					}
					table = sources.get(0);
				}
				if (cols == null) {
					cols = context.getColumns(table.getPrefix(), table.getSuffix(), table.getName());
					if (cols == null) {
						return true;
					}
				}
				for (ColumnSpec info : cols) {
					if (info.isFixedScale() && QueryUtils.equalsIgnoreCase(info.getTable(), table.getName())
							&& QueryUtils.equalsIgnoreCase(info.getColumn(), ((ColumnRef) expression).getName())) {
						return false;
					}
				}
				return true;
			} else if (expression instanceof CompositeTask) {
				for (Expression2 step : ((CompositeTask) expression).getSteps()) {
					if (usesRownum(step, createTable)) {
						return true;
					}
				}
			} else if (expression instanceof ArithmeticExpression) {
				return usesRownum(((ArithmeticExpression) expression).getLeft(), createTable)
						|| usesRownum(((ArithmeticExpression) expression).getRight(), createTable);
			} else if (expression instanceof FunctionExpression) {
				if (QueryResolver2.isAggregateFunction(((FunctionExpression) expression).getName())) {
					return true;
				}
				for (Expression2 arg : ((FunctionExpression) expression).getArguments()) {
					if (usesRownum(arg, createTable)) {
						return true;
					}
				}
			} else if (expression instanceof LogicalCondition) {
				return usesRownum(((LogicalCondition) expression).getLeft(), createTable)
						|| usesRownum(((LogicalCondition) expression).getRight(), createTable);
			} else if (expression instanceof ComparisonPredicate) {
				return usesRownum(((ComparisonPredicate) expression).getLeft(), createTable)
						|| usesRownum(((ComparisonPredicate) expression).getRight(), createTable);
			}
			return false;
		}

		private boolean isSimpleSelect(AbstractLoadStatement select, boolean allowAnyChecks) throws Exception {
			if (select == null || !(select instanceof SelectNode)) {
				return false;
			}
			if (select.supportsBatch() || select.supportsUpdates()) {
				return false;
			}
			if (!(select.getGroupByItems() == null || select.getGroupByItems().isEmpty())) {
				return false;
			}
			// no HAVING
			if (((SelectNode) select).getHaving() != null) {
				return false;
			}
			// no aggregates
			for (Column sc : select.getSelectList()) {
				if (usesRownum(sc, allowAnyChecks)) {
					return false;
				}
			}
			for (OrderByItem item : select.getOrderBy()) {
				if (usesRownum(item.getExpression(), false)) {
					return false;
				}
			}
			ColumnList list = ((SelectNode) select).getSelectColumns();
			return list != null && list.size() == 1;
		}

		// Only simple filters are supported.
		public void rewriteLimit(ResultHandle result) throws Exception {
			AbstractLoadStatement relation = result.getQueryRef().getStatement().getQuery();
			if (relation == null || relation.getLowerBound() != null || relation.getUpperBound() != null) {
				return;
			} else if (query.getLowerBound() == null) {
				return;
			} else if (!query.getOrderBy().isEmpty()) {
				return;
			}
			else if (isSimpleSelect(query, false) && isSimpleSelect(relation, true)) {
				// Both queries must read the same table.
				if (!QueryUtils.equalsIgnoreCase(query.getSchema().getSuffix(), relation.getSchema().getSuffix())
						|| !QueryUtils.equalsIgnoreCase(query.getSchema().getPrefix(), relation.getSchema().getPrefix())
						|| !QueryUtils.equalsIgnoreCase(query.getSchema().getName(), relation.getSchema().getName())) {
					return;
				}
				Condition filter = query.getParameters();
				if (filter == null) {
					return;
				}
				else if (!(filter instanceof ConstantPredicate) || ((ConstantPredicate) filter).getSubquery() != relation) {
					return;
				} else if (usesRownum(((ConstantPredicate) filter).getExpression(), true)) {
					return;
				}
				// A negative offset leaves the sub-query unchanged.
				int lower = query.getLowerValue();
				if (lower < 0) {
					return;
				}
				int upper = query.getUpperValue();
				// The sub-query bound covers offset plus page size, e.g. offset 20 and 10 rows
				// give 30.
				if (upper > 0) {
					lower += upper;
				}
				relation.setLowerBound(new ColumnExpression(new SqlValue(ValueType.NUMBER, String.valueOf(lower))));
			}
		}

	}

}
