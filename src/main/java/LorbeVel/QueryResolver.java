package LorbeVel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Resolves the columns of a query's select list and criteria, passing each one to a ResultVisitor
 * or CriteriaListener. Subqueries get their own resolver, made by copy(), which shares this one's
 * table cache and flags.
 */
public final class QueryResolver
{
	private SchemaAccess connection;
	private Node query;
	private TableCache cache;
	private TableNameMatcher tables;
	private int flags;
	private Context tableResolver;
	private ColumnFactory columnFactory;
	private ColumnType metadata;
	private ResultVisitor resultVisitor;
	private CriteriaListener criteriaListener;
	/**
	 * Enclosing resolver, set only on resolvers made for criteria subqueries. findTable walks up
	 * through it so that correlated qualifiers resolve against outer queries.
	 */
	private QueryResolver parent;

	/**
	 * Construct a QueryResolver based on connection
	 */
	public QueryResolver(SchemaAccess connection, Node sqlQuery)
	{
		this.connection = connection;
		this.query = sqlQuery;
		this.cache = new TableCache();
		this.flags = 0;
	}
	
	private QueryResolver()
	{
		this.cache = new TableCache();
		this.flags = 0;
	}
	
	/**
	 * Adjust behavior of subsequent calls depending on <code>flags</code>:
	 * <ul>
	 *   <li><code>1</code>: table names are treated as unique, lookups use a single pass</li>
	 *   <li><code>4</code>: schema and table names are unescaped before metadata lookups</li>
	 * </ul>
	 */
	public void setFlags(int flags)
	{
		// Bit 1 switches the shared cache to single-pass lookups. Clearing the bit later does not
		// reset the cache back to non-unique.
		this.flags = flags;
		
		// forward settings to other objects
		if((this.flags & 1) > 0)
			cache.setUnique(true);
	}

	public Node getQuery()
	{
		return query;
	}
	
	public void setQuery(Node query)
	{
		this.query = query;
		// The cached tables and column metadata belong to the old query, so they are rebuilt
		// lazily for the new one.
		cache = new TableCache();
		tables = null;
	}

	public void setResultVisitor(ResultVisitor resultVisitor)
	{
		this.resultVisitor = resultVisitor;
	}

	public void setCriteriaListener(CriteriaListener criteriaListener)
	{
		this.criteriaListener = criteriaListener;
	}

	/**
	 * Columns are visited only when a result visitor is set. Criteria are visited whenever the
	 * query has parameters, which assumes a criteria listener has been set for leaf conditions.
	 */
	public void execute() throws Exception
	{
		if(resultVisitor != null)
		{
			// visit each selected column
			ColumnList<Column> columns = query.createItems();
			for(int i = 0; i < columns.size(); i++)
				visitColumn((Expression2) columns.get(i), resultVisitor);
		}
		
		if(query.getParameters() != null)
			visitCriteria(query.getParameters(), resultVisitor, criteriaListener);			
	}
	
	/**
	 * Walks the condition tree depth first, left operand before right. Only leaf conditions reach
	 * the listener. Subqueries in predicates run through a child resolver whose parent is this
	 * one. Any other node type fails.
	 */
	public void visitCriteria(Expression2 parameters, ResultVisitor resultVisitor, CriteriaListener criteriaListener) throws Exception
	{
		if(parameters instanceof LogicalCondition)
		{	
			visitCriteria(((LogicalCondition)parameters).getLeft(), resultVisitor, criteriaListener);
			visitCriteria(((LogicalCondition)parameters).getRight(), resultVisitor, criteriaListener);
		}
		else if(parameters instanceof BooleanExpression)
		{
			visitCriteria(((BooleanExpression)parameters).getExpression(), resultVisitor, criteriaListener);
		}
		else if(parameters instanceof ConstantPredicate)
		{
			AbstractLoadStatement subquery = ((ConstantPredicate)parameters).getSubquery();
			
			// copy() carries over the query, cache and flags but not the visitor, the listener or
			// the parent, so each is set before execute().
			QueryResolver resolver = copy();
			resolver.query = subquery;
			resolver.resultVisitor = this.resultVisitor;
			resolver.criteriaListener = criteriaListener;
			resolver.parent = this; // relation to parent used in searches
			
			resolver.execute();
		}
		else if(parameters instanceof ExistsCondition)
		{
			AbstractLoadStatement subquery = ((ExistsCondition)parameters).getSubquery();
			
			QueryResolver resolver = copy();
			resolver.query = subquery;
			resolver.resultVisitor = this.resultVisitor;
			resolver.criteriaListener = criteriaListener;
			resolver.parent = this; // relation to parent used in searches
			
			resolver.execute();
		}
		else if(parameters instanceof Condition2)
		{
			Condition2 leafQuery = (Condition2) parameters;
			criteriaListener.fireCriteria(getColumnFactory(), leafQuery);
		}
		else
			throw DbException.create(ErrorCategory.CORE,"Not supported.");
	}

