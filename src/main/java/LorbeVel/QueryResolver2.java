package LorbeVel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/**
 * Resolves columns and builds execution trees for select statements.
 */
public class QueryResolver2 extends ParentNode<QueryContext3> {

	private ColumnNodeMap columnMap = new ColumnNodeMap();
	private ServiceContext2 context;
	private boolean whereApplied = false;
	private static HashSet<String> aggregateFunctions = new HashSet<String>();
	private static HashSet<String> windowFunctions = new HashSet<String>();

	static {
		aggregateFunctions.add(AggregateFunction.AVG_NAME.toUpperCase());
		aggregateFunctions.add(AggregateFunction.MEDIAN_NAME.toUpperCase());
		aggregateFunctions.add(AggregateFunction.COUNT_NAME.toUpperCase());
		aggregateFunctions.add(AggregateFunction.COUNT_BIG_NAME.toUpperCase());
		aggregateFunctions.add(AggregateFunction.MIN_NAME.toUpperCase());
		aggregateFunctions.add(AggregateFunction.MAX_NAME.toUpperCase());
		aggregateFunctions.add(AggregateFunction.SUM_NAME.toUpperCase());
		aggregateFunctions.add(AggregateFunction.VAR_NAME.toUpperCase());
		aggregateFunctions.add(AggregateFunction.STDEV_NAME.toUpperCase());
		aggregateFunctions.add(AggregateFunction.STDEVP_NAME.toUpperCase());
		aggregateFunctions.add(AggregateFunction.VARP_NAME.toUpperCase());
		aggregateFunctions.add(AggregateFunction.STRING_AGG_NAME.toUpperCase());
		aggregateFunctions.add("_@@@PIVOT_AGGREGATION@@@_".toUpperCase());

		windowFunctions.add(AggregateFunction.SUM_NAME.toUpperCase());
		windowFunctions.add(AggregateFunction.MIN_NAME.toUpperCase());
		windowFunctions.add(AggregateFunction.MAX_NAME.toUpperCase());
		windowFunctions.add(AggregateFunction.AVG_NAME.toUpperCase());
		windowFunctions.add(AggregateFunction.MEDIAN_NAME.toUpperCase());
		windowFunctions.add(AggregateFunction.VAR_NAME.toUpperCase());
		windowFunctions.add(AggregateFunction.VARP_NAME.toUpperCase());
		windowFunctions.add(AggregateFunction.STDEV_NAME.toUpperCase());
		windowFunctions.add(AggregateFunction.STDEVP_NAME.toUpperCase());
		windowFunctions.add(AggregateFunction.COUNT_NAME.toUpperCase());
		windowFunctions.add(AggregateFunction.COUNT_BIG_NAME.toUpperCase());
		windowFunctions.add(AggregateFunction.RANK_NAME.toUpperCase());
		windowFunctions.add(AggregateFunction.DENSE_RANK_NAME.toUpperCase());
		windowFunctions.add(AggregateFunction.ROW_NUMBER_NAME.toUpperCase());
		windowFunctions.add(AggregateFunction.NTILE_NAME.toUpperCase());
		windowFunctions.add(AggregateFunction.PERCENT_RANK_NAME.toUpperCase());
		windowFunctions.add(AggregateFunction.LAG_NAME.toUpperCase());
	}

	/** Creates a resolver for the specified statement. */
	QueryResolver2(QueryContext3 payload, ServiceContext2 context, AbstractDatabaseCatalog statement,
			ParentNode<QueryContext3> parent) {
		super(payload, statement, parent);
		// initialize() runs before the context field is assigned, so anything it triggers sees a
		// null context.
		initialize();
		this.context = context;
	}

	/**
	 * Returns true if specified parameter is a known aggregate function.
	 * 
	 * @param functionName
	 *            the function name.
	 * @return true if specified parameter is a known aggregate function.
	 */
	public static boolean isAggregateFunction(String functionName) {
		return functionName != null && aggregateFunctions.contains(functionName.toUpperCase());
	}

	/**
	 * Returns true if specified parameter is a known windowed function.
	 * 
	 * @param functionName
	 *            the function name.
	 * @return true if specified parameter is a known windowed function.
	 */
	public static boolean isWindowFunction(String functionName) {
		return functionName != null && windowFunctions.contains(functionName.toUpperCase());
	}

	/**
	 * Returns true if specified parameter is a time window function.
	 * 
	 * @param func
	 *            the function expression.
	 * @return true if specified parameter is a time window function.
	 */
	public static boolean isTimeWindow(FunctionExpression func) {
		final String funcName = func.getFunctionName();
		return QueryUtils.equalsIgnoreCase(funcName, "TumblingWindow")
				|| QueryUtils.equalsIgnoreCase(funcName, "HoppingWindow");
	}

	public static void throwAmbiguousColumn(String name, Expression from) throws Exception {
		String tblName = "";
		if (from != null && !QueryUtils.isEmpty(from.getAlias()))
			tblName = from.getAlias();
		else if (from != null && !QueryUtils.isEmpty(from.getPath()))
			tblName = from.getPath();
		throw ErrorFactory2
				.create(new DataSourceException(393217, "Ambiguous column name '" + name + "' for '" + tblName + "'"));
	}

	private static void throwStarMisplaced(Expression3 node) throws Exception {
		QueryNode query = node == null ? null : node.getParent();
		if (query != null)
			while (query.getParent() != null)
				query = query.getParent();
		throw ErrorFactory2.create(new DataSourceException(393217, "* cannot be put into " + "clause " + query.getName()));
	}

	private static void throwUnknownColumn(Expression3 node, Exception cause) throws Exception {
		String name = node == null ? ".." : node.getColumnName();
		QueryNode query = node == null ? null : node.getParent();
		if (query != null) {
			while (query.getParent() != null)
				query = query.getParent();
			throw ErrorFactory2.createWithCause(cause,
					new DataSourceException(393217, "Unknown column name '" + name + "'" + "in " + query.getName()));
		} else {
			throw ErrorFactory2
					.createWithCause(cause, new DataSourceException(393217, "Unknown column name '" + name + "'"));
		}
	}

	private static void throwNotInGroupBy(String invalidColumn, String expression, String clause) throws Exception {
		StringBuilder buffer = new StringBuilder();
		if (expression.length() == 0) {
			buffer.append("Column or expression '").append(invalidColumn);
			buffer.append("' is invalid in the ").append(clause).append(" clause because it");
		} else {
			buffer.append("Expression '").append(expression);
			buffer.append("' is invalid in the ").append(clause).append(" clause because ");
			buffer.append("column or expression '").append(invalidColumn);
		}
		buffer.append(" is not contained in either an aggregate function or the GROUP BY clause.");
		throw ErrorFactory2.create(new DataSourceException(393217, buffer.toString()));
	}

	/** Creates binding associations for the select items. */
	private void mergeColumnMaps(ColumnNodeMap topMap, ColumnNodeMap bottomMap, int primaryOrder) throws Exception {
		// verify if we have prior nodes
		if (topMap == null)
			return;

		// resolve columns or add them
		ArrayList<Expression3> foreignNodes = new ArrayList<Expression3>();
		for (QueryContext2 contexts : topMap.values()) {
			for (Expression3 node : contexts.getNodes()) {
				foreignNodes.add(node);
			}
		}

		int orderAlias;
		for (Expression3 node : foreignNodes) {
			String name = node.getColumnName();
			String tblName = node.getFromItem().getName();
			if (name.equals("*")) // Wildcard, replace *
			{
				orderAlias = node.getContext().getOrder(node);
				// The virtual * node is removed from the parent map once, before it expands.
				topMap.removeColumnNode(node); // remove virtual
				for (QueryContext2 contexts : bottomMap.values()) {
					// An ambiguous bucket under a wildcard fails the whole query rather than
					// picking one source.
					if (contexts.isAmbiguous()) // Check if ambiguous
						throwAmbiguousColumn(node.getColumnName(), node.getFromItem());
					for (Expression3 found : contexts.getNodes()) {
						if (found.isHidden())// filter out hidden nodes
							continue;
						// For each bucket only the first non-hidden node replaces the wildcard,
						// and orderAlias advances by one per bucket. For a star at index 5 with
						// three columns, this gives 5, 6, 7.
						topMap.addColumnNode(found.getOrdinal(), orderAlias++, found);
						break;
					}
				}
			} else {
				// The key is the from-item name joined to the column name by a dot, matched
				// without regard to case by the map's comparator.
				String key = tblName + "." + name;
				if (bottomMap.containsKey(key)) // exact match
				{
					QueryContext2 contexts = bottomMap.get(key);
					if (contexts.isAmbiguous()) // Check if ambiguous
						throwAmbiguousColumn(node.getColumnName(), node.getFromItem());
					for (Expression3 found : contexts.getNodes()) {
						if (found.isHidden())// filter out hidden nodes
							continue;
						// Every non-hidden node in the bucket is bound in turn, so the last one
						// bound wins.
						node.setPosition(found.getPosition());
						node.setKeyIndex(found.getKeyIndex());
					}
				}
			}
		}

		// add hidden nodes based on prior column order
		for (QueryContext2 contexts : bottomMap.values()) {
			for (Expression3 node : contexts.getNodes()) {
				if (!node.isHidden()) // for hidden nodes only.
					continue;
				// Hidden nodes go to the parent with order -1. computeOrder then places them at
				// Integer.MAX_VALUE.
				topMap.addColumnNode(node.getOrdinal(), -1, node);
			}
		}
	}

