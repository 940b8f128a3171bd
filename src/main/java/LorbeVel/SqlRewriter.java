package LorbeVel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Utility to apply a variety of visiting transform to a statement AST.
 *
 */
public final class SqlRewriter {

	/**
	 * Apply all query and column filtering to the statement.
	 * 
	 * @param stmt Statement model to transform
	 * @param exec Executor of the statement
	 * @return Transformed statement
	 * @throws Exception Upon error
	 */
	public static ExprParser applyFilter(ExprParser stmt, Executor exec) throws Exception
	{
		// With no executor the statement is returned unchanged, so no connection-level filtering
		// applies.
		if (exec == null)
			return stmt;

		return applyQueryOptions(stmt, exec.getConnection());
	}

	/**
	 * Apply query option filters to the statement.
	 * 
	 * @param stmt Statement model to transform
	 * @param ds   Connection with the filter options
	 * @return Transformed statement
	 * @throws Exception Upon error
	 */
	public static ExprParser applyQueryOptions(ExprParser stmt, Connection2 ds) throws Exception
	{
		// With no connection there are no filter options, so the input statement itself is
		// returned, not a copy.
		if (ds == null)
			return stmt;

		QueryResolver visitor = new QueryResolver(ds, null);

		// Enable metadata query filtering when the connection supports it.
		if (ds.getBooleanProperty(ConnectionProperty2.SupportMetaQueryFilter, false))
			visitor.setFlags(4);

		QueryCopier copier = new QueryCopier(visitor, ds);
		// The copier works on a clone, so the caller's statement is left untouched and the
		// returned copy is the only transformed tree.
		ExprParser copy = (ExprParser) stmt.clone();
		copier.processStatement(copy);

		return copy;
	}

	/**
	 * Expand the wildcards of the projected columns using the result columns.
	 * 
	 * @param stmt    Statement model to transform
	 * @param columns Column lists for inclusion rules
	 * @return Transformed statement
	 * @throws Exception Upon error
	 */
	public static ExprParser applyInclusionRules(ExprParser stmt, ResultSet2 columns) throws Exception
	{
		AbstractLoadStatement query = expandProjections(stmt.getQuery(), columns);
		// A new statement is built only when expansion produced a different query object; the
		// rebuilt statement is typed from its tree, so it is a SELECT.
		if (query != stmt.getQuery())
			stmt = new ExprParser(query);

		return stmt;
	}

