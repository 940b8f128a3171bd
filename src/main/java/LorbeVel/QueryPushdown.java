package LorbeVel;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

/**
 * Sorts a parsed query's elements into clause levels from what the cursor reports, and decides
 * which clauses can be pushed down to the source. maxClause is the highest level that may still be
 * rewritten; it only ever moves down.
 */
public class QueryPushdown {

	public enum NestingLevel
	{
		/// The element is not contained in the expression.
		NotNested,
		/// The element is contained but not aggregated.
		Nested,
		/// The element is contained inside an aggregate function.
		Aggregated
	}
	
	/// Push permission level (includes allowed, forbidden and partial (meaning 
	/// that some of nested sub-parts can be pushed)).
	public enum PushPermission
	{
		/// Push is forbidden.
		Forbidden,
		/// Push can be partial - some (not all) nested sub-parts can be pushed.
		AllowedPartially,
		/// Push is allowed.
		Allowed
	}
	
	/// Current maximum level at which it is possible to rewrite expressions.
	private ClauseType maxClause = ClauseType.Full;
	/// Proposed classification of query expressions.
	private Hashtable<ClauseType, List<Object>> clauseLists = new Hashtable<ClauseType, List<Object>>();
	/// The root node of the query being processed.
	private Node query;
	/// The source object that was used to parse this query.
	private ExprParser source;
	/// Completion status reported by the cursor.
	private CompletionStatus pushdownMode = CompletionStatus.None;
	/// Indicates whether the cursor supplied its own classification
	/// of query elements.
	private boolean hasOriginalClauses;
	/// Information about sliced parts of the query.
	private Hashtable<Object, Object> sliceMap;
	/// Slicing modes registered per table alias.
	private Hashtable<String, TimeSpanSlicingMode> columnMappings;
	
	private MetadataResolver resolver;
	private ExecSettings options;
	private SettingsProvider2 settings;
	private boolean orderByPushed;
	private final ProcessListener environment;
	private Hashtable<String, String> aliasPairs;
	private HashSet<String> aliasKeys;
	private boolean groupingNeeded;
	
	
	public QueryPushdown(ExprParser source, SettingsProvider2 settings, ExecSettings options, ProcessListener environment) {
		this.query = source.parse();
		this.source = source;
		this.resolver = new MetadataResolver(settings, environment);
		this.options = options;
		this.settings = settings;
		this.environment = environment;
	}
	
	
	/**
	 * Order matters: predicates are substituted before classification, a dummy table is added
	 * before clauseOf walks the schema joins, and the clause level must be final before the
	 * grouping flag and the permission checks read it.
	 */
	void initialize(Cursor cursor, boolean isCursorlessMode) throws Exception {
		clauseLists = cursor.getClauseLists();
		List<Object> items = cursor.getItems();
		pushdownMode = cursor.getStatus();
		
		if (isSlicingAllowed()) {
			sliceMap = cursor.getPredicates();
		} else {
			// With slicing disabled, every WHERE entry or item that is the identical object as a
			// predicate's right side is replaced by the predicate itself, and the slice map is
			// dropped.
			Hashtable<Object, Object> temp = cursor.getPredicates();
			List<Object> where = clauseLists != null ? clauseLists.get(ClauseType.Where) : null;
			
			if (temp != null && (where != null || items != null))
				for (Object predObject : temp.keySet()) {
					// Only comparison predicates carry a right side to match on; anything else is
					// skipped.
					Expression2 value = predObject instanceof ComparisonPredicate ?
							((ComparisonPredicate)predObject).getRight() : null;
					
					if (value == null) continue;
					
					if (where != null)
						for (int i = 0; i < where.size(); i++)
							if (where.get(i) == value) where.set(i, predObject);

					if (items != null)
						for (int i = 0; i < items.size(); i++)
							if (items.get(i) == value) items.set(i, predObject);
				}
			
			sliceMap = null;
		}

		hasOriginalClauses = clauseLists != null;

		if (!hasOriginalClauses) {
			clauseLists = new Hashtable<ClauseType, List<Object>>();
			
			// A non-partial status, or a partial one with items, gets an empty Offset list so the
			// clause level drops to Offset. Otherwise the query is handled as cursorless.
			if ((pushdownMode != CompletionStatus.None) && (pushdownMode != CompletionStatus.Partial || items != null)) {
				clauseLists.put(ClauseType.Offset, new ArrayList<Object>());
			} else {
				isCursorlessMode = true;
			}
		}
		
		// A cursorless query gets a WHERE list holding only the marker, so clauseOf maps it to
		// Where and the level drops to Where.
		if (isCursorlessMode && !clauseLists.containsKey(ClauseType.Where)) {
			List<Object> where = new ArrayList<Object>();
			where.add(ClauseMarker.PARTIAL_WHERE);
			clauseLists.put(ClauseType.Where, where);
		}
		
		// clauseOf reads query.getSchema(), so a query without a table is reparsed with a
		// placeholder table first.
		if (query.getSchema() == null) {
			ExprParser.addDummyTable(this.source, this.settings, 
					ValueNormalizer.toList(new String[] { "DummyTable" }));
			query = source.parse();
		}
		
		assignClauses(items);
		
		if (hasOriginalClauses) {
			// Cursor-supplied select items and HAVING entries are added again under any lower
			// level clauseOf finds. They also stay in their original list.
			reclassifyClauses(ClauseType.SelectListItem);
			reclassifyClauses(ClauseType.Having);
		}
		
		// The createItems argument is not read. Terminal select items move to
		// NoTableSelectListItem, and the remaining items replace the SelectListItem list.
		moveNoTableItems(query.createItems());

		pushOrderBy();
		updateClauseLevel();		
		updateGroupingFlag();
		registerSlices();
	}