	private void bindNode(Expression3 node) throws Exception {
		Preconditions.check(node.getFromItem() != null);
		columnMap.addColumnNode(countDepth(), -1, node);
	}

	private Expression3 resolveSingleMatch(Expression3 node, List<Expression> from) throws Exception {
		Preconditions.check(node != null);
		Preconditions.check(node.getFromItem() != null);

		Expression from1 = node.getFromItem();
		// Compound, namespaced or anonymous qualifiers are kept as written.
		if (!from1.isSimple() || from1.hasNamespace() || from1.isAnonymous())
			return node; //not simple 

		List<Expression> matches = new ArrayList<Expression>();
		for (Expression from2 : from) {
			for (Expression from3 : expandFromItem(from2)) {
				if (QueryUtils.equalsIgnoreCase(from1.getName(), from3.getName())
						|| QueryUtils.equalsIgnoreCase(from1.getName(), from3.getAlias()))
					matches.add(from3);
			}
		}
		// The qualifier is replaced only when exactly one expanded from item matches by name or
		// alias. Zero matches or several matches leave the node unchanged.
		if (matches.size() == 1)
			node.setFromItem(matches.get(0)); // allow super qualifier

		return node;
	}

	/** Binds a column node to its from item. */
	protected void resolveColumn(Expression3 node, List<Expression> from) throws Exception {
		Preconditions.check(node != null);
		Preconditions.check(node.isLeaf() || !QueryUtils.isEmpty(node.getColumnName()));

		if (node.getFromItem() == null) {
			String name = node.getColumnName();
			// An empty from list means no column can resolve.
			if (from.size() == 0)
				throwUnknownColumn(node, null);
			else if (from.size() > 1 && !node.hasSource()) {
				// A wildcard over several from items is cloned once for each expanded leaf item.
				// The original node itself is never bound.
				if (name.equalsIgnoreCase("*")) // wildcard
				{
					// select all items from all from items
					// replace our node with one for each from item
					for (Expression fromItem : from) {
						for (Expression fromItemResolved : expandFromItem(fromItem)) {
							Expression3 copy = node.withCurrentContext();
							copy.setFromItem(fromItemResolved);
							bindNode(copy);
						}
					}
					return;
				} else // explicitly selected column must exist in one table
				{
					// An unqualified column with several sources falls back to the payload default
					// table. Without one it is reported as ambiguous.
					Expression topmost = getPayload().getRowSetFactory();
					if (topmost == null)
						throwAmbiguousColumn(name, null);
					node.setFromItem(topmost);
				}
			} else {
				node.setFromItem(from.get(0));
			}
		}
		bindNode(node);
	}

	/** Creates alias table for source tables. */
	private static void indexByName(Expression item, Hashtable<String, Expression> index) {
		// The walk follows the join chain. Nested joins are indexed recursively, and only leaf
		// aliases are stored, lower-cased.
		while (item != null) {
			// populate hashtable
			Expression child = item.getParent();
			if (child != null) // work on subquery
			{
				indexByName(child, index);
			} else {
				String prfxName = item.getAlias();
				if (!QueryUtils.isEmpty(prfxName))
					index.put(prfxName.toLowerCase(), item);
			}
			// try next item or subclause
			Join clause = item.getPredicate();
			item = clause == null ? null : clause.getTable();
		}
	}

	/** Flattens join trees into list to resolve columns look up. */
	private static List<Expression> flattenJoins(List<Expression> from) {
		List<Expression> flatten = new ArrayList<Expression>();
		for (int i = 0; i < from.size(); i++) {
			Expression item = from.get(i);
			if (item.getParent() != null)
				collectLeaves(item.getParent(), flatten);
			else
				flatten.add(item);
		}
		return flatten;
	}

	/**
	 * This walk mirrors indexByName: nested joins are flattened recursively and only leaves are
	 * collected, in join order.
	 */
	private static void collectLeaves(Expression item, List<Expression> leaves) {
		while (item != null) {
			// populate list
			Expression child = item.getParent();
			if (child != null) // work on subquery
				collectLeaves(child, leaves);
			else
				leaves.add(item);
			// try next item or subclause
			Join clause = item.getPredicate();
			item = clause == null ? null : clause.getTable();
		}
	}

	/** Flattens join trees into list to resolve namespaces. */
	private static void prependLeaves(List<Expression> namespaces, Expression item) {
		// fold prefix next item and predicate items
		if (item.hasPredicate()) {
			Join join = item.getPredicate();
			prependLeaves(namespaces, join.getTable());
		}
		// fold prefix items first
		Expression prefix = item.getParent();
		if (prefix == null)
			namespaces.add(0, item);
		else
			prependLeaves(namespaces, prefix);
	}

	/**
	 * Returns a list with the leaf items of the join clause followed by the
	 * linked items.
	 */
	public static List<Expression> expandFromItem(Expression item) {
		List<Expression> expanded = new ArrayList<Expression>();
		// add prefix items
		if (item.getParent() != null)
			prependLeaves(expanded, item.getParent());
		else
			expanded.add(item); // non composite

		// add linked items
		JoinItem active = item.getLocation();
		// Linked items come after the join leaves, in chain order.
		while (active != null) {
			expanded.add(active.toExpression());

			active = active.getNext();
		}

		return expanded;
	}