	public void visitColumn(Expression2 columnExpr, ResultVisitor resultVisitor) throws Exception
	{
		// A star without a qualifier expands to every column of every table in FROM order. A
		// qualified star expands to the columns of the table whose alias matches.
		if(columnExpr instanceof StarExpression || columnExpr instanceof WildcardMatcher2)
		{
			TableName refTable = columnExpr.getTableRef();
			if(refTable == null)
			{
				TableNameMatcher tables = getTables();
				for(int i = 0; i < tables.size(); i++)
				{
					TableName table = tables.get(i);
					
					ColumnNameMatcher tableColumns = getTableColumns(table, true);
					for(int j = 0; j < tableColumns.size(); j++)
					{
						ColumnSpec tableColumn = tableColumns.get(j);
						resultVisitor.visitColumn(getColumnFactory(), table, columnExpr, tableColumn);
					}
				}
			}
			else
			{
				TableName table = getTables().find(refTable.getAlias());
				ColumnNameMatcher tableColumns = getTableColumns(table, true);
				for(int j = 0; j < tableColumns.size(); j++)
				{
					ColumnSpec tableColumn = tableColumns.get(j);
					resultVisitor.visitColumn(getColumnFactory(), table, columnExpr, tableColumn);
				}
			}
		}
		else if(columnExpr instanceof Assignment)
		{
			TableName refTable;
			if(columnExpr.getTableRef() == null)
				refTable = findTable(null);
			else
				refTable = findTable(columnExpr.getTableRef().getAlias());

			// find in the columns list
			ColumnNameMatcher tableColumns = getTableColumns(refTable, false);
			ColumnSpec tableColumn = tableColumns.find(columnExpr.getColumnName());
			if(tableColumn == null)
			{
				// One-element array used as an out parameter, so the visitor can mark the
				// missing-column error as handled. If it does, the visitor is then called with a
				// null column.
				boolean[] handled = new boolean[1];
				handled[0] = false;
				
				HttpErrorException err = DbException.fromError(
					new ErrorBuilder.Builder().withCode(ErrorCategory.CORE)
						.withMessage("Unable to find the column '{0}' in the table '{1}'.",columnExpr.getColumnName(),refTable.getPath())
						.withProperty("exception.code","COLUMN_NOT_FOUND")
						.build()
				  );
				
				resultVisitor.visitError(getColumnFactory(), refTable, columnExpr, err, handled);
				
				// has the error been handled?
				if(!handled[0])
					throw err;
			}
			resultVisitor.visitColumn(getColumnFactory(), refTable, columnExpr, tableColumn);
		}
		else if(columnExpr instanceof AliasExpression || columnExpr instanceof ReferenceExpression || columnExpr instanceof CastExpression || columnExpr instanceof BinaryExpression)
		{
			// calculated columns are reported as columns of their own
			ResolvedType result = ((Connection2) connection).getExpressionEngine().compile(columnExpr).resolveType(createMetadata());
						
			ColumnSpec calculatedColumn = new ColumnSpec(-1, null, null, null, null, columnExpr.getColumnName(), 
				columnExpr.getLabel(), TypeMapper.toSqlType(result.dataType), 
				-1, result.precision, result.scale, result.radix, false, false, false, true, true, false, false, null, null, (Hashtable) null);
			
			resultVisitor.visitColumn(getColumnFactory(), null, columnExpr, calculatedColumn);
		}
		else if(columnExpr instanceof ConstantExpression)
		{
			WrappedValue queryExpr = (WrappedValue) ((ConstantExpression) columnExpr).getValueExpression();
			Node subquery = queryExpr.getWrapped();

			// A scalar subquery column must define exactly one column. Zero, several or null all
			// raise an error.
			QueryResolver resolver = copy();
			resolver.query = subquery;
			List definedColumns = resolver.getColumnFactory().getColumns();
			if(definedColumns != null && definedColumns.size() == 1)
			{
				ColumnSpec calculatedColumn = (ColumnSpec) definedColumns.get(0);
				resultVisitor.visitColumn(getColumnFactory(), null, columnExpr, calculatedColumn);
			}
			else
				throw DbException.create(ErrorCategory.CORE,"Unable to find the sub query column '{0}' in the table.",new Object[]{columnExpr.getColumnName()});
		}
		else
			throw DbException.create(ErrorCategory.CORE,"Not Support the column type.");
				
	}
	