	private void assignClauses(List<Object> items) {
		if (items == null) {
			return;
		}

		for (Object item : items) {
			ClauseType level = clauseOf(item);
			addClause(item, level);
		}
	}
	
	private void moveNoTableItems(ColumnList<Column> createItems) {
		List<Object> items = clauseLists.get(ClauseType.SelectListItem);
		
		if (items != null) {
			List<Object> nonConstantItems = new ArrayList<Object>();
			
			for (Object item : items) {
				if (item instanceof TerminalNode) {
					addClause(item, ClauseType.NoTableSelectListItem);
				} else {
					nonConstantItems.add(item);
				}
			}
			
			clauseLists.put(ClauseType.SelectListItem, nonConstantItems);
		}
	}

	/**
	 * A query held at Where whose aggregates can be sliced is raised to Grouping. This runs after
	 * updateClauseLevel, so it can raise maxClause above the level derived from the lists.
	 */
	private void updateGroupingFlag() {
		if (getClauseLevel() == ClauseType.Where && AggregateRewriter2.canSlice(this)) {
			groupingNeeded = true;
			maxClause = ClauseType.Grouping;
		}		
	}

	/**
	 * Sets orderByPushed only when the first ORDER BY item is unrelated to every cursor OrderBy
	 * entry. Once an item matches, it and all later items are added to the OrderBy list, unless
	 * the match is the item object itself.
	 */
	private void pushOrderBy() {
		if (!(query instanceof SelectNode)) {
			return;
		}

		ColumnList<OrderByItem> orderBy = ((SelectNode) query).getOrderBy();
		if (orderBy == null || orderBy.size() == 0) {
			return;
		}

		List<Object> items = getClauses(ClauseType.OrderBy);
		if (items == null || items.size() == 0) {
			return;
		}

		int ignore = 0;
		boolean ok = true;
		for (OrderByItem order : orderBy) {
			if (!ok) {
				addClause(order, ClauseType.OrderBy);
				continue;
			}

			// ignore ends as 1 when the first item matches nothing and 0 when it matches, because
			// the loop stops counting after the first match.
			ignore++;
			Expression2 expr = order.getExpression();
			for (Object item : items) {
				if (order != item && expr != item && nestingLevelOf(expr, item) == NestingLevel.NotNested) {
					continue;
				}

				ok = false;
				if (order != item) {
					addClause(order, ClauseType.OrderBy);
				}
				ignore--;
				break;
			}
		}
		orderByPushed = ignore > 0;
	}