	/** Builds the execution node for a column or function clause. */
	private Clause buildClause(Column clause, QueryNode parent, boolean resolveColumns, List<Expression> from)
			throws Exception {
		if (clause instanceof TerminalNode) // simple column statement.
			return new ColumnInfoStatement((TerminalNode) clause, parent, clause.getAlias());

		if (clause instanceof FunctionExpression) {
			// transform to aggregate node (virtual function)
			Clause result;
			FunctionExpression func = (FunctionExpression) clause;

			String name = func.getFunctionName();
			if (name != null)
				name = name.toUpperCase();

			boolean isExpressionArg0 = false;
			// Only names in neither function set reach the special markers and the scalar path. A
			// name in both sets counts as an aggregate or window function.
			if (!isAggregateFunction(name) && !isWindowFunction(name)) {
				if (QueryUtils.equalsIgnoreCase(name, "_@@@UNPIVOT@@@_")) {
					result = new UnpivotNode(func, parent);
				} else if (QueryUtils.equalsIgnoreCase(name, "_@@@PIVOT@@@_")) {
					result = new PivotNode(func, parent);
				} else if (QueryUtils.equalsIgnoreCase(name, "DISTINCT")) {
					result = new DistinctOperator(func, parent);
				} else if (QueryUtils.equalsIgnoreCase(name, RowValue.ROW_VALUE_TAG)) {
					result = new RowValue(name, parent, getPayload());
				} else if (QueryUtils.equalsIgnoreCase(name, CrossApplyTableValueFunction.typeName)) {
					result = new CrossApplyTableValueFunction(name, parent, getPayload());
				} else if (QueryUtils.equalsIgnoreCase(name, "CASE")) {
					// CASE is no registered function: the engine's ExpressionPlanner evaluates it.
					result = FunctionNodeFactory.create(getContext(), func, getPayload().getTableInfo(), parent);
				} else {
					// xapi scalar function
					SettingsProvider2 resolver = getPayload().getTableInfo();
					FunctionResolver functions = resolver.getFunctions(getContext());
					BoundFunction function = functions.resolve(func);
					Preconditions.check(function != null);

					// A client function needs no source check. Only time windows are rewritten
					// here, to their window specification.
					if (function == null || function.isBuiltIn()) // client
																		// function
					{
						if (isTimeWindow(func)) {
							WindowFunction win = (WindowFunction) WindowFunction.createWindowOperator(func, parent);
							func = win.getWindowSpec();
						}
					} else // server side function
					{
						// resolve and scroll aggregate cursor.
						Expression aggregate = resolveAggregateItem(func, resolveColumns, from);

						// A server-side function whose arguments come from one source that
						// supports the function becomes a cursor over that source. The
						// provider's functions belong to no single source, so any source that
						// the resolver finds the function for supports it.
						if (aggregate != null && functions.getFunction(func.getName()) != null) {
							// aggregate cursor with resolved source
							return new SourceFunctionColumn(false, func, parent, aggregate);
						}

						SqlFunction fi = null;
						try {
							// A lookup failure is treated like a missing function, so it ends in
							// the same "not supported" error.
							fi = functions.getFunction(name);
						} catch (Exception e) {
							// treated as an unknown function
						}
						int actual = func.getArguments().size();
						// The function must exist and accept the given number of arguments.
						// Otherwise it is rejected as unsupported server-side.
						if (fi == null || fi.getMinArgs() > actual || fi.getMaxArgs() < actual) {
							throw ErrorFactory2.create(new DataSourceException(393220,
									"Statement clause with server-side function is not supported: " + Database.createDefault()
											.toSql(func)));
						}
					}

					if (isTimeWindow(func)) {
						result = WindowFunction.createWindowOperator(func, parent);
						func = ((WindowFunction) result).getWindowSpec();
					} else {
						result = FunctionNodeFactory.create(getContext(), func, resolver, parent);
					}
				}
			} else {
				// An aggregate directly under another aggregate is rejected.
				if (parent != null && parent.isAggregate())
					throw ErrorFactory2.create(new DataSourceException(393217,
							"Cannot perform an aggregate function on an expression containing an aggregate"));
				WindowSpec windowDef = func.getDefaultValue();
				if (windowDef != null) {
					if (!isWindowFunction(name))
						throw ErrorFactory2.create(new DataSourceException(393220,
								"Window function '" + name + "' is not supported."));
					// An OVER window is accepted only when the parent is correlated and is not
					// HAVING, aggregate or DISTINCT. A null parent is accepted.
					if (parent != null
							&& (!parent.isCorrelated() || parent.isHaving() || parent.isAggregate() || parent.isDistinct()))
						throw ErrorFactory2.create(new DataSourceException(393217,
								"Function with the OVER window is valid only " + "in the SELECT list or in the ORDER BY clause."));
					// windowed select function
					result = new WindowedSelect(func, windowDef.getFrame(), parent);
				} else {
					if (isWindowFunction(name)) {
						// A pure ranking function such as RANK requires OVER. Functions that are
						// also aggregates fall through to aggregation.
						if (!isAggregateFunction(name))
							throw ErrorFactory2.create(new DataSourceException(393217,
									"Window function '" + name + "' requires OVER clause.")); //ranking function missing over clause
						if (AggregateRewriter2.hasSlicedAggregate(getPayload())) {
							// resolve and scroll aggregate cursor.
							Expression aggregate2 = resolveAggregateItem(func, resolveColumns, from);
							// A sliced aggregate is read from a cursor only when its arguments
							// come from one source that has no subquery.
							if (aggregate2 != null && !aggregate2.hasSubQuery()) {

								return new SourceFunctionColumn(true, func, parent, aggregate2);
							}
						}
					}

					// startsWith is used so that the pivot marker matches with suffixes. The name
					// is already upper-cased.
					if (name.startsWith("_@@@PIVOT_AGGREGATION@@@_")) {
						result = new PivotAggregationNode(func, parent);
					} else {
						result = new AggregateNode(func, parent);
					}
				}
			}

			for (Expression2 param : func.getArguments()) {
				// create nested functions and columns
				Clause first = isExpressionArg0 ? null : result;
				result.replaceChild(null, buildExpression(param, null, first, null, resolveColumns, from));
			}

			// build order dependent functions.
			if (func.getDefaultValue() != null && result instanceof OrderContext) {
				applyOrderBy(func.getDefaultValue(), (OrderContext) result, from);
			}

			return result;
		}

		Expression2 expr = clause.getExpression();

		if (expr != null)
			return buildExpression(expr, clause.getAlias(), parent, null, resolveColumns, from);

		if (clause instanceof ColumnRef) // derived alias
		{
			Expression from1;
			from1 = clause.getTable();

			if (clause instanceof WildcardMatcher2 && from1 != null && from1.getAlias() != null
					&& from1.getAlias().startsWith("NESTED_QUERY_mq1234567890")) {
				return new NestedQueryRef(0, clause.getName(), from1);
			}

			ColumnReference result = new ColumnReference(clause, parent, from1);

			// Single-match qualifier lookup is skipped for wildcards and for sources whose alias
			// is distinct.
			if (!(clause instanceof WildcardMatcher2) && from1 != null && !from1.hasDistinctAlias())
				return resolveSingleMatch(result, from);
			else
				return result;
		}

		throw ErrorFactory2.create(new DataSourceException(393220, "Not supported clause: " + clause.getName()));
	}

	/*
	 * Returns the single source the function parameters originate from, or
	 * null.
	 */
	private Expression resolveAggregateItem(FunctionExpression func, boolean resolveColumns, List<Expression> from)
			throws Exception {

		HashMap<String, Expression> sources = new HashMap<String, Expression>();
		for (Expression2 param : func.getArguments()) {
			Clause node = buildExpression(param, func.getAlias(), null, null, resolveColumns, from);
			collectColumnNames(node, sources);
		}

		// Exactly one distinct source alias identifies the source. Keys are upper-case aliases, so
		// aliases that differ only in case count as one.
		if (sources.size() == 1) {
			for (Expression item : sources.values()) {
				return item;
			}
		}

		// A function with no column arguments over a single table uses that table as its source.
		if (sources.size() == 0 && from.size() == 1) {
			// expression only select list
			return from.get(0);
		}

		return null;
	}

	/* Creates distinct from clause */
	private Clause buildDistinctClause(BinaryExpression clause, QueryNode parent, List<Expression> from) throws Exception {
		BinaryExpression comparison = clause;
		SettingsProvider2 resolver = getPayload().getTableInfo();
		Clause result = FunctionNodeFactory.create(getContext(), clause, resolver, parent);

		// A negated expression maps to NOT DISTINCT FROM, and the normal form maps to DISTINCT
		// FROM.
		ComparisonOperator op = comparison.isNegated() ? ComparisonOperator.NOT_DISTINCT_FROM
				: ComparisonOperator.DISTINCT_FROM;
		ComparisonPredicate compare = new ComparisonPredicate(comparison.getLeft(), op, comparison.getRight());
		Clause conditionClause = (WhereClause) buildExpression(compare, null, result, null, false, from);
		result.replaceChild(null, conditionClause);
		return result;
	}

	/* Applies sort order that depends on expression */
	private void applyOrderBy(WindowSpec windowFrame, OrderContext orderNode, List<Expression> from) throws Exception {

		ColumnList<Expression2> lstPartOn = windowFrame.getPartitionItems();
		// The order list is cloned because the partition items are prepended to it below. The
		// window specification itself is not changed.
		ColumnList<OrderByItem> lstOrderBy = (ColumnList<OrderByItem>) windowFrame
				.getOrderItems().clone();

		// evaluate conditions to determine if order by is redundant
		// ignore ordinal order by & order by must follow partitions.
		if (!orderNode.canStream() && lstOrderBy != null && lstOrderBy.size() > 0 && lstPartOn != null
				&& lstPartOn.size() == lstOrderBy.size()) {
			boolean isRedundant = true;
			for (int i = 0; i < lstOrderBy.size(); i++) {
				// check if order matches partitions.
				OrderByItem item = lstOrderBy.get(i);
				if (item.getMetadata() != SortOrder.Asc) {
					isRedundant = false;
					break; // all ascending order
				}
				Expression2 expr0 = lstPartOn.get(i);
				Expression2 expr1 = item.getExpression();
				if (!(expr0 instanceof Column) || !(expr1 instanceof Column)) {
					isRedundant = false;
					break;
				}
				Column col0 = (Column) expr0;
				Column col1 = (Column) expr1;
				if (!QueryUtils.equalsIgnoreCase(col0.getName(), col1.getName())) {
					isRedundant = false; // case different column names
					break;
				}
				if (!QueryUtils.equalsIgnoreCase(col0.getSchemaName(), col1.getSchemaName())) {
					isRedundant = false; // case different schema names
					break;
				}
			}

			if (isRedundant) {
				lstOrderBy = null;
			}
		}

		// unroll order to include partitions; a function that streams takes the partitions alone
		// as its order, so it runs over each partition's rows in read order
		if (lstOrderBy != null && (lstOrderBy.size() > 0 || orderNode.canStream()) && lstPartOn != null) {
			// Partitions are inserted at index 0 in reverse order, so they keep their original
			// order ahead of the sort keys. With PARTITION BY p1, p2 ORDER BY o1, the result is
			// p1, p2, o1.
			for (int i = lstPartOn.size() - 1; i >= 0; i--) {
				Expression2 param = lstPartOn.get(i);
				lstOrderBy.add(0, new OrderByItem(param, SortOrder.Asc, true, true));
			}
		}

		// The result replaces whereApplied for the whole resolver, so the last window function
		// built decides the flag.
		whereApplied = resolveOrderAndGroup(lstPartOn, lstOrderBy, from, null, orderNode, true);
	}

	/** Collects function source references. */
	private void collectColumnNames(QueryNode node, HashMap<String, Expression> sources) throws Exception {
		if (node.getChildren() != null) {
			for (QueryNode child1 : node.getChildren()) {
				collectColumnNames(child1, sources);
			}
		}
		if (node instanceof Expression3) {
			Expression from = ((Expression3) node).getFromItem();
			if (from != null) {
				String alias = from.getAlias();
				// Constant marker aliases are ignored so that literals are not counted as a
				// source.
				if (alias != null && !alias.equalsIgnoreCase(AbstractValueNode.CONST_MARKER))
					sources.put(alias.toUpperCase(), from);
			}
		}
	}