	/**
	 * Walks <code>sqlQuery</code> and its parts, reporting each to <code>rowAction</code>.
	 */
	public void applyQuery(Node sqlQuery, NodeVisitor2 rowAction) throws Exception
	{
		sqlQuery.accept(rowAction);
	}

	/**
	 * Replaces a plain table reference with the alias entry of the same name in any case, keeping
	 * the reference's own alias. References with a subquery or a parent are returned unchanged,
	 * and a null reference gives null.
	 */
	static TableName applyAliases(ColumnList<VisitableEntry> aliases, TableName refTable)
	{
		if(refTable == null) return null;

		if(aliases != null && !refTable.hasSubQuery() && !refTable.hasParent())
		{
			for(int i = 0; i < aliases.size(); i++)
			{
				VisitableEntry alias = aliases.get(i);
				if(!(StringUtils.equalsIgnoreCase(refTable.getName(), alias.getName())))
					continue;
				
				// The column list of the entry names the columns of its query in order.
				for(int c = 0; c < alias.getItems().size() && c < alias.getOptions().getColumns().size(); c++)
					alias.getOptions().getColumns().get(c).setAlias(alias.getItems().get(c));
				return TableName.builder(alias.getName())
					.setSubQuery(alias.getOptions())
					.setAlias(refTable.getAlias())
					.build();
			}
		}
		return refTable;
	}

	/**
	 * Adds one entry for each item in the join chain, recursing along getNext(). Each entry keeps
	 * its join so the columns can be found later.
	 */
	private static void collectSubqueryTables(JoinItem join, RowList<TableName> tables)	{
		tables.add(TableName.builder(join.getName())
				.setLocation(join)
				.build());
		
		if(join.getNext() != null)
			collectSubqueryTables(join.getNext(), tables);
	}
	