	public void addClause(Object item, ClauseType type) {
		List<Object> items = getClauses(type);
		if (items == null) {
			items = new ArrayList<Object>();
			clauseLists.put(type, items);
		}

		items.add(item);
	}

	/**
	 * Lowers maxClause to the smallest clause type that has a list, including empty lists.
	 * Example: keys Where and OrderBy make it Where if Where sorts first.
	 */
	private void updateClauseLevel() {
		ClauseType temp = ClauseType.Full;
		for (ClauseType type : clauseLists.keySet()) {
			if (temp.compareTo(type) > 0) {
				temp = type;
			}
		}

		if (maxClause.compareTo(temp) > 0) {
			maxClause = temp;
		}
	}
	
	private void registerSlices() {
		if (sliceMap == null) {
			return;
		}
		
		// Only table keys mapped to a slicing mode with a non-empty from value and to value are
		// registered.
		for (Object key : sliceMap.keySet()) {
			if (!(key instanceof TableName)) {
				continue;
			}

			Object value = sliceMap.get(key);
			if (!(value instanceof TimeSpanSlicingMode)) {
				continue;
			}

			TimeSpanSlicingMode slicing = (TimeSpanSlicingMode)value;
			if (QueryUtils.isEmpty(slicing.getFromValue()) || QueryUtils.isEmpty(slicing.getToValue())) {
				continue;
			}

			TableName table = (TableName)key;
			registerAlias(table, slicing.getFromValue(), slicing.getToValue());
			slicing.setColumn(table);

			if (columnMappings == null) {
				columnMappings = new Hashtable<String, TimeSpanSlicingMode>();
			}
			// An empty from value gives the per-table key "##alias"; "&&&" marks that aliases are
			// registered for the table.
			columnMappings.put(mappingKey(table, ""), slicing);
			
			if (aliasKeys == null) {
				aliasKeys = new HashSet<String>();
			}
			aliasKeys.add(mappingKey(table, "&&&"));
		}				
	}

	/**
	 * Checks run in priority order, so an expression found in the query parameters is Where even
	 * if it also appears in the select list. Inside an aggregate it becomes Grouping instead of
	 * Having, SelectListItem or OrderBy.
	 */
	private ClauseType clauseOf(Object expression) {
		if (expression == ClauseMarker.PARTIAL_WHERE) {
			return ClauseType.Where;
		} else if (expression == ClauseMarker.PARTIAL_GROUP_BY) {
			return ClauseType.Grouping;
		} else if (nestingLevelOf(query.getParameters(), expression) != NestingLevel.NotNested) {
			return ClauseType.Where;
		}
		
		if (query instanceof SelectNode) {
			NestingLevel level = nestingLevelOf(((SelectNode)query).getHavingItems(),
					expression);

			if (level != NestingLevel.NotNested) {
				return level == NestingLevel.Nested ? ClauseType.Having : ClauseType.Grouping;
			}
		}
		
		if (expression instanceof WrappedValue 
				|| expression instanceof ExistsCondition || expression instanceof ConstantPredicate) {
			return ClauseType.SubSelect;
		} else if (expression instanceof Join) {
			return ClauseType.Join;
		}

		// Follows the chain of join predicates through each joined table until none remains.
		for (Join join = query.getSchema().getPredicate(); join != null; join = join.getTable().getPredicate()) {
			if (nestingLevelOf(join.getCondition(), expression) != NestingLevel.NotNested) {
				return ClauseType.Join;
			}
		}
		
		if (expression instanceof ArithmeticExpression) {
			return ClauseType.None;
		} else if (expression instanceof Expression2) {
			for (Expression2 item : query.createItems()) {
				NestingLevel nesting = nestingLevelOf(item, expression);

				if (nesting != NestingLevel.NotNested) {
					return nesting == NestingLevel.Nested ? ClauseType.SelectListItem
							: ClauseType.Grouping;
				}
			}
		}

		if (expression instanceof OrderByItem) {
			return ClauseType.OrderBy;
		}

		if (query instanceof SelectNode) {
			SelectNode select = (SelectNode)query;
			
			if (select.getLimit() == expression) {
				return ClauseType.Limit;
			} else if (select.getOffset() == expression) {
				return ClauseType.Offset;
			}

			NestingLevel level = findNesting(select.getOrderBy(), expression);
			if (level != NestingLevel.NotNested) {
				return level == NestingLevel.Nested ? ClauseType.OrderBy : ClauseType.Grouping;
			}
			ColumnList<Expression2> groups = select.getGroupBy();

			if(groups != null) {
				
				for (Expression2 group : groups) {
					if (nestingLevelOf(group, expression) != NestingLevel.NotNested) {
						return ClauseType.Grouping;
					}	
				}
			}			
		}
		
		if (query instanceof UnionNode) {
			UnionNode union = (UnionNode)query;
			
			if (union.getLimit() == expression) {
				return ClauseType.Limit;
			} else if (union.getOffset() == expression) {
				return ClauseType.Offset;
			}
			
			NestingLevel level = findNesting(union.getOrderBy(),
					expression);
			if (level != NestingLevel.NotNested) {
				return level == NestingLevel.Nested ? ClauseType.OrderBy
						: ClauseType.Grouping;
			}
		}

		return ClauseType.None;
	}