	/**
	 * Rewrite all wildcards into their matching column names.
	 * 
	 * @param query   SELECT query to replace the '*' wildcard
	 * @param columns Column metadata to match against the wildcard
	 * @return Rewritten SELECT query
	 * @throws Exception Upon error
	 */
	private static AbstractLoadStatement expandProjections(AbstractLoadStatement query, ResultSet2 columns)
			throws Exception
	{
		if (query == null || !isRewriteNeeded(query))
			return query;

		// For a set operation both branches are expanded and the set operation is rebuilt.
		if (query instanceof SetOperationQuery)
		{
			SetOperationQuery union = (SetOperationQuery) query;
			SetOperationQuery newUnion = new SetOperationQuery(expandProjections(union.getLeft(), columns),
					union.getContext());
			newUnion.setSource(union.getSource());
			newUnion.setRight(expandProjections(union.getRight(), columns));
			return newUnion;
		}

		SelectNode select = (SelectNode) query;
		ColumnList proj = select.getSelectList();
		ColumnList cols = new ColumnList();

		// Clone the list so it can be modified while we iterate.
		for (Column c : (ColumnList<Column>) proj)
			cols.add(c);

		// count tracks the live size of cols, which changes as wildcards are removed and their
		// expansions inserted; i is not advanced after an unqualified wildcard so the inserted
		// table wildcards are visited next.
		int i = 0, count = cols.size();
		ArrayList all = new ArrayList();

		while (i < count)
		{
			Column col = (Column) cols.get(i);

			// Keep the explicit columns to match them against the wildcards.
			if (!(col instanceof WildcardMatcher2))
			{
				// Explicit columns collected so far are the candidates that can suppress a
				// duplicate column from a later wildcard; only columns to the left of a wildcard
				// are seen.
				all.add(col);
				i++;
			}
			else if (col.getTable() == null)
			{
				// Find which FROM items are included in the SELECT list.
				ColumnList tables = ExpressionUtils.expandTables(select, new TableKindRules());

				// Pad the SELECT list with columns per table.
				cols.remove(i);
				// Removing the unqualified wildcard and inserting one qualified wildcard per FROM
				// item at the same index, e.g. "*" over tables a and b becomes "a.*, b.*" at
				// positions i and i+1.
				count--;

				for (int j = 0; j < tables.size(); j++)
				{
					// Add new column matcher for the next table alias.
					Expression table = (Expression) tables.get(j);
					cols.add(i + j, new WildcardMatcher2(table));
					count++;
				}

				// The inserted table wildcards are expanded on the next passes.
			}
			else
			{
				// Find and expand the wildcard (only if the alias exists)
				Expression table = col.getTable();
				ArrayList<ColumnSpec> columnSpecs = new ArrayList<ColumnSpec>();

				// Iterate over each result column and find ones declared under the provided
				// table. Skip columns already declared explicitly in the SELECT list.
				Iterator iter = java.util.Arrays.asList(columns.getColumns()).iterator();
				while (iter.hasNext())
				{
					boolean found = false;
					ColumnSpec src = (ColumnSpec) iter.next();
					String tableName = table.getAlias();
					// A result column matches by its table alias when it has one, otherwise by its
					// table name.
					String srcTable = src.getTableAlias() != null ? src.getTableAlias() : src.getTable();

					// Skip columns from a different table.
					if (!StringUtils.isEqual(tableName, srcTable))
						continue;

					// Skip the column if it is declared explicitly in the SELECT list.
					for (int s = all.size() - 1; s >= 0; s--)
					{
						Column other = (Column) all.get(s);
						// An explicit column without a table qualifier matches any table; names
						// compare alias first, then plain name. The match is removed so it
						// suppresses one expanded column at most.
						if ((other.getTable() == null || StringUtils.isEqual(srcTable, other.getTable().getAlias()))
								&& StringUtils.isEqual(other.getAlias() != null ? other.getAlias() : other.getName(),
										src.getColumnAlias() != null ? src.getColumnAlias() : src.getColumn()))
						{
							all.remove(s);
							found = true;
							break;
						}
					}

					// Skip the column if it was already collected for this wildcard.
					if (!found)
						for (ColumnSpec other : columnSpecs)
						{
							if (StringUtils.isEqual(
									other.getColumnAlias() != null ? other.getColumnAlias() : other.getColumn(),
									src.getColumnAlias() != null ? src.getColumnAlias() : src.getColumn()))
							{
								found = true;
								break;
							}
						}

					// Collect the column if it's not found yet.
					if (!found)
						columnSpecs.add(src);
				}

				// Skip wildcard if no columns were found.
				if (columnSpecs.size() == 0)
				{
					// A qualified wildcard with no matching result columns is kept as is and
					// skipped.
					i++;
					continue;
				}

				// Pad the SELECT list with columns per wildcard.
				cols.remove(i);
				count--;

				for (int s = 0; s < columnSpecs.size(); s++)
				{
					ColumnSpec spec = columnSpecs.get(s);
					// Each collected column becomes a reference qualified by the wildcard's table,
					// in result-set order, replacing the wildcard at index i.
					cols.add(i + s, new ColumnRef(table,
							spec.getColumnAlias() != null ? spec.getColumnAlias() : spec.getColumn()));
					count++;
				}

				// Skip past the inserted columns; they are plain references and need no further
				// processing.
				i += columnSpecs.size();
			}
		}

		// Create a new SELECT with the adjusted projections.
		select = new SelectNode(cols, select.getWhere(), select.getHaving(), select.getGroupBy(),
				select.getOrderBy(), select.getExtras(), select.getFromTables(), select.getTableList(), select.isDistinct(),
				select.getLowerBound(), select.getUpperBound(), select.isDistinctSet(), select.getContext());
		// The limit is not a constructor argument, so it is copied separately from the original
		// select.
		select.setLimit(((SelectNode) query).getLimit());

		return select;
	}

	/**
	 * Expand the wildcards of the query using the table column metadata.
	 * 
	 * @param stmt      Statement model to transform
	 * @param table_cfg Column metadata by table name
	 * @param executor  Executor of the statement
	 * @return Transformed statement
	 * @throws Exception Upon error
	 */
	public static ExprParser applyMetadata(ExprParser stmt, Hashtable<String, ColumnArrayMetadata> table_cfg,
			Executor executor) throws Exception
	{
		return applyMetadata(stmt, table_cfg, executor, null);
	}