	/**
	 * Built once per query and cached until setQuery. For a union only the leftmost branch is
	 * used, because its tables define the column set.
	 */
	private TableNameMatcher getTables() throws Exception
	{
		if(tables == null)
		{
			tables = new TableNameMatcher(flags);
			
			// resolve alias names
			Node unionChild = query;
			if(query instanceof UnionNode)
				for(; unionChild instanceof UnionNode; unionChild = ((UnionNode) unionChild).getLeft());
			
			if(unionChild instanceof SelectNode)
			{
				tables.addAll(resolveAliases((SelectNode) unionChild));
				// When batch is supported, the sort items are read as joins and each joined table
				// is added after alias resolution.
				if(unionChild.supportsBatch())
				{
					ColumnList<Join> pivots = ((AbstractLoadStatement) unionChild).getSortItems();
					for(int i = 0; i < pivots.size(); i++)
					{
						Join pivot = pivots.get(i);
						TableName relatedTable = pivot.getTable();
						if(relatedTable != null)
							tables.add(applyAliases(unionChild.getFilters(), relatedTable));
					}
				}
				
				if(unionChild.supportsUpdates())
				{
					RowList updates = fromTables((SelectNode) unionChild);
					RowList<TableName> subqueries = new RowList<TableName>();
					for(int i = 0; i < updates.size(); i++)
					{
						TableName refTable = (TableName) updates.get(i);
						if(refTable.hasLocation())
							collectSubqueryTables(refTable.getLocation(), subqueries);
					}
					tables.addAll(subqueries);
				}
			}
			else
				throw DbException.create(ErrorCategory.CORE,"Not Support.");
		}
		
		return tables;
	}

	/**
	 * The tables of the FROM clause in order: the first table, then the table of each join.
	 */
	private static RowList fromTables(SelectNode select)
	{
		RowList tableNames = new RowList();
		for(Expression from = select.getFrom(); from != null; from = from.getPredicate() == null ? null : from.getPredicate().getTable())
			tableNames.add(from);
		return tableNames;
	}

	private RowList resolveAliases(SelectNode unionChild)
	{
		RowList tableNames = fromTables(unionChild);
		ColumnList<VisitableEntry> aliases = unionChild.getFilters();
		if(aliases != null && aliases.size() > 0)
		{
			RowList aliasedTableNames = new RowList(tableNames.size());
			for(int j = 0; j < tableNames.size(); j++)
			{
				TableName tableName = (TableName) tableNames.get(j);
				TableName aliasedTableName = applyAliases(aliases, tableName);
				
				aliasedTableNames.add(aliasedTableName);
			}
			
			return aliasedTableNames;
		}
		else
			return tableNames;
	}
	
	/**
	 * Metadata is cached per table through the shared cache. A loaded null result is cached too,
	 * so with the case-insensitive pass running first, the lookup is repeated only when no entry
	 * matches at all.
	 */
	private ColumnSpec[] resolveColumns(TableName refTable, boolean fallbackToDual) throws Exception
	{
		ColumnSpec[] columns = cache.get(refTable);
		if(columns == null)
		{
			// The dual-table substitute applies only when the caller allows it and the
			// IncludeDualTable connection property is true.
			if(fallbackToDual 
					&& StringUtils.toBoolean(this.connection.getProperty("IncludeDualTable"), false)
					&& DualTableSupport.isDualTable(refTable.getPrefix(), refTable.getSuffix(), refTable.getName()))
			{
				columns = DualTableSupport.getDualColumns(refTable.getPrefix(), refTable.getSuffix(), refTable.getName());
			}
			else
			{
				String prefix = refTable.getPrefix();
				String suffix = refTable.getSuffix();
				String table = refTable.getName();
				
				// With flag 4, the suffix and table name are unescaped before lookup, except for
				// dual table names. The prefix is never unescaped.
				if((flags & 4) > 0 && !DualTableSupport.isDualTableName(table))
				{
					suffix = StringUtils.unescapeName(suffix);
					table = StringUtils.unescapeName(table);
				}
				
				// load the table metadata
				if(tableResolver != null)
					columns = tableResolver.getColumns(prefix, suffix, table);
				else
					columns = ((Connection2) connection).getColumns(prefix, suffix, table);
			}
			
			cache.put(refTable, columns);
		}
		return columns;
	}