	/** Builds execution tree from specified condition. */
	private Clause buildCondition(Condition where, String alias, QueryNode parent, Join join, boolean resolveColumns,
			List<Expression> from) throws Exception {
		if (where instanceof LogicalCondition) {
			LogicalExpressionNode node = new LogicalExpressionNode((LogicalCondition) where, parent, join, resolveColumns);
			node.setLeft(buildExpression(((LogicalCondition) where).getLeft(), null, node, null, resolveColumns, from));
			node.setRight(buildExpression(((LogicalCondition) where).getRight(), null, node, null, resolveColumns, from));
			return node;
		} else if (where instanceof ComparisonPredicate) {
			WhereClause node = new WhereClause((ComparisonPredicate) where, parent, join, resolveColumns);
			Expression2 leftItem = ((ComparisonPredicate) where).getLeft();
			Expression2 rightItem = ((ComparisonPredicate) where).getRight();
			// A comparison missing one side compares the other side to boolean true.
			if (leftItem == null && rightItem != null)
				leftItem = new ColumnExpression(ValueType.BOOLEAN, "true");
			if (rightItem == null && leftItem != null)
				rightItem = new ColumnExpression(ValueType.BOOLEAN, "true");
			Clause left = buildExpression(leftItem, null, node, null, resolveColumns, from);
			Clause right = buildExpression(rightItem, null, node, null, resolveColumns, from);
			node.setLeft(left);
			node.setRight(right);
			return node;
		} else if (where instanceof BooleanExpression) {
			BooleanNode bex = new BooleanNode((BooleanExpression) where, parent, join, resolveColumns);
			Clause expr = buildExpression(((BooleanExpression) where).getExpression(), null, bex, join, resolveColumns, from);
			bex.replaceChild(null, expr);
			return bex;
		} else if (where instanceof ExistsCondition) {
			AbstractLoadStatement subQuery = ((ExistsCondition) where).getSubquery();
			List<SubqueryExpr> outerRefs = resolveSubqueryColumns(subQuery, from);
			WrappedValue wrap = new WrappedValue(subQuery);
			return new MultiRowSubquery(outerRefs, wrap, alias, parent, resolveColumns, context, getPayload());
		}

		throw ErrorFactory2
				.create(new DataSourceException(393220, "Expression is not supported by condition clause: " + where.toString()));
	}

	private List<SubqueryExpr> resolveSubqueryColumns(AbstractLoadStatement subQuery, List<Expression> from) throws Exception {
		// recursive call to resolve columns from subquery.
		QueryResolver2 innerResolver = new QueryResolver2(getPayload(), context, subQuery, null);
		ExprWalker walker = new ExprWalker(getPayload());
		walker.reset();
		// rebuild the expression tree of sub query
		innerResolver.visitAll(walker);

		List<SubqueryExpr> outerRefs = new ArrayList<SubqueryExpr>();
		Hashtable<String, Expression> internalTbl = new Hashtable<String, Expression>();
		indexByName(subQuery.getSchema(), internalTbl);
		List<Expression> flatten = flattenJoins(from);

		for (Expression external : flatten) {
			String alias = external.getAlias();
			// Aliases are lower-cased to match the keys written by indexByName.
			if (!QueryUtils.isEmpty(alias))
				alias = alias.toLowerCase();
			// An outer table with the same alias and name as one inside the subquery is hidden by
			// the inner one, so it adds no outer reference.
			if (alias != null && internalTbl.containsKey(alias) && QueryUtils.equalsIgnoreCase(external.getName(), internalTbl.get(alias).getName()))
				continue;
			// Outer references are found by the original alias, as the walker records them.
			List<Expression3> nodes = walker.walk(external.getAlias());
			for (Expression3 outer : nodes) {
				outerRefs.add(new SubqueryExpr(outer, external));
			}
		}
		return outerRefs;
	}

	private void prepareSubquery(AbstractLoadStatement subQuery) {
		if (subQuery instanceof SelectNode) {
			// add dummy table - source enumerator
			if (subQuery.getSchema() == null) {
				subQuery.setSchema(Expression.builder("#dummy").build());
			}
			return;
		}
		if (subQuery instanceof SetOperationQuery) {
			prepareSubquery(((SetOperationQuery) subQuery).getLeft());
			prepareSubquery(((SetOperationQuery) subQuery).getRight());
		}
	}

	/** Builds the execution tree for an expression. */
	private Clause buildExpression(Expression2 expr, String alias, QueryNode parent, Join join, boolean resolveColumns,
			List<Expression> from) throws Exception {
		// A missing expression is built as a SQL NULL literal.
		if (expr == null)
			expr = new ColumnExpression(SqlValue.nullValue());

		if (expr instanceof BinaryExpression) // DISTINCT FROM
			return buildDistinctClause((BinaryExpression) expr, parent, from);

		if (expr instanceof Column)
			return buildClause((Column) expr, parent, resolveColumns, from);

		if (expr instanceof Condition)
			return buildCondition((Condition) expr, alias, parent, join, resolveColumns, from);

		if (expr instanceof ColumnExpression) {
			return new BaseStatement((ColumnExpression) expr, parent, alias);
		}

		if (expr instanceof ArithmeticExpression) {
			// transform to calculate node (virtual function)
			return buildFunctionExpression((ArithmeticExpression) expr, alias, parent, resolveColumns, from);
		}

		if (expr instanceof CastExpression) {
			// CAST(x AS type(n, m)) follows the scalar function path as CAST(x, 'type', n, m).
			CastExpression cast = (CastExpression) expr;
			ColumnList<Expression2> params = new ColumnList<Expression2>();
			params.add(cast.getOperand());
			params.add(new ColumnExpression(ValueType.STRING, cast.getTargetType()));
			for (String argument : cast.getTypeArguments())
				params.add(new ColumnExpression(ValueType.NUMBER, argument));
			return buildClause(new FunctionExpression("CAST", alias, params), parent, resolveColumns, from);
		}

		if (expr instanceof WrappedValue) {
			final AbstractLoadStatement select = ((WrappedValue) expr).getWrapped();
			if (select instanceof SelectNode || select instanceof SetOperationQuery) {
				// add dummy table - source enumerator
				prepareSubquery(select);
				if (parent instanceof WhereClause && ((WhereClause) parent).isSubqueryPredicate()) {
					// optimization of In(<subquery>) on single column
					InListFilter.RownumRewriter rownum = new InListFilter.RownumRewriter(getPayload().getSchemaInfo(), from);
					// A single-column subquery becomes an IN list filter. Several columns use the
					// tuple filter together with the column count.
					int columns = select.createItems().size();
					return columns == 1
							? new InListFilter((WrappedValue) expr, alias, (WhereClause) parent, resolveColumns, context,
									getPayload(), rownum)
							: new InClauseFilter((WrappedValue) expr, alias, (WhereClause) parent, resolveColumns, context,
									getPayload(), rownum, columns);
				} else {
					List<SubqueryExpr> outerRefs = resolveSubqueryColumns(select, from);
					if (outerRefs != null && outerRefs.size() != 0) {
						// A correlated scalar subquery is guarded only when it has a parent node.
						boolean guarded = parent != null;
						return new ScalarSubQueryNode(guarded, outerRefs, (WrappedValue) expr, alias, parent, resolveColumns, context,
								getPayload());
					}
					return new ScalarSubquery((WrappedValue) expr, alias, parent, resolveColumns, context, getPayload());

				}
			}
		}

		if (expr instanceof CompositeTask) {
			return buildGroupExpression((CompositeTask) expr, alias, parent, join, resolveColumns, from);
		}

		throw ErrorFactory2
				.create(new DataSourceException(393220, "Expression is not supported: " + expr.toString()));
	}

	/** Resolves multiple or nested expressions. */
	private Clause buildGroupExpression(CompositeTask expr, String alias, QueryNode parent, Join join, boolean resolveColumns,
			List<Expression> from) throws Exception {
		Expression2[] steps = expr.getSteps();
		InSubqueryCriteria root = new InSubqueryCriteria(parent);
		for (Expression2 expression : steps) {
			Clause clause = buildExpression(expression, alias, root, join, resolveColumns, from);
			root.replaceChild(null, clause);
		}

		return root;
	}

	/** Rewrites an arithmetic expression as an EXPR function call. */
	private Clause buildFunctionExpression(ArithmeticExpression clause, String alias, QueryNode parent, boolean resolveColumns,
			List<Expression> from) throws Exception {
		ColumnList<Expression2> params = new ColumnList<Expression2>();
		// The arithmetic expression becomes EXPR(operatorName, left, right), so it follows the
		// scalar function path.
		params.add(new ColumnExpression(ValueType.STRING, clause.getSymbol()));
		params.add(clause.getLeft());
		params.add(clause.getRight());

		FunctionExpression calc = new FunctionExpression("EXPR", alias, params);

		return buildClause(calc, parent, resolveColumns, from);

	}