	/**
	 * Expand the wildcards of the query using the table column metadata.
	 * 
	 * @param stmt      Statement model to transform
	 * @param table_cfg Column metadata by table name
	 * @param executor  Executor of the statement
	 * @param filter    configuration for filtering the column set
	 * @return Transformed statement
	 * @throws Exception Upon error
	 */
	public static ExprParser applyMetadata(ExprParser stmt, Hashtable<String, ColumnArrayMetadata> table_cfg,
			Executor executor, PseudoColumnFilter filter) throws Exception
	{
		// Statements whose query has no body or subquery needing expansion are returned unchanged.
		if (stmt.getQuery() == null || !isRewriteNeeded(stmt.getQuery()))
			return stmt;

		AbstractLoadStatement query = rewriteSource(stmt.getQuery(), table_cfg, executor, filter);

		return new ExprParser(query);
	}

	/**
	 * Test if the query has any sub-query components which need expanding.
	 */
	private static boolean isRewriteNeeded(AbstractLoadStatement query)
	{
		boolean needed = false;

		// Other query kinds never need a rewrite.
		if (query instanceof SelectNode)
		{
			needed = isQueryRewriteNeeded((SelectNode) query);
		}
		else if (query instanceof SetOperationQuery)
		{
			needed = isRewriteNeeded(((SetOperationQuery) query).getLeft())
					|| isRewriteNeeded(((SetOperationQuery) query).getRight());
		}

		return needed;
	}

	/**
	 * Test if the SELECT query has any sub-query components which need expanding.
	 */
	private static boolean isQueryRewriteNeeded(SelectNode query)
	{
		boolean needed = false;

		// Check if the query has any dummy body.
		if (query.hasBody())
			return true;

		Expression table;

		// Test if the FROM clause contains subqueries.
		table = query.getSourceTable();
		needed = hasNestedRewrite(table);

		if (!needed)
		{
			// Check if the HAVING clause has any subqueries.
			needed = hasSubqueryRewrite(query.getHaving());
		}

		if (!needed)
		{
			// Check if the WHERE clause has any subqueries.
			needed = hasSubqueryRewrite(query.getWhere());
		}

		return needed;
	}

	/**
	 * Search recursively for subquery sources.
	 */
	private static boolean hasNestedRewrite(Expression table)
	{
		boolean needed = false;
		Expression next;

		// Test for nested subquery or join.
		while (table != null)
		{
			// Only subqueries matter.
			if (table.hasSubQuery())
				needed = isRewriteNeeded(table.getSubQuery());

			// Return when the customization is needed.
			if (needed)
				break;

			// Iterate through the join predicates, note, the predicates
			// have a nested table instance.
			if (table.hasPredicate())
			{
				next = table.getPredicate().getTable();

				needed = hasNestedRewrite(next);

				// Return when the customization is needed.
				if (needed)
					break;
			}

			// Anything left?
			table = table.hasPredicate() ? table.getPredicate().getTable() : null;
		}

		return needed;
	}

	/**
	 * Search for subquery components in the predicate.
	 */
	private static boolean hasSubqueryRewrite(Condition expr)
	{
		boolean needed = false;

		// Test IN and EXISTS subqueries.
		if (expr instanceof ExistsCondition)
			needed = isRewriteNeeded(((ExistsCondition) expr).getSubQuery());
		else if (expr instanceof ConstantPredicate)
			needed = isRewriteNeeded(((ConstantPredicate) expr).getSubQuery());

		return needed;
	}