	/**
	 * Columns come from the first source that applies, in this order: a derived-table subquery, a
	 * parent table's metadata, a namespace cursor, the anonymous join definitions, and finally
	 * catalog metadata.
	 */
	private ColumnNameMatcher getTableColumns(TableName refTable, boolean fallbackToDual) throws Exception
	{
		ColumnNameMatcher tableColumnMatches = new ColumnNameMatcher(flags);

		// a derived table takes its columns from the subquery
		if(refTable.getSubQuery() != null)
		{
			AbstractLoadStatement subquery = refTable.getSubQuery();
			
			QueryResolver resolver = copy();
			resolver.query = subquery;
			List definedColumns = resolver.getColumnFactory().getColumns();

			for(int i = 0; i < definedColumns.size(); i++)
			{
				ColumnSpec definedColumn = (ColumnSpec) definedColumns.get(i);
				
				// Subquery columns are re-homed under the derived table's alias, so qualified
				// references through that alias match them.
				ColumnSpec transferedColumn = ColumnSpec.copyWithValues(-1, refTable.getAlias(), refTable.getAlias(), definedColumn.getColumnName(), definedColumn.getLabel(), definedColumn);
				
				tableColumnMatches.add(transferedColumn);
			}
			
			if(refTable.getStep() != null)
				applyPivot(refTable.getStep(), tableColumnMatches);
		}
		else if (refTable.getParent() != null) {
			tableColumnMatches.addAllItems(resolveColumns(refTable.getParent(), fallbackToDual));
		}
		else if(refTable.hasNamespace())
			tableColumnMatches.addAllItems(ResultCursor.create(refTable.getNamespace()).getColumns());
		else if(refTable.isAnonymous())
			addSelectColumns(refTable.getLocation(), tableColumnMatches);
		else
			tableColumnMatches.addAllItems(resolveColumns(refTable, fallbackToDual));
		
		return tableColumnMatches;
	}