	/**
	 * Collects the column nodes of an expression tree; nodes that refer to a
	 * select list item are replaced by that item.
	 */
	protected ArrayList<Expression3> resolveSelectItems(QueryNode node, ColumnList<Column> selectList, Join join,
			boolean resolveColumns, List<Expression> from) throws Exception {
		ArrayList<Expression3> result = new ArrayList<Expression3>();
		if (node == null)
			return result;
		List<? extends QueryNode> children = node.getChildren();
		if (children != null) {
			// The children are copied to an array because replaceChild changes the list during the
			// walk.
			Clause[] nodes = children.toArray(new Clause[children.size()]);
			for (Clause child : nodes) {
				result.addAll(resolveSelectItems(child, selectList, join, resolveColumns, from));
			}
		}
		if (node instanceof Expression3 && !(node instanceof SubQueryNode)) {
			Expression3 column = (Expression3) node;
			int position = -1;
			if (selectList != null && column.isCorrelated() && column.isLeaf()) {
				// ordinal position of a top level order by item
				QueryNode parent = column.getParent();
				// Only a constant that sits directly under the top-level group counts as an
				// ordinal. A number inside an expression stays a literal.
				if (parent != null && parent.getParent() == null) {
					Expression2 expr = column.getSource();
					if (expr != null && expr.isConstant()) {
						SqlValue value = expr.getConstantValue();
						if (value != null && value.getValueType() == ValueType.NUMBER) {
							position = value.toInt(-1);
						}
					}
				}
				if (position >= 0) {
					// Ordinal positions are 1-based. 0 or a value above the select list size
					// throws. For example, ORDER BY 3 with two select items fails.
					if (position == 0 || position > selectList.size()) {
						throw ErrorFactory2.create(new DataSourceException(393217,
								"The ORDER BY position number " + position
										+ " is out of range of the number of items in the select list."));
					}
					// Converts the 1-based position to a 0-based list index.
					position--;
				}
			}
			if (position < 0 && (column.isCorrelated() || column.isHaving() || column.isDistinct())) {
				position = findSelectPosition(column, selectList);
			}
			if (position >= 0) {
				Column item = selectList.get(position);
				QueryNode parent = node.getParent();
				Clause replacement = buildExpression(item, item.getAlias(), parent, join, resolveColumns, from);
				if (parent != null) {
					parent.replaceChild(column, replacement);
				}
				// The replacement is walked again with a null select list, so a select item that
				// itself refers to an alias is not replaced a second time.
				return resolveSelectItems(replacement, null, join, resolveColumns, from);
			}
			result.add(column);
		}
		return result;
	}

	private Expression resolveFromItem(AbstractDatabaseCatalog statement, Expression item) {
		return resolveSourceFrom(statement, item);
	}

	private void processFrom(AbstractDatabaseCatalog statement, ArrayList<Expression> from) throws Exception {
		whereApplied = resolveOrderAndGroup(getSelectItems(statement), getOrderItems(statement), from, getFromSources(statement), null,
				whereApplied);
	}

	private ColumnList<Expression2> getSelectItems(AbstractDatabaseCatalog statement) throws Exception {
		return getFilterItems(statement);
	}

	private ColumnList<OrderByItem> getOrderItems(AbstractDatabaseCatalog statement) throws Exception {
		return getSortItems(statement);
	}

	private ColumnList<Column> getFromSources(AbstractDatabaseCatalog statement) throws Exception {
		return getSourceFields(statement);
	}

	private void collectFromItems(AbstractDatabaseCatalog statement, ArrayList<Expression> from) throws Exception {
		collectSelectedColumns(statement, from);
	}

	private void applyAliases(AbstractDatabaseCatalog statement, ExprWalker resolver) throws Exception {
		copyTableOptions(statement, resolver);
	}

	private void expandFromList(ArrayList<Expression> from) throws Exception {
		if (from.size() > 0)
			expandJoinChain(from);
	}

	private void resolveNestedRefs(ExprWalker resolver, ArrayList<Expression> from) throws Exception {
		resolveSubqueryRefs(resolver, from);
	}

	private void attachTable(ExprWalker resolver, ArrayList<Expression> from) throws Exception {
		resolver.setResults(collectSubqueryNodes(from, null));
	}

	private void processSourceTable(AbstractDatabaseCatalog statement, ArrayList<Expression> from) throws Exception {
		resolveSelectColumns(statement.createItems(), from);
	}

	/** Resolves sort or group by column. */
	private int findSelectPosition(Expression3 node, ColumnList<Column> selectList) throws Exception {
		// Without a select list there is nothing to match, and the method returns -1.
		if (selectList == null)
			return -1;

		String column = node.getColumnName();
		Expression alias = node.getFromItem();

		String prefix = alias == null ? null : alias.getAlias();

		int i = -1;
		int foundAt = -1;
		// find column index
		for (Column item : selectList) {
			i++;

			if (QueryUtils.equalsIgnoreCase(column, item.getAlias())) // alias
			{
				// When a qualifier is present, a select item whose source alias is set but differs
				// is skipped. An item with an equal alias is returned at once.
				if (prefix != null) {
					Expression from = item.getTable();
					if (from != null) {
						String test = from.getAlias();
						if (!QueryUtils.isEmpty(test)) {
							if (QueryUtils.equalsIgnoreCase(test, prefix)) // match
																			// on
																			// the
																			// alias
								return i;
							else
								continue;
						}
					}
				}
				// Two unqualified matches on the same alias are ambiguous.
				if (foundAt >= 0)
					throwAmbiguousColumn(column, alias);
				foundAt = i;
			}
		}
		return foundAt;
	}

	/** Resolves orderBy and groupBy items. */
	private boolean resolveOrderAndGroup(ColumnList<Expression2> selectList, ColumnList<OrderByItem> orderList, List<Expression> from, ColumnList<Column> sources,

			OrderContext skipGroupLevel, boolean whereApplied) throws Exception {
		boolean hasSelect = selectList != null && selectList.size() != 0;
		boolean hasOrder = orderList != null && orderList.size() != 0;

		if (!hasSelect && !hasOrder)
			return false;

		// Without a select list the ORDER BY cannot merge into a grouping, so the WHERE is treated
		// as applied.
		whereApplied = whereApplied || !hasSelect;

		ArrayList<Expression3> orderNodes = null;
		ArrayList<Expression3> groupNodes = null;
		ExpressionGroup filterBy = null;
		ExpressionGroup groupBy = null;

		if (orderList != null && orderList.size() > 0) {
			// apply order and determine group
			Hashtable<Clause, OrderByItem> lookup = new Hashtable<Clause, OrderByItem>();
			filterBy = new ExpressionGroup(null, orderList, skipGroupLevel);
			filterBy.setLookup(lookup);
			// create execution group based on order
			for (OrderByItem item : orderList) {
				// create execution tree
				Clause expr = buildExpression(item.getExpression(), null, filterBy, null, false, from);
				filterBy.replaceChild(null, expr);
				lookup.put(expr, item);
			}
			// resolve columns with this expression tree
			Iterator<Expression3> iterator = resolveSelectItems(filterBy, sources, null, false, from).iterator();
			// resolve columns
			while (iterator.hasNext())
				resolveColumn(iterator.next(), from);
			// scan and find group nodes of order by items
			orderNodes = resolveSelectItems(filterBy, null, null, false, from);
			for (Expression3 item : orderNodes) {
				if (item.isAggregate() || item.isSubquery()) {
					// One aggregate or subquery in ORDER BY is enough to stop merging order into
					// the select grouping.
					whereApplied = true; // clear where when there is order
											// by group
					break;
				}

			}
		}

		if (selectList != null && selectList.size() > 0) {
			// apply select and determine group
			groupBy = new ExpressionGroup(selectList, whereApplied ? null : orderList, skipGroupLevel);
			for (Expression2 item : selectList) {
				// create execution tree
				groupBy.replaceChild(null, buildExpression(item, null, groupBy, null, false, from));
			}
			// resolve columns with this expression tree
			Iterator<Expression3> iterator = resolveSelectItems(groupBy, sources, null, false, from).iterator();
			// resolve columns
			while (iterator.hasNext())
				resolveColumn(iterator.next(), from);
			// scan and find group nodes of select items
			groupNodes = resolveSelectItems(groupBy, null, null, false, from);
		}

		// merge execution point.
		if (skipGroupLevel == null && !whereApplied && orderNodes != null && groupNodes != null) {
			List<Clause> orderExpr = filterBy.getChildren();
			List<Clause> groupExpr = groupBy.getChildren();
			// ORDER BY items are matched from the last one backwards. Each matching select
			// expression is moved and the duplicate order columns are removed from the column map.
			for (int i = orderExpr.size() - 1; i >= 0; i--) {
				Clause node1 = orderExpr.get(i);
				boolean isMerged = false;
				for (int j = 0; j < groupExpr.size(); j++) {
					Clause node2 = groupExpr.get(j);
					// find nodes with the same expression
					if (node1.canMerge(node2, getPayload())) {
						isMerged = true;
						groupBy.addChild(node2); // move expression
						for (Expression3 child1 : resolveSelectItems(node1, null, null, false, from))
							columnMap.removeColumnNode(child1);
						filterBy.removeChild(node1);
						break;
					}
				}
				// A single ORDER BY item with no equal select expression ends merging and marks
				// WHERE as applied. Items already merged stay merged.
				if (!isMerged) {
					whereApplied = true;
					break;
				}
			}
		}

		// attach to parent order statements
		if (skipGroupLevel != null) {
			if (groupBy != null)
				skipGroupLevel.replaceChild(null, groupBy);
			if (filterBy != null)
				skipGroupLevel.replaceChild(null, filterBy);
		}
		return whereApplied;
	}