	private void reclassifyClauses(ClauseType selectListItem) {
		List<Object> items = clauseLists.get(selectListItem);
		if (items == null) {
			return;
		}

		for (Object item : items) {
			ClauseType newLevel = clauseOf(item);
			if (selectListItem.compareTo(newLevel) > 0) {
				addClause(item, newLevel);
			}
		}
	}

	private NestingLevel findNesting(ColumnList<OrderByItem> order, Object expression) {
		if (order == null) {
			return NestingLevel.NotNested;
		}

		for (OrderByItem item : order) {
			NestingLevel level = nestingLevelOf(item.getExpression(), expression);
			if (level != NestingLevel.NotNested) {
				return level;
			}
		}

		return NestingLevel.NotNested;
	}
	
	private RowFetcher resolveWith(FetcherFactory rewriter, ServiceContext2 context)
			throws Exception {
		return rewriter.create(context);
	}

	private void release(RowFetcher resolver) {
	}

	/**
	 * Below maxClause a level is allowed. At maxClause it is partial only if it has items and is
	 * not Limit or Offset. Above maxClause it is forbidden.
	 */
	private PushPermission permissionFor(ClauseType level) {
		if (maxClause.compareTo(level) == 0) {
			List<Object> items = getClauses(level);
			if (items == null) {
				return PushPermission.Forbidden;
			}

			if (items.size() <= 0 || level == ClauseType.Limit	|| level == ClauseType.Offset) {
				return PushPermission.Forbidden;
			}

			return PushPermission.AllowedPartially;
		}

		return maxClause.compareTo(level) > 0 ? PushPermission.Allowed
				: PushPermission.Forbidden;
	}
	
	/**
	 * Only Offset and Limit apply. At the boundary level this returns true only when there are no
	 * entries of that type, the level is Where, and every Where entry is a wrapped value or a
	 * composite task that is the right side of a slice-restriction predicate.
	 */
	private boolean canPushSlice(ClauseType type) {
		if (type != ClauseType.Offset && type != ClauseType.Limit) {
			return false;
		}

		if (maxClause.compareTo(type) > 0) {
			return true;
		}

		List<Object> items = getClauses(type);
		if (items != null && items.size() > 0) {
			return false;
		}

		if (maxClause.compareTo(ClauseType.Where) != 0) {
			return false;
		}
		
		items = getClauses(ClauseType.Where);
		if (items == null || items.size() == 0) {
			return false;
		}

		for (Object item : items) {
			if (item instanceof WrappedValue) continue;
			if (!(item instanceof CompositeTask)) return false;
			if (sliceMap == null) return false;

			boolean found = false;
			for (Object key : sliceMap.keySet()) {
				if (!(key instanceof ComparisonPredicate)) continue;
				if (!(sliceMap.get(key) instanceof SliceRestriction)) continue;
				
				if (((ComparisonPredicate)key).getRight() == item) {
					found = true;
					break;
				}
			}

			if (!found) return false;
		}
		
		return true;
	}	
	
	
	/**
	 * Keys are lower-cased, so alias lookups ignore case. Example: "A" with alias "T" gives
	 * "a##t".
	 */
	private String mappingKey(TableName column, String fromValue) {
		return (fromValue + "##" + column.getAlias()).toLowerCase();
	}