	/**
	 * Build additional columns created by pivot and unpivot commands 
	 */
	private void applyPivot(BatchEntry pivot, ColumnNameMatcher tableColumnMatches) throws Exception
	{
		// PIVOT drops the response column and the pivot source columns, then adds one column per
		// IN value, each typed like the pivot column. UNPIVOT drops the listed columns and adds an
		// attribute column and a value column.
		PivotMode pivotMode = pivot.getHeader();
		if(PivotMode.PIVOT == pivotMode)
		{
			Expression2 responseColumn = pivot.getResponse();
			
			// 1. remove the response column

			if(responseColumn != null)
			{
				ColumnSpec column = tableColumnMatches.find(responseColumn.getColumnName());
				if(column != null)
					tableColumnMatches.remove(column);
			}

			// 2. find the pivot column and the columns it uses
			
			ColumnSpec pivotColumn = null;
			ArrayList<Assignment> assignments = new ArrayList<Assignment>();

			Expression2 pivotRule = pivot.getRequest();
			if(pivotRule instanceof Assignment)
			{
				Assignment alias = ((Assignment) pivotRule);
				pivotColumn = tableColumnMatches.find(alias.getColumnName());
				assignments.add(alias);
			}
			else if(pivotRule instanceof AliasExpression)
			{
				// resolve column
				AliasExpression expression = ((AliasExpression) pivotRule);
				ResolvedType result = ((Connection2) connection).getExpressionEngine().compile(expression).resolveType(new MetadataAccessor((Connection2) connection, null, tableColumnMatches.toArray(new ColumnSpec[tableColumnMatches.size()])));
				
				// For an expression pivot, the pivot column's type is found by evaluating it
				// against the current column set. Only its direct Assignment arguments count as
				// source columns.
				pivotColumn = new ColumnSpec(-1, null, null, null, null, expression.getColumnName(), 
					expression.getLabel(), TypeMapper.toSqlType(result.dataType), 
					-1, result.precision, result.scale, result.radix, false, false, false, true, true, false, false, null, null, (Hashtable) null);
				
				// find assignments
				for(Expression2 expression2 : expression.getArguments())
				{
					if(expression2 instanceof Assignment)
						assignments.add((Assignment) expression2);
				}
			}
			
			if(pivotColumn != null)
			{
				// 3. remove columns used in an assignment
				for(Assignment alias : assignments)
				{
					ColumnSpec column = tableColumnMatches.find(alias.getColumnName());
					if(column != null)
						tableColumnMatches.remove(column);
				}

				// 4. add new columns based on the pivot column.
				Expression2[] possibleValues = pivot.getParts();
				for(int i = 0; i < possibleValues.length; i++)
				{
					Expression2 pivotSection = possibleValues[i];
					if(pivotSection instanceof Assignment)
					{
						Assignment alias = ((Assignment) pivotSection);

						ColumnSpec transferedColumn = new ColumnSpec(-1, pivotColumn.getCatalog(), pivotColumn.getSchema(), pivotColumn.getTable(), pivotColumn.getTableAlias(), alias.getColumnName(), 
								alias.getLabel(), pivotColumn.getDataType(),
								-1, pivotColumn.getPrecision(), pivotColumn.getScale(), pivotColumn.getRadix(), false, false, false, true, true, false, false, null, null, (Hashtable) null);

						tableColumnMatches.add(transferedColumn);
					}
				}
			}
		}
		else if(PivotMode.UNPIVOT == pivotMode)
		{
			ColumnSpec template = null;
			
			Expression2[] candidateSections = pivot.getParts();
			if(candidateSections != null && candidateSections.length > 0)
			{
				// remove all columns that are unpivoted; the first one serves as template
				for(int i = 0; i < candidateSections.length; i++)
				{
					if(candidateSections[i] instanceof Assignment)
					{
						Assignment assignment = (Assignment) candidateSections[i];
						ColumnSpec sourceColumn = tableColumnMatches.find(assignment.getColumnName());
						// The template is taken only from index 0. If the first part is not an
						// Assignment or is not found, no columns are added, even though the other
						// matches are still removed.
						if(i == 0)
							template = sourceColumn;
						
						if(sourceColumn != null)
							// remove individual columns from the return type
							tableColumnMatches.remove(sourceColumn);
					}
				}
			}
			
			if(template != null)
			{
			
				// add the attribute column 
				Expression2 attributeColumn = pivot.getRequest();
	
				ColumnSpec transferedColumn = new ColumnSpec(-1, template.getCatalog(), template.getSchema(), template.getTable(), template.getTableAlias(), attributeColumn.getColumnName(), attributeColumn.getLabel(),
							template.getDataType(), -1, template.getPrecision(), template.getScale(),
							template.getRadix(), false, false, false, true, true, false, false, null, null, (Hashtable) null);
	
				tableColumnMatches.add(transferedColumn);
	
				// add the value column as VARCHAR (12) with length 2000
				Expression2 valueColumn = pivot.getResponse();
	
				// The value column is always VARCHAR, sql type 12, with precision 2000, whatever
				// the types of the source columns.
				transferedColumn = new ColumnSpec(-1, template.getCatalog(), template.getSchema(), template.getTable(), template.getTableAlias(), valueColumn.getColumnName(), valueColumn.getLabel(), 
						12, -1, 2000, 0, 0, false, false, false, true, true, false, false, null, null, (Hashtable) null);
				
				tableColumnMatches.add(transferedColumn);
			}
		}	
	}
	
	/**
	 * Adds the columns declared by the join item.
	 */
	private void addSelectColumns(JoinItem subquery, ColumnNameMatcher tableColumnMatches) throws Exception
	{
		if(subquery != null && subquery.getColumns() != null)
		{
			for(int i = 0; i < subquery.getColumns().size(); i++)
			{
				ColumnDefinition spec = subquery.getColumns().get(i);

				// Columns are numbered by their position in the definition list. A label that is
				// not numeric gives 0.
				ColumnSpec transferedColumn = new ColumnSpec(i, subquery.getName(), subquery.getName(), spec.name, spec.name, DualTableSupport.toDataType(spec.sqlType),
						StringUtils.toInt(spec.label, 0));

				tableColumnMatches.add(transferedColumn);
			}
		}
	}
	