	/** Resolves the columns of a condition. */
	private void resolveCondition(Condition where, ArrayList<Expression> from, Join join, boolean resolveColumns, ColumnList<Column> sources)
			throws Exception {
		if (where == null)
			return;

		Clause whereNode = buildExpression((Expression2) where, null, null, join, resolveColumns, from);
		Iterator<Expression3> iterator = resolveSelectItems(whereNode, sources, join, resolveColumns, from).iterator();
		while (iterator.hasNext())
			resolveColumn(iterator.next(), from);
	}

	/*
	 * Validates that select, order by and having items are grouped or
	 * aggregated.
	 */
	private static void validateGroupBy(TreeMap<String, EntryCollection> sourceTreeNode, QueryContext3 payload) throws Exception {

		boolean isAggregate = false;

		HashSet<Clause> aggregates = new HashSet<Clause>();
		HashSet<Clause> ordering = new HashSet<Clause>();
		HashSet<Clause> scalars = new HashSet<Clause>();
		HashSet<Clause> groupby = new HashSet<Clause>();

		for (EntryCollection expressions : sourceTreeNode.values()) {
			for (Expression3 anchor : expressions.getEntries()) {
				isAggregate |= anchor.isAggregate();

				// A star is rejected in hidden or HAVING positions. Inside an aggregate it is also
				// rejected when the top node is an open aggregate sink.
				if (QueryUtils.equalsIgnoreCase(anchor.getColumnName(), "*")) {
					if (anchor.isHidden() || anchor.isHaving())
						throwStarMisplaced(anchor);
					if (anchor.isAggregate()) {
						QueryNode parent = anchor;
						while (parent.getParent() != null)
							parent = parent.getParent();
						if (parent instanceof ExpressionSink && parent.isAggregate() && !((ExpressionSink) parent).isClosed())
							throwStarMisplaced(anchor);
					}
				}

				if (anchor.isHaving()) {
					// A grouping node that is itself an aggregate is rejected.
					if (anchor.isAggregate()) // nested throws
						throw ErrorFactory2.create(new DataSourceException(393217, "Cannot use an aggregate in GROUP BY clause"));
					if (!anchor.isSubquery())
						addToSet(anchor, aggregates, false); // bubble up aggregate
															// 1
				} else if (anchor.isCorrelated()) {
					if (!anchor.isSubquery()) // exclude subquery from grouping
						addToSet(anchor, ordering, false); // bubble up order by
															// 2
				} else if (!anchor.isAggregate() && !anchor.isLeaf() && !isCorrelated(anchor)) { // exclude
																									// leaf
																									// nodes
					if (!anchor.isHidden()) // bubble up select items 3
						addToSet(anchor, scalars, true);
					else if (anchor.isDistinct())
						addToSet(anchor, groupby, false); // bubble up distinct
															// not having 4
				}
			}
		}

		// The SELECT and ORDER BY checks apply only when something aggregates. The HAVING set is
		// always checked.
		if (isAggregate || aggregates.size() > 0) {
			// Stars are expanded to real columns so that each one is checked against the grouping.
			HashSet<Clause> outside = replaceStars(scalars, payload);
			// select list not in aggregates
			checkOutsideAggregates(outside, aggregates, "SELECT list", payload);

			// order by items not in aggregates
			checkOutsideAggregates(ordering, aggregates, "ORDER BY", payload);
		}

		// having items not in aggregates
		checkOutsideAggregates(groupby, aggregates, "HAVING", payload);

	}

	private static boolean isCorrelated(Expression3 anchor) {
		return anchor instanceof SourceFunctionColumn && ((SourceFunctionColumn) anchor).isEnabled();
	}

	private static HashSet<Clause> replaceStars(HashSet<Clause> scalars, QueryContext3 payload) throws Exception {
		HashSet<Clause> result = null;
		for (Clause node : scalars) {
			if (!(node instanceof Expression3))
				continue;
			Expression3 vNode = (Expression3) node;
			if (!QueryUtils.equalsIgnoreCase(vNode.getColumnName(), "*"))
				continue;
			Expression from = vNode.getFromItem();
			if (from == null)
				continue;
			ArrayList<AbstractValueNode> nodes = null;
			if (from.hasSubQuery()) {
				final AbstractLoadStatement subQuery = from.getSubQuery();
				if (subQuery instanceof SelectNode) {
					nodes = expandStarColumns((SelectNode) subQuery, from, payload);
				}
			} else if (from.isSimple() && !from.hasNamespace() && !from.isAnonymous()) {
				ColumnSpec[] matches = payload.getTableInfo().findColumns(from.getPrefix(), from.getSuffix(), from.getName());
				if (matches != null && matches.length > 0) {
					nodes = new ArrayList<AbstractValueNode>();
					for (ColumnSpec col : matches) {
						nodes.add(new ColumnReference(col.getColumn(), from));
					}
				}
			}
			// A star whose columns cannot be determined stays in the set as is.
			if (nodes == null)
				continue;

			if (result == null) {
				result = new HashSet<Clause>();
				for (Clause item : scalars) {
					result.add(item);
				}
			}
			result.remove(vNode);
			for (AbstractValueNode newNode : nodes) {
				result.add(newNode);
			}
		}
		// The copy is made lazily. When no star expands, the input set is returned unchanged.
		return result == null ? scalars : result;
	}

	/*
	 * Expands wildcard items over subquery tables, returning individual column
	 * references. Returns null if the columns cannot be determined.
	 */
	private static ArrayList<AbstractValueNode> expandStarColumns(SelectNode subSelect, Expression fromRef, QueryContext3 payload)
			throws Exception {
		ColumnList<Column> selectList = subSelect.createItems();
		if (selectList == null)
			return null;
		ArrayList<AbstractValueNode> result = new ArrayList<AbstractValueNode>();
		for (Column column : selectList) {
			if (column instanceof WildcardMatcher2) {
				Expression inner = column.getTable();
				// Any inner wildcard that cannot be expanded makes the whole expansion null.
				if (inner == null)
					return null;
				ArrayList<AbstractValueNode> expanded = expandStarItem(inner, fromRef, payload);
				if (expanded == null)
					return null;
				for (AbstractValueNode node : expanded) {
					result.add(node);
				}
			} else {
				String effectiveAlias = column.getAlias();
				if (QueryUtils.isEmpty(effectiveAlias))
					effectiveAlias = column.getName();
				if (!QueryUtils.isEmpty(effectiveAlias)) {
					ColumnReference nr = new ColumnReference(effectiveAlias, fromRef);
					result.add(nr);
				}
			}
		}
		checkDuplicateNames(result);
		// An empty expansion is reported as null, the same as an unknown one.
		return result.size() == 0 ? null : result;
	}

	private static ArrayList<AbstractValueNode> expandStarItem(Expression innerFrom, Expression fromRef, QueryContext3 payload)
			throws Exception {
		if (innerFrom.hasSubQuery()) {
			final AbstractLoadStatement subQuery = innerFrom.getSubQuery();
			if (subQuery instanceof SelectNode) {
				return expandStarColumns((SelectNode) subQuery, fromRef, payload);
			}
		} else if (innerFrom.isSimple() && !innerFrom.hasNamespace() && !innerFrom.isAnonymous()) {
			ColumnSpec[] cols = payload.getTableInfo().findColumns(innerFrom.getPrefix(), innerFrom.getSuffix(), innerFrom.getName());
			if (cols != null && cols.length > 0) {
				ArrayList<AbstractValueNode> nested = new ArrayList<AbstractValueNode>();
				for (ColumnSpec ci : cols) {
					nested.add(new ColumnReference(ci.getColumn(), fromRef));
				}
				return nested;
			}
		}
		return null;
	}