	/**
	 * Records the from and to values in both directions, so either one resolves to the other.
	 */
	private void registerAlias(TableName column, String fromValue, String toValue) {
		if (QueryUtils.equalsIgnoreCase(fromValue, toValue)) {
			return;
		}
		
		String keyFrom = mappingKey(column, fromValue);
		String keyTo = mappingKey(column, toValue);
				
		if (aliasPairs == null) {
			aliasPairs = new Hashtable<String, String>();
		}
		
		aliasPairs.put(keyFrom, keyTo);
		aliasPairs.put(keyTo, keyFrom);		
	}
	
	
	/**
	 * Equal names, compared ignoring case, count as equivalent only once some alias pair exists.
	 */
	public boolean isEquivalent(TableName column, String c1, String c2) {
		if (aliasPairs == null) {
			return false;
		}

		if (QueryUtils.equalsIgnoreCase(c1, c2)) {
			return true;
		}

		if (aliasKeys == null) {
			return false;
		}

		if (!aliasKeys.contains(mappingKey(column, "&&&"))) {
			return false;
		}
		
		String k1 = mappingKey(column, c1);
		String k2 = mappingKey(column, c2);
		
		return (aliasPairs.containsKey(k1)
					&& QueryUtils.equalsIgnoreCase(aliasPairs.get(k1), k2))
				|| (aliasPairs.containsKey(k2)
					&& QueryUtils.equalsIgnoreCase(aliasPairs.get(k2), k1));
	}
	

	public boolean isAliased(TableName column) {
		return ((aliasKeys != null 
					&& aliasKeys.contains(mappingKey(column, "&&&"))) ||
				options.isEnabled()); 
	}
	
	
	/**
	 * Compares by object identity, not equality. Any aggregate function on the path makes the
	 * result Aggregated.
	 */
	public static NestingLevel nestingLevelOf(Expression2 expression,	Object item) {
		if (expression == null) {
			return NestingLevel.NotNested;
		}

		if (item == expression) {
			boolean isAggregate = expression instanceof FunctionExpression 
					&& QueryResolver2.isAggregateFunction(((FunctionExpression)expression).getName());
			
			return isAggregate ? NestingLevel.Aggregated : NestingLevel.Nested;
		}

		if (expression instanceof LogicalCondition) {
			LogicalCondition binary = (LogicalCondition)expression;
			NestingLevel level = nestingLevelOf(binary.getLeft(), item);
			
			return level != NestingLevel.NotNested ? level : nestingLevelOf(binary.getRight(), item);
		}

		if (expression instanceof ComparisonPredicate) {
			ComparisonPredicate binary = (ComparisonPredicate)expression;
			NestingLevel level = nestingLevelOf(binary.getLeft(), item);
			
			return level != NestingLevel.NotNested ? level : nestingLevelOf(binary.getRight(), item);
		}

		if (expression instanceof BooleanExpression) {
			BooleanExpression temp = (BooleanExpression)expression;
			return nestingLevelOf(temp.getExpression(), item);
		}

		if (expression instanceof WrappedValue && ((WrappedValue)expression).getWrapped() == item) {
			return NestingLevel.Nested;
		}

		if (expression instanceof FunctionExpression) {
			FunctionExpression call = (FunctionExpression)expression;
			boolean isAggregate = QueryResolver2.isAggregateFunction(call.getName());

			for (Expression2 parameter : call.getArguments()) {
				NestingLevel level = nestingLevelOf(parameter, item);
				if (level != NestingLevel.NotNested) {
					return isAggregate ? NestingLevel.Aggregated : level;
				}
			}
		} else if (expression instanceof ArithmeticExpression) {
			ArithmeticExpression set = (ArithmeticExpression)expression;
			NestingLevel level = nestingLevelOf(set.getLeft(), item);
			
			if (level != NestingLevel.NotNested) {
				return level;
			}
			
			level = nestingLevelOf(set.getRight(), item);
			if (level != NestingLevel.NotNested) {
				return level;
			}
 		}

		return NestingLevel.NotNested;
	}
	