	/**
	 * A null qualifier means the query's main table. Otherwise each resolver up the parent chain
	 * is searched in turn, and the first match wins. If the outermost resolver has no match, the
	 * result is null.
	 */
	private TableName findTable(String qualifier) throws Exception
	{
		if(qualifier == null)
		{
			TableName refTable = query.getSchema();
			ColumnList<VisitableEntry> aliases = query.getFilters();
			if(aliases != null && refTable != null)
				refTable = applyAliases(aliases, refTable);
			
			return refTable;
		}
		
		// search this query first, then the enclosing queries
		QueryResolver activeResolver = this;
		while(activeResolver != null)
		{
			TableName foundTable = activeResolver.getTables().find(qualifier);
			if(foundTable != null || activeResolver.parent == null)
				return foundTable;
			
			activeResolver = activeResolver.parent;
		}
		
		return null;
	}

	/**
	 * The table column the expression names: its qualifier picks the table (the main table when it
	 * has none); null when there is no such table or column.
	 */
	ColumnSpec findColumn(Expression2 expr) throws Exception
	{
		TableName refTable = findTable(expr.getTableRef() == null ? null : expr.getTableRef().getAlias());
		return refTable == null ? null : getTableColumns(refTable, false).find(expr.getColumnName());
	}

	private ColumnType createMetadata() {
		if(metadata == null)
			metadata = new ResolverContext(this, (ConnectionContext2) connection, query);
		return metadata;
	}
	
	private ColumnFactory getColumnFactory() {
		if(columnFactory == null)
			columnFactory = new ColumnFactory(this);
		return columnFactory;
	}

	/**
	 * Matches cached metadata entries by table. The prefix and suffix are compared only when the
	 * cached entry has them, and the name is always compared.
	 */
	class TableMatcher extends MatchList<TableQualifier,TableName>
	{
		
		public TableMatcher(int flags)
		{
			super(flags);
		}
		
		@Override
		protected boolean matchesElement(TableQualifier element, TableName value, boolean exactCaseOnly)
		{
			if(exactCaseOnly)
			{
				if(element.table.getPrefix() != null && !StringUtils.equalsExact(element.table.getPrefix(),value.getPrefix()))
					return false;
	
				if(element.table.getSuffix() != null && !StringUtils.equalsExact(element.table.getSuffix(),value.getSuffix()))
					return false;
	
				return StringUtils.equalsExact(element.table.getName(),value.getName());
			}
			else
			{
				if(element.table.getPrefix() != null && !StringUtils.equalsIgnoreCase(element.table.getPrefix(),value.getPrefix()))
					return false;
	
				if(element.table.getSuffix() != null && !StringUtils.equalsIgnoreCase(element.table.getSuffix(),value.getSuffix()))
					return false;
	
				return StringUtils.equalsIgnoreCase(element.table.getName(), value.getName());
			}
		}
	}
	
	class ColumnNameMatcher extends MatchList<ColumnSpec,String>
	{
		public ColumnNameMatcher(int flags)
		{
			super(flags);
		}
		
		@Override
		protected boolean matchesElement(ColumnSpec element, String value, boolean exactCaseOnly)
		{
			if(exactCaseOnly)
				return StringUtils.equalsExact(element.getColumn(),value);
			else
				return StringUtils.equalsIgnoreCase(element.getColumn(), value);
		}
	}
	
	class TableNameMatcher extends MatchList<TableName,String>
	{
		public TableNameMatcher(int flags)
		{
			super(flags);
		}
		
		@Override
		protected boolean matchesElement(TableName element, String value, boolean exactCaseOnly)
		{
			// A table derived from a parent matches through the parent's alias, not its own.
			String aliasName = element.getParent() != null?element.getParent().getAlias():element.getAlias();
	
			if(exactCaseOnly)
				return StringUtils.equalsExact(aliasName,value);
			else
				return StringUtils.equalsIgnoreCase(aliasName, value);
		}
	}

	abstract class MatchList<TElement,TQualifier> extends ArrayList<TElement>
	{
		protected int mode;
		protected List<TElement> items;
	
		protected MatchList(int mode)
		{
			this.mode = mode;
			// This list is unused; lookups run over the ArrayList itself.
			this.items = new ArrayList();
		}
		