	/**
	 * Rewrite a FROM table: subqueries are rewritten recursively and the columns
	 * of each table are recorded under its alias, including joined tables.
	 * 
	 * @param table     Table expression to rewrite
	 * @param table_cfg Table metadata
	 * @param exec      Executor providing the metadata when none is given
	 * @param table_map Table to column list mapping
	 * @param aliases   Table aliases in order
	 * @param filter    configuration for filtering the column set
	 * @return Table with rewritten predicates
	 * @throws Exception Upon error
	 */
	private static Expression rewriteField(Expression table, Hashtable<String, ColumnArrayMetadata> table_cfg,
			Executor exec, Hashtable<String, ColumnList<Column>> table_map, List<String> aliases, PseudoColumnFilter filter)
			throws Exception
	{
		Expression replacement = table;

		// Replace any subquery.
		if (table.hasSubQuery())
		{
			// Rewrite the subquery itself.
			AbstractLoadStatement query = rewriteSource(table.getSubQuery(), table_cfg, exec, filter);
			// Collect the project columns for the table alias.
			String name = StringUtils.normalize(table.getAlias());
			ColumnList list = new ColumnList();

			// Add each projected column using the table alias.
			for (Column col : query.getSelectList())
			{
				// Columns of a FROM subquery are exposed under the subquery's alias using each
				// projected column's alias, or its name when it has none.
				Expression parent = Expression.builder(replacement.getAlias()).build();
				list.add(new ColumnRef(parent, col.getAlias() != null ? col.getAlias() : col.getName()));
			}

			// Return the rebuilt table original name + alias order.
			aliases.add(name);
			table_map.put(name, list);
			replacement = Expression.builder(null, null, table.getName()).setAlias(table.getAlias())
					.setPredicate(table.getPredicate()).setParent(table.getParent()).setSubQuery(query)
					.setNamespace(table.getNamespace()).setLocation(table.getLocation()).setStep(table.getStep())
					.build();
		}
		else if (table.hasParent())
		{
			// Collect the columns of the nested table.
			rewriteField(table.getParent(), table_cfg, exec, table_map, aliases, filter);
		}
		else
		{
			String name = StringUtils.normalize(table.getName()).toLowerCase();

			// Get mapping for all columns.
			if (null == table_cfg && null != exec)
			{
				table_cfg = exec.getColumnMetadata();
			}

			if (table_cfg != null && table_cfg.containsKey(name))
			{
				ColumnArrayMetadata info = table_cfg.get(name);
				ColumnList list = new ColumnList();

				for (int i = 0; i < info.getColumnCount(); i++)
				{
					String iname = info.getAttributeAt(i, "InternalTableName");
					// Pseudo columns are skipped unless a filter exists and accepts them; with no
					// filter every pseudo column is dropped.
					if (StringUtils.isEqual(info.getAttributeAt(i, "IsPseudoColumn"), "true")
							&& (filter != null && filter.accepts(table.getName(), info.getColumnNameAt(i))) == false)
					{
						continue;
					}

					if (StringUtils.isNullOrEmpty(iname))
						iname = info.getTableNameAt(i);

					// Columns whose resolved table name differs from the looked-up name are
					// reported under the table's written name; a distinct alias overrides both.
					if (StringUtils.isEqual(iname, name) == false)
						iname = table.getName();

					if (table.hasDistinctAlias())
						iname = table.getAlias();

					// Add each projected column using the table alias.
					list.add(new ColumnRef(Expression.builder(iname).build(), info.getColumnNameAt(i)));
				}

				// Tables missing from the metadata record nothing, so a wildcard over them expands
				// to no columns.
				aliases.add(StringUtils.normalize(table.getAlias()));
				table_map.put(StringUtils.normalize(table.getAlias()), list);

				// Include meta vtable columns for the field.
				recordMetaColumns(table, table_map, aliases);
			}
		}

		// Check if the table has a predicate.
		if (table.hasPredicate())
		{
			Join join = table.getPredicate();
			Expression predicate = join.getTable();
			// Joined tables collect into separate maps first, so an alias already recorded by the
			// outer table is not overwritten.
			Hashtable map = new Hashtable();
			ArrayList order = new ArrayList();

			// Rewrite the join predicate recursively.
			predicate = rewriteField(predicate, table_cfg, exec, map, order, filter);

			// Populate the join with a copy of the table predicate.
			join = new Join(join.getJoinType(), predicate, join.getCondition(), join.getUsingColumns(),
					join.getModifier());

			// Keep the field and inject the rebuilt predicate.
			replacement = Expression.builder(replacement.getPrefix(), replacement.getSuffix(), replacement.getName())
					.setAlias(replacement.getAlias()).setPredicate(join).setParent(replacement.getParent())
					.setSubQuery(replacement.getSubQuery()).setNamespace(replacement.getNamespace())
					.setLocation(replacement.getLocation()).setStep(replacement.getStep()).build();

			// Bubble up all columns from the sub-tables.
			if (map.size() > 0)
				for (String alias : (ArrayList<String>) order)
				{
					ColumnList list = (ColumnList) map.get(alias);
					if (!table_map.containsKey(alias))
					{
						table_map.put(alias, list);
						aliases.add(alias);
					}
				}
		}

		return replacement;
	}