	private static void checkDuplicateNames(ArrayList<AbstractValueNode> nodes) throws Exception {
		if (nodes == null)
			return;
		ArrayList<String> seen = new ArrayList<String>();
		for (AbstractValueNode vn : nodes) {
			String name = vn.getColumnName();
			if (QueryUtils.isEmpty(name))
				continue;
			for (String existing : seen) {
				// Names are compared without regard to case. A repeat, such as "ID" and "id", is
				// reported as ambiguous.
				if (QueryUtils.equalsIgnoreCase(existing, name))
					throwAmbiguousColumn(name, vn.getFromItem());
			}
			seen.add(name);
		}
	}

	private static void addToSet(Expression3 anchor, HashSet<Clause> result, boolean includeNested) {
		QueryNode topNode = anchor;
		QueryNode parent = topNode;
		// The walk climbs to the highest clause below the statement root. With includeNested it
		// stops early at a subquery and adds nothing.
		while (parent instanceof Clause) {
			// stop at loadStatement
			if (parent.getParent() == null)
				break;
			topNode = (Clause) parent;
			parent = parent.getParent();

			if (includeNested && parent instanceof SubqueryExpr)
				return; // stop at subquery
		}

		// For select items the parent of the top clause is added instead of the clause, when that
		// parent is a clause.
		result.add(includeNested && parent instanceof Clause ? (Clause) parent : (Clause) topNode); // include
																									// nested
																									// expressions
																									// unless
																									// aggregate

	}

	private static void checkOutsideAggregates(HashSet<Clause> scalars, HashSet<Clause> aggregates, String message,
			QueryContext3 payload) throws Exception {
		for (Clause column : scalars) {
			if (column.isAggregate() || column.isSubquery())
				continue;
			QueryNode wrongColumn = findUngroupedColumn(column, aggregates, payload);
			if (wrongColumn != null)
				throwNotInGroupBy(wrongColumn.getName(), column == wrongColumn ? "" : column.getName(), message);
		}
	}

	/*
	 * Finds first column not matching the query grouping or dependent on the
	 * root QueryNode.
	 */
	static QueryNode findUngroupedColumn(QueryNode node, HashSet<Clause> targets, QueryContext3 payload) throws Exception {
		// check if this or that is in the list
		for (QueryNode target : targets)
			if (node.canMerge(target, payload)) // node is grouped or part of
												// the desired group.
				return null;
		// if source is a subquery leaf, validation passed
		if (node.getParent() != null && node.getParent() instanceof SubQueryNode) {
			return null;
		}

		List<? extends QueryNode> children = node.getChildren();
		if (children != null) {

			// recurse children, looking for bad columns
			for (QueryNode child : children) {
				// Leaf and aggregate children are skipped. Only inner expressions are searched for
				// ungrouped columns.
				if (child.isLeaf()) // check if its a column like
					continue;
				if (child.isAggregate()) // check if its an aggregate
					continue;
				QueryNode wrong = findUngroupedColumn(child, targets, payload);
				if (wrong != null)
					return wrong;
			}
		} else {
			// return leaf nodes that don't match the desired group
			return node;
		}

		// nothing was found.
		return null;
	}

	/* Returns the column nodes grouped by source. */
	private TreeMap<String, EntryCollection> createRootNode() throws Exception {
		// get columns attached to this node
		TreeMap<String, EntryCollection> sourceTreeNode;
		sourceTreeNode = columnMap.getGroupedNodes();
		return sourceTreeNode;
	}

	private Condition addBoundCondition(Condition condition, TimeSpanSlicingMode window, boolean isStart) {

		DateTimeValue middle = isStart ? window.getStartTime() : window.getEndTime();
		// A slice without this bound adds no condition.
		if (middle == null)
			return condition;
		String fromTable = isStart ? window.getFromValue() : window.getToValue();
		ComparisonOperator mode = isStart ? ComparisonOperator.BIGGER_EQUAL : ComparisonOperator.SMALLER_EQUAL;
		Expression column = (Expression) window.getColumn();
		int t = middle.getKind();
		// Kind 0 maps to TIMESTAMP and kind 1 to DATE. Any other kind maps to TIME.
		int st = t == 0 ? java.sql.Types.TIMESTAMP
				: t == 1 ? java.sql.Types.DATE : java.sql.Types.TIME;
		ColumnExpression cv = new ColumnExpression(new SqlValue(st, middle, null));

		ComparisonPredicate clause = new ComparisonPredicate(new ColumnRef(column, fromTable), mode, new TerminalNode(cv));

		// create tracking condition to reflect change in the query
		window.addRestriction(cv);

		// Bounds are ANDed onto the existing condition. Each slice adds a lower bound (>=) and an
		// upper bound (<=).
		condition = condition == null ? clause
				: new LogicalCondition(condition, BoolOp.And, clause);

		return condition;
	}

	private Condition addBoundConditions(Condition condition, QueryContext3 payload) {
		// create bounds
		List<TimeSpanSlicingMode> ranges = payload.getPushdown().getMappings();
		if (ranges != null) {
			for (TimeSpanSlicingMode window : ranges) {
				condition = addBoundCondition(condition, window, true);
				condition = addBoundCondition(condition, window, false);
			}
		}
		return condition;
	}

	/**
	 * Creates list of execution nodes from specified statement.
	 * 
	 * @param result
	 *            the query builder.
	 * @param statement
	 *            the statement.
	 * @return the from items.
	 */
	@Override
	protected ArrayList<Expression> collectResults(ExprWalker result, AbstractDatabaseCatalog statement) throws Exception {
		// resolve select and order by clause
		ArrayList<Expression> from = super.collectResults(result, statement);

		// resolve joins if needs be
		expandFromList(from);

		// Select columns are resolved before WHERE, ORDER BY and grouping, so that those steps
		// find them in the column map.
		processSourceTable(statement, from);

		// Rebuild where clause.
		resolveCondition(addBoundConditions(statement.getParameters(), result.getContext()), from,
				null, false, null);
		processFrom(statement, from);
		collectFromItems(statement, from);
		applyAliases(statement, result);
		resolveNestedRefs(result, from);
		attachTable(result, from);
		return from;
	}

	/** Releases all pending resources. */
	@Override
	protected void clearItems(List<Visitor<QueryContext3>> children) {
		super.clearItems(children);
		columnMap.clear();
	}

	/**
	 * Binds execution node to cursor structure.
	 * 
	 * @param count
	 *            the primary order.
	 * @param result
	 *            the query builder.
	 */
	@Override
	protected void visitNode(int count, ExprWalker result) throws Exception {
		// Only a nested resolver has a parent map to fill. For the root resolver the null top map
		// makes mergeColumnMaps return at once.
		mergeColumnMaps(getVisitor() == null ? null : ((QueryResolver2) getVisitor()).columnMap, columnMap, count);
		// Validation must follow the merge so that wildcard replacements and hidden nodes are
		// already in the map when grouping is checked.
		validateGroupBy(createRootNode(), getPayload());
		result.setTargets(createRootNode(), whereApplied);
	}

	/** Resolves the root from item including the implicit joins. */
	@Override
	protected Expression resolveRoot(AbstractDatabaseCatalog statement) {
		return resolveFromItem(statement, super.resolveRoot(statement));
	}

	/** Resolves the columns of the select list. */
	protected void resolveSelectColumns(ColumnList<Column> nodes, ArrayList<Expression> from) throws Exception {
		for (Column node : nodes) {
			Clause clause = buildExpression(node, node.getAlias(), null, null, false, from);
			// scan expression tree
			Iterator<Expression3> iterator = resolveSelectItems(clause, null, null, false, from).iterator();
			// resolve columns
			while (iterator.hasNext())
				resolveColumn(iterator.next(), from);
		}
	}

	/** Gets the GROUP BY items. */
	protected ColumnList<Expression2> getFilterItems(AbstractDatabaseCatalog statement) throws Exception {
		SelectNode selectNode = (SelectNode) statement;
		return selectNode.getGroupBy();
	}

	/** Gets sorting expressions. */
	protected ColumnList<OrderByItem> getSortItems(AbstractDatabaseCatalog statement) throws Exception {
		SelectNode selectNode = (SelectNode) statement;
		return selectNode.getOrderBy();
	}

	/** Gets the statement items. */
	protected ColumnList<Column> getSourceFields(AbstractDatabaseCatalog statement) throws Exception {
		return statement.createItems();
	}

	/** Resolves the columns of the HAVING clause. */
	protected void collectSelectedColumns(AbstractDatabaseCatalog statement, ArrayList<Expression> from) throws Exception {
		SelectNode selectNode = (SelectNode) statement;
		resolveCondition(selectNode.getHaving(), from, null, true, statement.createItems());
	}

	/** Copies input attributes from the original query. */
	protected void copyTableOptions(AbstractDatabaseCatalog statement, ExprWalker result) throws Exception {
		SelectNode node = (SelectNode) statement;

		// associated select clause options
		result.setOrder(node.getGroupBy());
		result.setRows(node.getHaving());
	}