		/**
		 * Mode bit 1 means one case-insensitive pass. Otherwise an exact-case pass follows the
		 * case-insensitive one, but because the first pass already returns any match, the second
		 * one never finds anything new.
		 */
		public TElement find(TQualifier qualifier)
		{
			// unique names: a single pass is enough
			if((this.mode & 1) > 0)
			{
				for(int i = 0; i < size(); i++)
				{
					TElement element = get(i);
					
					if(matchesElement(element,qualifier,false))
						return element;
				}
			}
			else
			{
				for(int i = 0; i < size(); i++)
				{
					TElement element = get(i);
					
					if(matchesElement(element,qualifier,false))
						return element;
				}
				
				for(int i = 0; i < size(); i++)
				{
					TElement element = get(i);
	
					if(matchesElement(element,qualifier,true))
						return element;
				}
			}
			
			return null;
		}

		protected abstract boolean matchesElement(TElement element, TQualifier value, boolean exactCaseOnly);

		public void addAllItems(TElement[] staticMembers)
		{
			if(staticMembers != null)
			{
				for(int i = 0; i < staticMembers.length; i++)
					add(staticMembers[i]);
			}
		}

	}

	class ResolverContext extends ColumnType
	{
		private QueryResolver resolver;
		private MetadataAccessor metaResolver;

		public ResolverContext(QueryResolver resolver, ConnectionContext2 connection, Node activityType)
		{
			this.resolver = resolver;
			this.metaResolver = new MetadataAccessor(connection, activityType, null);
		}
		
		@Override
		public SchemaAccess getConnection()
		{
			return metaResolver.getConnection();
		}

		@Override
		public ValueConverter getInputConverter()
		{
			return metaResolver.getInputConverter();
		}

		@Override
		public ValueConverter getOutputConverter()
		{
			return metaResolver.getOutputConverter();
		}

		@Override
		public Object getResultMetadata()
		{
			return metaResolver.getResultMetadata();
		}

		@Override
		public TypeResolver getTypeResolver()
		{
			return metaResolver.getTypeResolver();
		}

		@Override
		public Column resolveColumn(Expression2 sourceColumnExpr) throws Exception
		{
			// alias expressions are not resolved to columns
			if(sourceColumnExpr instanceof AliasExpression)
				return null;
				
			return this.resolver.getColumnFactory().resolve(sourceColumnExpr);
		}

		@Override
		public Object resolveAlias(AliasExpression mathRule) throws Exception
		{
			return metaResolver.resolveAlias(mathRule);
		}

		@Override
		public boolean isCaseSensitive() {
			return metaResolver.isCaseSensitive();
		}

		@Override
		public Hashtable<String, Object> getProperties() {
			return metaResolver.getProperties();
		}
	}

	class TableQualifier
	{
		public TableName table;
		public ColumnSpec[] columns;
	}
	
	class TableCache
	{
		private TableMatcher tableMatches;
		private boolean unique = false;
		
		public TableCache()
		{
			
		}
		
		public void setUnique(boolean unique)
		{
			this.unique = unique;
		}
		
		public void put(TableName table, ColumnSpec[] columns)
		{
			if(tableMatches == null)
				tableMatches = new TableMatcher(unique?1:2);
			
			TableQualifier tq = new TableQualifier();
			tq.table = table;
			tq.columns = columns;
			
			tableMatches.add(tq);
		}
		
		public ColumnSpec[] get(TableName refTable)
		{
			if(tableMatches == null)
				return null;
			
			TableQualifier foundTable = tableMatches.find(refTable);
			if(foundTable != null)
				return foundTable.columns;
			else
				return null;
		}
	}

	/**
	 * Create a copy of the this QueryResolver
	 */
	public QueryResolver copy()	{
		QueryResolver newResolver = new QueryResolver();
		newResolver.connection = this.connection;
		newResolver.query = this.query;
		newResolver.cache = this.cache;
		newResolver.flags = this.flags;
		return newResolver;
	}
}