	public boolean isOriginal() {
		return hasOriginalClauses;
	}
	
	/**
	 * Without cursor clauses, limit can be pushed only for a partial cursor with no Limit entries
	 * and no positive initial offset.
	 */
	public boolean canPushLimit(int initialOffset) {
		if (!hasOriginalClauses) {
			List<Object> limit = getClauses(ClauseType.Limit);
			return (limit == null || limit.size() == 0)
					&& pushdownMode == CompletionStatus.Partial && initialOffset <= 0;
		}
		
		return canPushSlice(ClauseType.Limit);
	}

	public boolean canPushSelect() {
		if (!hasOriginalClauses) {
			return false;
		}
		return permissionFor(ClauseType.SelectListItem) == PushPermission.Allowed;
 	}

	public boolean canPushOffset() {
		if (!hasOriginalClauses) {
			return false;
		}
		return canPushSlice(ClauseType.Offset);
	}

	/**
	 * When ORDER BY is not fully allowed, it can be pushed only if Where is not forbidden and
	 * there are no Grouping, Having or Join entries. The no-clause path also needs a SELECT with
	 * ORDER BY and a limit or offset recorded in the clause lists.
	 */
	public boolean canPushOrderBy(boolean allItems) {
		if (settings.getBoolean("DisablePushingOrderBy", false)) {
			return false;
		}

		if (permissionFor(ClauseType.OrderBy) == PushPermission.Allowed) {
			return true;
		} else if (pushdownMode == CompletionStatus.None) {
			return false;
		} else if (permissionFor(ClauseType.Where) == PushPermission.Forbidden) {
			return false;
		}

		List<Object> temp = getClauses(ClauseType.OrderBy);
		if (temp != null && temp.size() > 0 && (!allItems || !orderByPushed)) {
			return false;
		}

		temp = getClauses(ClauseType.Grouping);
		if (temp != null && temp.size() > 0) {
			return false;
		}

		temp = getClauses(ClauseType.Having);
		if (temp != null && temp.size() > 0) {
			return false;
		}

		temp = getClauses(ClauseType.Join);
		if (temp != null && temp.size() > 0) {
			return false;
		}
		
		if (allItems && orderByPushed && this.query.supportsBatch()) {
			boolean ok = this.query.getSchema().hasParent() 
				&& !this.query.getSchema().hasPredicate() 
				&& this.query.getSchema().getAlias().startsWith("mj1234567890");
			
			if (!ok) return false;
		}
		
		if (hasOriginalClauses) {
			return true;
		}

		if (!(query instanceof SelectNode)) {
			return false;
		}
		
		SelectNode select = (SelectNode)query;
		if (select.supportsBatch()) {
			return false;
		}

		if (select.getHavingItems() != null) {
			return false;
		}

		ColumnList<Expression2> groups = select.getGroupBy();
		if (groups != null && groups.size() > 0) {
			return false;
		}
		
		ColumnList<OrderByItem> order = select.getOrderBy();
		if (order == null || order.size() == 0) {
			return false;
		}
		
		if (select.getLimit() != null) {
			List<Object> items = getClauses(ClauseType.Limit);
			if (items != null && items.size() > 0) {
				return true;
			}
		}
		
		if (select.getOffset() != null) {
			List<Object> items = getClauses(ClauseType.Offset);
			if (items != null && items.size() > 0) {
				return true;
			}
		}

		return false;
	}

	public boolean canPushWhere() {
		return permissionFor(ClauseType.Where) != PushPermission.Forbidden;
	}

	public List<Object> getClauses(ClauseType temp) {
		if (!clauseLists.containsKey(temp)) {
			return null;
		}
		
		return clauseLists.get(temp);
	}
	
	public List<Object> getAllClauses() {
		List<Object> result = new ArrayList<Object>();
		Enumeration<ClauseType> keys = clauseLists.keys();
		
		while (keys.hasMoreElements()) {
			ClauseType type = keys.nextElement();
			List<Object> items = clauseLists.get(type);
			
			if (items != null) {
				for (int i = 0; i < items.size(); i++)	result.add(items.get(i));
			}
		}
		
		return result;
	}