	private static void recordMetaColumns(Expression table, Hashtable<String, ColumnList<Column>> table_map,
			List<String> aliases)
	{
		// Include meta vtable columns for the field.
		for (JoinItem jinfo = table.getLocation(); jinfo != null; jinfo = jinfo.getNext())
			recordColumnSet(jinfo, table_map, aliases);
	}

	/**
	 * Records the columns of a joined meta item under its normalized name, keeping declaration
	 * order.
	 */
	private static void recordColumnSet(JoinItem jinfo, Hashtable<String, ColumnList<Column>> table_map,
			List<String> aliases)
	{
		Expression parent = jinfo.toExpression();
		ColumnList list = new ColumnList();

		// Add each configured property as a column.
		for (ColumnDefinition col : jinfo.getColumns())
			list.add(new ColumnRef(parent, col.name));

		// Add the column list using the alias as key.
		aliases.add(StringUtils.normalize(jinfo.getName()));
		table_map.put(StringUtils.normalize(jinfo.getName()), list);
	}

	/**
	 * Update tables and all column expressions, as well as process sub-query
	 * predicates.
	 * 
	 * @param query     Query to replace all SELECT * expresssions
	 * @param table_cfg Table metadata
	 * @param exec      Executor providing the metadata when none is given
	 * @param filter    configuration for filtering the column set
	 * @return Rewritten query
	 * @throws Exception Upon error
	 */
	private static AbstractLoadStatement rewriteSource(AbstractLoadStatement query,
			Hashtable<String, ColumnArrayMetadata> table_cfg, Executor exec, PseudoColumnFilter filter) throws Exception
	{
		if (query instanceof SelectNode == false || !isRewriteNeeded(query))
		{
			// Set operations are rebuilt with both branches rewritten; any other non-SELECT, or a
			// SELECT needing no rewrite, is returned as is.
			if (query instanceof SetOperationQuery && isRewriteNeeded(query) == true)
			{
				SetOperationQuery union = (SetOperationQuery) query;
				AbstractLoadStatement left = rewriteSource(union.getLeft(), table_cfg, exec, filter);
				AbstractLoadStatement right = rewriteSource(union.getRight(), table_cfg, exec, filter);

				SetOperationQuery newUnion = new SetOperationQuery(left, union.getContext());
				newUnion.setSource(union.getSource());
				newUnion.setRight(right);
				return newUnion;
			}
			
			return query;
		}

		SelectNode select = (SelectNode) query;
		ColumnList select_list = select.getSelectList();
		Condition where = select.getWhere();
		Condition having = select.getHaving();
		ColumnList group_by = select.getGroupBy();
		ColumnList order_by = select.getOrderBy();
		Expression tables = select.getFromTables();
		boolean distinct = select.isDistinct();
		Expression2 lower = select.getLowerBound();
		Expression2 upper = select.getUpperBound();
		ColumnList new_select = new ColumnList();
		Hashtable table_map = new Hashtable();
		ArrayList aliases = new ArrayList();

		// Get mapping for all columns.
		if (null == table_cfg && null != exec)
		{
			table_cfg = exec.getColumnMetadata();
		}
		// Without metadata the query is returned unrewritten, including its wildcards.
		if (null == table_cfg || table_cfg.size() <= 0)
			return query;

		// Rewrite all tables: the FROM table is replaced, and rewriteField also rewrites the tables
		// joined to it for their columns.
		Expression new_tables = null;
		if (tables != null)
			new_tables = rewriteField(tables, table_cfg, exec, table_map, aliases, filter);

		// Rewrite all column expressions.
		for (int i = 0; i < select_list.size(); i++)
		{
			Column col = (Column) select_list.get(i);

			// Expand wildcards into the columns of the associated set.
			if (col instanceof WildcardMatcher2 || col instanceof StarExpression)
			{
				Expression table = col.getTable();

				if (table != null)
				{
					String name = StringUtils.normalize(table.getAlias());

					if (table_map.containsKey(name) == false)
						name = StringUtils.normalize(query.findSchema(name).getAlias());

					// A qualified wildcard with no known columns is dropped from the select list
					// rather than kept.
					if (table_map.containsKey(name) == true)
					{
						ColumnList substitute = (ColumnList) table_map.get(name);

						for (Column subcol : (ColumnList<Column>) substitute)
							new_select.add(subcol);
					}
				}
				else if (table_map.size() > 0)
				{
					// An unqualified wildcard expands to every recorded table's columns in alias
					// order; if no tables were recorded, the wildcard is dropped.
					Iterator iter = aliases.iterator();
					while (iter.hasNext())
					{
						ColumnList substitute = (ColumnList) table_map.get((String) iter.next());

						for (Column subcol : (ColumnList<Column>) substitute)
							new_select.add(subcol);
					}
				}
			}
			else
			{
				new_select.add(col);
			}
		}

		// Process having and where subquery predicates.
		if (having instanceof ExistsCondition)
		{
			ExistsCondition predicate = (ExistsCondition) having;
			having = new ExistsCondition(rewriteSource(predicate.getSubQuery(), table_cfg, exec, filter));
		}
		else if (having instanceof ConstantPredicate)
		{
			ConstantPredicate predicate = (ConstantPredicate) having;

			AbstractLoadStatement orig_query = predicate.getSubQuery();
			AbstractLoadStatement new_query = rewriteSource(orig_query, table_cfg, exec, filter);

			having = new ConstantPredicate(predicate.getLeft(), new_query, predicate.getOperator(),
					predicate.isNegated());
		}

		if (where instanceof ExistsCondition)
		{
			ExistsCondition predicate = (ExistsCondition) where;
			where = new ExistsCondition(rewriteSource(predicate.getSubQuery(), table_cfg, exec, filter));
		}
		else if (where instanceof ConstantPredicate)
		{
			ConstantPredicate predicate = (ConstantPredicate) where;

			AbstractLoadStatement orig_query = predicate.getSubQuery();
			AbstractLoadStatement new_query = rewriteSource(orig_query, table_cfg, exec, filter);

			where = new ConstantPredicate(predicate.getLeft(), new_query, predicate.getOperator(),
					predicate.isNegated());
		}

		// Create a new SELECT query with the rebuilt fields.
		select = new SelectNode(new_select, where, having, group_by, order_by, select.getExtras(),
				new_tables, select.getTableList(), distinct, lower, upper, query.isDistinctSet(), query.getContext());

		select.setLimit(((SelectNode) query).getLimit());

		return select;
	}