	/** Expands join clause to include external from related nodes. */
	protected void expandJoinChain(ArrayList<Expression> from) throws Exception {
		// Expansion requires exactly the root item. Each joined item is appended before its ON
		// condition is resolved, so the condition sees every table up to and including that item.
		Preconditions.check(from.size() == 1);

		Expression current;
		Join predicate = from.get(0).getPredicate();
		// build the join
		while (predicate != null) {
			current = predicate.getTable();
			from.add(current);
			// resolve columns based on join clause
			resolveCondition(predicate.getCondition(), from, predicate, false, null);
			predicate = current.getPredicate();
		}
	}

	/** Rebuild and resolve columns for table-valued function subquery. */
	protected void resolveSubqueryRefs(ExprWalker result, ArrayList<Expression> from) throws Exception {
		// Index 0 is the root and is never a cross-apply item.
		for (int i = 1; i < from.size(); i++) {
			final Expression inner = from.get(i);
			if (CrossApplyRewriter.hasCrossApplyPrefix(inner)) {
				List<SubqueryExpr> outerRefs1 = resolveSubqueryColumns(inner.getSubQuery(), from);
				// resolve columns for apply rewrite
				for (SubqueryExpr correlation : outerRefs1) {
					Expression3 nNode = correlation.getNode();
					// Detaching the correlation makes the outer node resolve against the outer
					// from list rather than inside the subquery.
					correlation.setParent(null); // ignore internal columns when
													// external resolves
					resolveColumn(nNode, from);
				}
				result.setSubQuery(inner.getSubQuery(), new ResultRows(outerRefs1));
			}
		}
	}

	/** Attach subquery scans to source catalog. */
	protected List<Container> collectSubqueryNodes(ArrayList<Expression> from, List<Container> result) throws Exception {
		for (Expression item : from) {
			// Only nested joins are scanned. Each nested join is resolved in a scope of its left
			// and right items.
			if (!item.hasParent())
				continue;
			ArrayList<Expression> scope = new ArrayList<Expression>();
			Expression parent = item.getParent();
			Join join = parent.getPredicate();
			scope.add(parent);
			scope.add(join.getTable());
			result = collectSubqueryNodes(scope, result);
			Clause c = buildExpression((Expression2) join.getCondition(), (String) null, (QueryNode) null, join, false, scope);
			// Only conditions that build to a container are collected. The list stays null until
			// the first one is found.
			if (c instanceof Container) {
				if (result == null)
					result = new ArrayList<Container>();

				result.add((Container) c);
			}
		}

		return result;
	}

	/** Builds join trees from the from list. */
	static Expression buildJoinChain(Expression primary, SelectNode node) {
		Expression current;
		Condition condition = node.getParameters();
		// The parser chains the FROM items (a comma list too) from the first one, so the list holds
		// that one item.
		ColumnList<Expression> lst = new ColumnList<Expression>();
		if (node.getSchema() != null)
			lst.add(node.getSchema());

		// An existing predicate or a single table means the primary item already describes the
		// whole source.
		if (primary.getPredicate() == null && lst.size() > 1) {
			// build the join
			current = lst.get(lst.size() - 1); // starting table
			// get tables in reverse order
			for (int i = lst.size() - 2; i >= 0; i--) {
				// build tier
				Join join = new Join(RowMode.INNER, current, condition);
				Expression from1 = lst.get(i);

				current = Expression.builder(from1.getPrefix(), from1.getSuffix(), from1.getName())
						.setAlias(from1.getAlias())
						.setPredicate(join)
						.setParent(null)
						.setSubQuery(from1.getSubQuery())
						.setNamespace(null)
						.setLocation(from1.getLocation())
						.setStep(from1.getStep()).build();
				// The WHERE condition goes only on the first join built, which links the last two
				// tables. Outer tiers get null.
				condition = null; // apply condition only once.
			}

			primary = current;
		}
		return primary;
	}

	/** Resolves the from item of the statement. */
	protected Expression resolveSourceFrom(AbstractDatabaseCatalog statement, Expression item) {
		return buildJoinChain(applyWithQueries(statement.getFilters(), item), (SelectNode) statement);
	}

	/** The FROM items named as a WITH query of the statement read its query, as a derived table; joins are kept. */
	private static Expression applyWithQueries(ColumnList<VisitableEntry> with, Expression item) {
		if (with == null || item == null)
			return item;
		Join join = item.getPredicate();
		if (join != null)
			join = new Join(join.getJoinType(), applyWithQueries(with, join.getTable()), join.getCondition(), join.getUsing(), join.getHint());
		return TableName.builderFrom(QueryResolver.applyAliases(with, item)).setPredicate(join).build();
	}

	class NestedQueryRef extends BaseStatement {

		private boolean resolving = false;

		public NestedQueryRef(int ordinal, String field, Expression from) {
			super(new ColumnExpression(new SqlValue(ValueType.UNKNOWN, field)), null, field, field);
			setKeyIndex(ordinal);
			setPosition(ordinal);
			setFromItem(from);
		}

		@Override
		public void resolve(QueryContext3 payload) throws Exception {
		}

		@Override
		public Row fetchValue(Target navigator) throws Exception {
			try {
				resolving = true;
				return super.fetchValue(navigator);
			} finally {
				resolving = false;
			}
		}

		@Override
		public boolean isLeaf() {
			// While fetchValue runs, this node reports itself as non-leaf and then reverts. The
			// flag is reset in finally, so an exception cannot leave it stuck.
			return !resolving;
		}

		@Override
		protected AbstractValueNode createCopy() throws Exception {
			return new NestedQueryRef(getKeyIndex(), getColumnName(), getFromItem());
		}

	}

	/** List of column nodes that share one source. */
	public class NodeList extends ArrayList<Expression3> implements EntryCollection {

		private int index = -1;

		@Override
		public List<Expression3> getEntries() {
			return this;
		}

		@Override
		public void addEntry(Expression3 item) {
			this.add(item);
		}
	}

	/** Column nodes indexed by their qualified name. */
	public class ColumnNodeMap extends TreeMap<String, QueryContext2> {

		/** cached grouping of the nodes by source path. */
		private TreeMap<String, EntryCollection> groupedCache = null;
		private int nextOrder = -1;

		/** Initializes the association dictionary. */
		public ColumnNodeMap() {
			super(new CaseInsensitiveComparator());
		}

		private int computeOrder(int alias, Clause node) {
			// Hidden, HAVING and correlated nodes always sort after every visible select item
			// because they get Integer.MAX_VALUE, whatever order was requested.
			if (node != null && (node.isHidden() || node.isHaving() || node.isCorrelated()))
				return Integer.MAX_VALUE;
			// A non-negative alias is an explicit position from the caller, used as is. Callers
			// pass -1 to request the next automatic slot.
			if (alias >= 0)
				return alias;
			// The first node without an explicit order gets 9999 (nextOrder starts at -1), the
			// next 19999, and so on. The 10000 gap leaves room between automatically ordered
			// nodes.
			nextOrder += 10000;
			return nextOrder;
		}

		/**
		 * Keys have the form alias.tableName, matched without regard to case.
		 */
		private String qualify(String anchor, String value) {
			return value + "." + anchor;
		}

		/** Registers a column node under its qualified name. */
		public void addColumnNode(int orderStart, int orderAlias, Expression3 node) throws Exception {
			String serial = qualify(node.getTableName(), node.getAlias());
			QueryContext2 context;
			if (containsKey(serial))
				context = get(serial);
			else {
				context = new QueryContext2();
				put(serial, context);
			}
			context.addNode(orderStart, computeOrder(orderAlias, node), node);
		}

		/** Removes a column node and drops its entry when it becomes empty. */
		public void removeColumnNode(Expression3 node) {
			QueryContext2 context = node.getContext();
			String serial = qualify(node.getTableName(), node.getAlias());

			Preconditions.check(context != null, "Associated node is not assigned");

			context.getNodes().remove(node);
			// An entry is dropped when its last node goes, so keys never point at empty buckets.
			if (context.getNodes().size() == 0)
				remove(serial); // dict of lists
			// Any removal invalidates the grouping cache so that the next getGroupedNodes rebuilds
			// it.
			groupedCache = null;
		}

		/**
		 * Returns the column nodes grouped by the path of their from item.
		 */
		public TreeMap<String, EntryCollection> getGroupedNodes() throws Exception {
			// The grouping is cached until the next removal.
			if (groupedCache != null)
				return groupedCache;

			TreeMap<String, EntryCollection> sourceTreeNode = new TreeMap<String, EntryCollection>(new CaseInsensitiveComparator());
			for (QueryContext2 context : values()) {
				for (Expression3 child : context.getNodes()) {
					Expression from = child.getFromItem();

					// Nodes are grouped by the path of their from item, without regard to case.
					String match = from.getPath();

					EntryCollection collection;
					if (sourceTreeNode.containsKey(match)) {
						// existing node
						collection = sourceTreeNode.get(match);
					} else {
						collection = new NodeList();
						sourceTreeNode.put(match, collection);
					}
					collection.addEntry(child);
				}
			}
			groupedCache = sourceTreeNode;
			return sourceTreeNode;
		}
	}
}