	public CompletionStatus getPushdownMode() {
		return pushdownMode;
	}

	public Node getQuery() {
		return query;
	}

	public ClauseType getClauseLevel() {
		return maxClause;
	}
	
	/**
	 * Tries each rewriter in fixed order and returns the first result. A null result means no
	 * rewriter applied, and the caller keeps the query.
	 */
	public ResultSet2 translate(StatementHandle query, int await,
			ServiceContext2 context, SettingsProvider2 settings)
			throws Exception {
		RowFetcher rewriter = null;
		try {
			TableInfo table = settings.getTableInfo(query.getQueryRef().getStatement()
				.getTableName());
			
			rewriter = resolveWith(new WhereRewriter(new PushdownContext(this), query, table), context);

			if (rewriter != null) {
				return rewriter.fetch(await);
			}

			rewriter = resolveWith(new AggregateRewriter(query, table), context);

			if (rewriter != null) {
				return rewriter.fetch(await);
			}

			rewriter = resolveWith(new GroupRewriter(query, table), context);

			if (rewriter != null) {
				return rewriter.fetch(await);
			}

			rewriter = resolveWith(new SortRewriter(query, table), context);

			if (rewriter != null) {
				return rewriter.fetch(await);
			}

			rewriter = resolveWith(new CrossApplyRewriter(query, table), context);

			if (rewriter != null) {
				return rewriter.fetch(await);
			}

			if (hasOriginalClauses) {
				Node planNode = query.getQueryRef().getStatement().getNode();

				if (planNode instanceof SplittableNode) {
					rewriter = resolveWith(planNode instanceof RowsNode ?
							new RowSlicer(query, table, this) :
							new BatchSplitter(query, table, this),
							context);

					if (rewriter != null) {
						return rewriter.fetch(await);
					}
				}
			}

			// The final fallback applies only with cursor clauses, or when the query reached the
			// no-table select level.
			if (hasOriginalClauses || maxClause == ClauseType.NoTableSelectListItem) {
				ClauseRewriter rewriter2 = ClauseRewriter.create(this);
				rewriter = resolveWith(new WhereRewriter(rewriter2, query, table), context);

				if (rewriter == null) {
					return null;
				}

				return rewriter.fetch(await);
			}

			return null;
		} finally {
			release(rewriter);
		}
	}

	
	/**
	 * Slicing is on unless the setting turns it off.
	 */
	public boolean isSlicingAllowed() {
		return settings.getBoolean("AllowQuerySlicing", true);
	}

	public Object getSliceValue(CopyableObject expression) {
		if (sliceMap != null && sliceMap.containsKey(expression)) {
			return sliceMap.get(expression);
		}
		return null;
	}

	
	public Hashtable<Object, Object> getSliceMap() {
		return sliceMap;
	}

	
	public TimeSpanSlicingMode getMapping(TableName column) {
		if (columnMappings == null) {
			return null;
		} else {
			String key = mappingKey(column, "");
			
			return !columnMappings.containsKey(key) ? null : columnMappings.get(key);
		}
	}
	

	public List<TimeSpanSlicingMode> getMappings() {
		return columnMappings == null ? null : new ArrayList<TimeSpanSlicingMode>(columnMappings.values());
	}
	

	public MetadataResolver getResolver() {
		return resolver;
	}

	public ExecSettings getOptions() {
		return options;
	}

	public SettingsProvider2 getSettings() {
		return settings;
	}

	public ProcessListener getEnvironment() {
		return environment;
	}

	public boolean isGroupingNeeded() {
		return groupingNeeded;
	}

	/** True when no query element was sorted into any clause. */
	public boolean isEmpty() {
		return getAllClauses().isEmpty();
	}

	/** Whether the values of an IN filter can go to the source: it takes WHERE criteria. */
	public boolean hasInFilterSupport() {
		return canPushWhere();
	}

	/**
	 * How value pairs of a join on the statement are pushed: a {@link JoinRelation}, supported when
	 * WHERE criteria can go to the source, in batches of the execution batch size.
	 */
	public Object resolve(StatementHandle statement) {
		return new JoinRelation(canPushWhere(), options.getBatchSize());
	}
	
	
}