	/**
	 * Class used to transform the query model.
	 */
	static class QueryCopier extends SqlTreeTransformer
	{

		private final ProjectionCollector collector;
		private QueryResolver visitor;

		public QueryCopier(QueryResolver visitor, Connection2 ds) throws Exception
		{
			this.visitor = visitor;
			this.collector = new ProjectionCollector(ds);
		}

		/**
		 * Reflects every node for transformations.
		 * 
		 * @param list Internal list
		 * @return Rewritten list
		 * @throws Exception Upon error
		 */
		@Override
		protected <T> ColumnList<T> rewriteList(ColumnList<T> list) throws Exception
		{
			ColumnList result = new ColumnList();
			boolean modified = false;

			for (T item : list)
			{
				T result_item = rewriteAny(item);

				// Identity comparison: the original list is returned when no item changed and no
				// wildcard was present.
				if (item != result_item)
					modified = true;

				if (item instanceof WildcardMatcher2 || item instanceof StarExpression)
				{
					modified = true;
					// The resolver fills the collector with the wildcard's columns; the collector
					// is cleared afterwards because it is shared across wildcards.
					visitor.visitColumn((Column) item, collector);

					// Add each column from the wildcard.
					for (Column col : collector.getCollected())
						result.add(col);

					collector.clearCollected();
				}
				else if (result_item != null)
				{
					result.add(result_item);
				}
			}

			return modified ? result : list;
		}

		/**
		 * {@inheritDoc} 
		 */
		@Override
		protected Column rewriteExpression(Column expr) throws Exception
		{
			if (expr instanceof ConstantExpression)
			{
				// Resolve the nested expression with a copy of the resolver, then restore it.
				WrappedValue wval = (WrappedValue) ((ConstantExpression) expr).getValueExpression();
				// The resolver is swapped for a copy while the nested value is processed and
				// restored afterwards, so settings for the nested scope do not leak out. An
				// exception skips the restore.
				QueryResolver outer = visitor;

				visitor = visitor.copy();
				visitor.setQuery(wval.getWrapped());

				Column value = super.rewriteExpression(expr);

				visitor = outer;

				return value;
			}

			return super.rewriteExpression(expr);
		}

		/**
		 * {@inheritDoc} 
		 */
		@Override
		protected Expression rewriteFromClause(Expression table) throws Exception
		{

			// Streamline subqueries in the FROM clause:
			if (table.hasSubQuery())
			{
				// Same save-and-restore as above, scoped to a FROM subquery.
				QueryResolver outer = visitor;

				visitor = visitor.copy();
				visitor.setQuery(table.getSubQuery());

				table = super.rewriteFromClause(table);

				visitor = outer;
			}
			else
			{
				table = super.rewriteFromClause(table);
			}

			return table;
		}

		/**
		 * {@inheritDoc} 
		 */
		@Override
		protected boolean visit(Node node) throws Exception
		{
			// The resolver always sees the node currently being visited before the default
			// traversal runs.
			visitor.setQuery(node);
			return super.visit(node);
		}
	}

	/**
	 * Inclusion rule assessment utility.
	 */
	static class ProjectionCollector implements ResultVisitor
	{
		private final ColumnList<Column> list = new ColumnList<>();
		private Connection2 ds;
		private PseudoColumnFilter filter;
		private RowFilter rule;

		/**
		 * Constructor using the connection to configure the table filter.
		 */
		public ProjectionCollector(Connection2 ds) throws Exception
		{
			if (ds != null)
			{
				this.ds = ds;
				this.filter = new PseudoColumnFilter(ds);

				Class<?> cls = ((Class<?>) ds.getPropertyValue(ConnectionProperty2.ProjectionInclusionRuleManager));
				// The rule class named by the connection property is created by reflection with
				// its no-argument constructor; without it, no rule is applied.
				this.rule = cls == null ? null : (RowFilter) cls.newInstance();
			}
		}

		/**
		 * Erase the matched column.
		 */
		public void clearCollected()
		{
			this.list.clear();
		}

		/**
		 * List of projected columns matching the SQL wildcard (*).
		 * 
		 * @return ColumnList instance
		 */
		public ColumnList<Column> getCollected()
		{
			return list;
		}

		/**
		 * {@inheritDoc} 
		 */
		@Override
		public void visitColumn(ColumnFactory context, TableName table, Expression2 expr, ColumnSpec spec)
		{
			String tab = spec.getTable();
			String col = spec.getColumn();

			if (table != null)
				tab = table.getAlias();

			// Include pseudo columns only if supported or configured.
			boolean pseudo = StringUtils.parseBoolean(spec.lookup("IsPseudoColumn"), false);
			boolean skip = false;

			// Checks run in order and the first match decides: a rejected pseudo column, then any
			// nullable column, then the configured rule.
			if (pseudo && filter != null && filter.accepts(tab, col) == false)
				skip = true;
			else if (spec.isNullable())
				skip = true;
			else if (rule != null)
				skip = !rule.accept(spec, context, ds);

			// Add a new column based on the result set.
			if (!skip)
				list.add(new ColumnRef(table, spec.getColumn()));
		}

		/**
		 * {@inheritDoc} 
		 */
		@Override
		public void visitError(ColumnFactory context, TableName table, Expression2 expr, ODataException ex,
				boolean[] cancel)
		{
		}
	}

	/**
	 * Table filter rules for use in the inclusion rules.
	 */
	static class TableKindRules implements TableFilter
	{
		/**
		 * {@inheritDoc}.
		 */
		@Override
		public Expression resolve(Expression table, TableSourceKind type)
		{
			if (TableSourceKind.SimpleTable == type)
				table = Expression.builder(table.getName()).setAlias(table.getAlias()).build();
			else if (TableSourceKind.NestedJoin == type)
				table = Expression.joinBuilder(table.getParent()).setAlias(table.getAlias()).build();
			else if (TableSourceKind.NestedQuery == type)
				table = Expression.subQueryBuilder(table.getSubQuery()).setAlias(table.getAlias()).build();
			else if (TableSourceKind.JoinPart == type)
				table = Expression.builder(table.getName()).setAlias(table.getAlias()).build();
			else
				table = Expression.builder(table.getName()).setAlias(table.getAlias()).build();

			return table;
		}

		@Override
		public boolean accepts(Expression table, TableSourceKind type)
		{
			// Pivot sources are excluded from wildcard table expansion; every other kind is
			// accepted.
			return type != TableSourceKind.Pivot;
		}

		@Override
		public boolean searchesInside(Expression table, TableSourceKind type)
		{
			return true;
		}
	}
}
