package LorbeVel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

/**
 * Execution context of one query: it holds the parameters, per-node properties, registered tables
 * and, after optimizeMergeJoin, the merge-join caches. Lookups it cannot answer itself are
 * delegated to the enclosing statement.
 */
class  QueryContext4 extends StatementHandle
{

	private QueryStatement statement;
	private QueryRef query;
	private Expression currentNode;
	private Session session = null;

	private Hashtable<String, TableName> tables;
	private ParamList params;
	private Hashtable<Object, Hashtable<String, Object>> nodeProperties;	
	private Hashtable<String, Object> hintMap = null;
	private DataStatementConfig options;
	private Hashtable<String, RowSource> joinCache;
	private List<Expression> flattened;
	private Hashtable<String, List<Column>> columnsByName;
	private ExecSettings statistics;

	/**
	 * Constructor
	 * @param _statement statement
	 * @param _query query
	 * @param _params - may be null
	 * @param _s session
	 * @param stats execution settings
	 */
	public QueryContext4(QueryStatement _statement, QueryRef _query, ParamList _params, Session _s, ExecSettings stats)
	{
		super(_query);
		statement = _statement;
		query = _query;
		session = _s;
		// Without explicit parameters they are resolved from the outermost enclosing context and
		// the query's parsed root.
		params = _params == null ? resolveParams(_statement, _query) : _params;
		// Node properties are shared with the nearest ancestor that has any, so limits set here
		// are visible to that chain.
		nodeProperties = findRootHints(_statement);
		statistics = stats;
	}

	private static Hashtable<Object, Hashtable<String, Object>> findRootHints(QueryStatement stmt)
	{
		// Walks up through nested contexts and returns the first non-null property table, or null
		// when none has one.
		while(stmt instanceof StatementHandle)
		{
			Hashtable<Object, Hashtable<String, Object>>  h = ((StatementHandle)stmt).getNodeProperties();

			if(h != null)
			{
				return h;
			}

			stmt = ((StatementHandle)stmt).getParent();
		}

		return null;
	}

	private static void collectMergeColumns(StatementHandle context, AbstractLoadStatement expr, AbstractLoadStatement stmt, Hashtable<String, List<Column>> mergeJoinColumns, ServiceContext2 hostContext)
	{
		// Only sources with an enabled position are of interest; everything else is left out.
		if(stmt.getFrom() == null || stmt.getFrom().getPosition() == null || !stmt.getFrom().getPosition().enabled)
		{
			return; // nothing to do
		}

		Condition pred = expr.getParameters();
		Hashtable<?, ?> extras = null;

		// The statement is prepared and executed against the host context only to read the extras
		// attached to its condition.
		try
		{
			// evaluate the statement to find the markers of its condition
			extras = hostContext.openSession(hostContext.newConnection(context, new ExprParser(expr), null, null)).getExtra();
		}
		catch(Exception _x)
		{
			// A failed evaluation only means no merge columns are recorded for this source.
			return; // not critical, ok to ignore
		}

		// save the columns of the merged statement
		if(extras != null && extras.containsKey(pred) && extras.get(pred) instanceof MergeMarker)
		{

			ColumnList<Column> columns = stmt.getColumns();

			if(columns.size() > 0)
			{

				// Keys are lowercased so that lookups through getColumnsByName are
				// case-insensitive.
				String key = stmt.getFrom().getName().toLowerCase();

				List<Column> cols;
				// Columns of repeated merges into the same source are appended to one list rather
				// than replacing it.
				if(mergeJoinColumns.containsKey(key))
				{
					cols = mergeJoinColumns.get(key);
				}
				else
				{
					cols = new ArrayList<Column>();
					mergeJoinColumns.put(key, cols);
				}

				for(Column c : columns)
				{
					cols.add(c);
				}
			}
		}
	}

	private static void collectFromSelect(StatementHandle context, List<Expression> joins, Expression source, Hashtable<String, String> keyColumns, Hashtable<String, List<Column>> mergeJoinColumns, ServiceContext2 hostContext)
	{
		// The source is added before its children, so the list is in pre-order and index 0 is the
		// outermost source.
		joins.add(source);

		if(source.hasSubQuery())
		{
			collectFromSelect(context, joins, source.getSubQuery().getFrom(), keyColumns, mergeJoinColumns, hostContext);

			// if sub-query is using MERGE JOIN then collect column info as well
			AbstractLoadStatement stmt = source.getSubQuery();
			Condition union = stmt.getParameters();

			// A constant predicate carries the merged statement; both sides are collected and the
			// merged columns captured.
			if(union instanceof ConstantPredicate)
			{
				ConstantPredicate pred = (ConstantPredicate)union;
				AbstractLoadStatement merger = pred.getSubQuery();
				collectFromSelect(context, joins, merger.getFrom(), keyColumns, mergeJoinColumns, hostContext);

				// capture columns specified via FROM EXPR (...), so matching column records can be found when rows 
				// are copied from left-side to right-side (via column position)
				collectMergeColumns(context, stmt, merger, mergeJoinColumns, hostContext);
			}
			else
			{
				// Otherwise the condition is searched for further sub-queries.
				collectFromExpression(context, joins, source.getSubQuery().getParameters(), keyColumns, mergeJoinColumns, hostContext);
			}
		}

		if(source.hasParent())
		{
			collectFromSelect(context, joins, source.getParent(), keyColumns, mergeJoinColumns, hostContext);
		}
	}

	private static void collectFromExpression(StatementHandle context, List<Expression> results, Expression2 predicate, Hashtable<String, String> keyColumns, Hashtable<String, List<Column>> mergeJoinColumns, ServiceContext2 hostContext)
	{
		// Only session-type predicates are walked; anything else contributes no sources.
		if(!(predicate instanceof Condition))
		{
			return; // not handled
		}

		if(predicate instanceof ConstantPredicate)
		{
			collectFromSelect(context, results, ((ConstantPredicate)predicate).getSubQuery().getFrom(), keyColumns, mergeJoinColumns, hostContext);
		}
		else if(predicate instanceof ComparisonPredicate)
		{
			collectFromExpression(context, results, ((ComparisonPredicate)predicate).getLeft(), keyColumns, mergeJoinColumns, hostContext);
			collectFromExpression(context, results, ((ComparisonPredicate)predicate).getRight(), keyColumns, mergeJoinColumns, hostContext);
		}
		else if(predicate instanceof BooleanExpression)
		{
			collectFromExpression(context, results, ((BooleanExpression)predicate).getExpression(), keyColumns, mergeJoinColumns, hostContext);
		}
		else if(predicate instanceof LogicalCondition)
		{
			collectFromExpression(context, results, ((LogicalCondition)predicate).getLeft(), keyColumns, mergeJoinColumns, hostContext);
			collectFromExpression(context, results, ((LogicalCondition)predicate).getRight(), keyColumns, mergeJoinColumns, hostContext);
		}
	}

	private static ParamList resolveParams(QueryStatement stmt, QueryRef query)
	{

		// Climbs to the outermost statement whose parent is not itself a context, so parameters
		// come from the top-level statement; a statement given parameters of its own (a correlated
		// sub-query, with the outer row's values) hands those on to the statements it runs.
		while(stmt instanceof StatementHandle)
		{

			if(((StatementHandle)stmt).getParent() instanceof StatementHandle
				&& stmt.getParams() == ((StatementHandle)stmt).getParent().getParams())
			{
				stmt = ((StatementHandle)stmt).getParent();
			}
			else
			{
				break;
			}
		}

		ParamList parameters = stmt.getParams();

		Node n = query.getParsed().getRoot();

		// When the parsed root declares its own parameter list, a local list is built in that
		// order; otherwise the statement's list is used as is.
		if(n.getTables() != null && n.getTables().size() != 0)
		{

			ParamList local = new ParamList();

			for(ColumnExpression col : n.getTables())
			{
				Object value = col.getValue() == null ? null : col.getValue().getValue();
				int type = col.getType();

				// A declared parameter without a value takes value and type from the statement
				// parameter of the same name.
				if(value == null)
				{
					// take value and type from the parameter of the same name
					for(Param p : parameters)
					{
						String pname = p.getName();

						// A leading @ is ignored on both sides and names are compared without
						// case, so @id matches ID.
						if(pname.startsWith("@"))
						{
							pname = pname.substring(1); // remove @ if present
						}

						String sname = col.getName();

						if(sname.startsWith("@"))
						{
							sname = sname.substring(1);
						}

						if(QueryUtils.equalsIgnoreCase(pname, sname))
						{
							value = p.getValue();
							type = p.getType();
							break;
						}
					}
				}

				// The declared name is kept, including any @ it has; if no match was found the
				// value stays null.
				local.add(new Param(col.getName(), type, value));
			}

			return local;
		}
		else
		{
			return parameters;
		}
	}

	@SuppressWarnings("unchecked")
	public void optimizeMergeJoin(Node _n, ServiceContext2 hc)
	{

		if(!(_n instanceof SelectNode))
		{
			return;
		}
		SelectNode select = (SelectNode)_n;

		// The optimization is limited to simple selects with at most one select item.
		if(!select.isSimpleSelect())
		{
			return;
		}

		if(select.getSelectItems().size() > 1)
		{
			return;
		}

		Object o = getHints().get("disable_merge_join");

		// The hint disable_merge_join=yes, in any case, turns the optimization off.
		if(o instanceof String && QueryUtils.equalsIgnoreCase((String)o, "yes"))
		{
			return; // do not attempt optimization
		}

		List<Expression> joins = new ArrayList<Expression>();
		Hashtable<String, String> keyColumns = null;
		Hashtable<String, List<Column>> mergeJoinColumns = new Hashtable<String, List<Column>>();
		collectFromSelect(this, joins, select.getSource(), keyColumns, mergeJoinColumns, hc);

		HashSet<String> df = new HashSet<String>();

		for(Expression join : joins)
		{
			// only sources with an enabled position take part
			if(join.getPosition() == null || !join.getPosition().enabled)
			{
				continue;
			}

			String name = join.getName();

			if(QueryUtils.isEmpty(name))
			{
				// A positioned source without a name would make the cache keys ambiguous, so the
				// whole optimization is abandoned.
				return; // a positioned source without a name cannot be optimized
			}

			df.add(name.toLowerCase());
		}

		Hashtable<String, Integer> localCount = new Hashtable<String, Integer>();

		for(String def : df)
		{

			for(int i = 0; i < joins.size(); i++)
			{

				Expression join = joins.get(i);

				String name = join.getName();

				if(join.hasSubQuery()
						|| join.hasParent() || !QueryUtils.equalsIgnoreCase(def, name))
				{
					// If the outermost source is a sub-query, has a parent or has another name,
					// nothing is cached at all.
					if(i == 0)
					{
						return;
					} // first column is not in expected form so unsafe to do any optimizations
					continue;
				}

				// Counts how often each positioned source name occurs among the flattened sources.
				localCount.put(def, localCount.containsKey(def) ? localCount.get(def) + 1 : 1);
			}
		}

		// set additional details to speed up execution
		for(String key : localCount.keySet())
		{
			// A cache entry is only worth creating for a source read more than once.
			if(localCount.get(key) > 1)
			{
				if(joinCache == null)
				{
					joinCache = new Hashtable<String, RowSource>();
				}

				// The factory entry holds only the row count; the actual row source is built
				// lazily in getOrCreateJoin.
				joinCache.put(key, RowSourceFactory.create((int)localCount.get(key), statistics));
			}
		}

		// These are set only when the optimization ran to the end; early returns leave the
		// previous values in place.
		flattened = joins;
		columnsByName = mergeJoinColumns;
	}

	@Override
	public Hashtable<Object, Hashtable<String, Object>> getNodeProperties()
	{
		return nodeProperties;
	}

	public void setLimit(Expression ptype, Expression2 count)
	{
		// Null arguments are ignored; a later call for the same node replaces the previous LIMIT.
		if(ptype != null && count != null)
		{
			if(nodeProperties == null)
			{
				nodeProperties = new Hashtable<Object, Hashtable<String, Object>>();
			}

			Hashtable<String, Object> pset;
			if(nodeProperties.containsKey(ptype))
			{
				pset = nodeProperties.get(ptype);
			}
			else
			{
				pset = new Hashtable<String, Object>();
				nodeProperties.put(ptype, pset);
			}

			pset.put("LIMIT", count);
		}
	}

	public Expression2 getLimit(Expression type)
	{

		if(nodeProperties != null && nodeProperties.containsKey(type))
		{

			Hashtable<String, Object> pset = nodeProperties.get(type);

			if(pset.containsKey("LIMIT"))
			{
				return (Expression2)pset.get("LIMIT");
			}
		}

		return null;
	}

	@Override
	public QueryStatement getParent()
	{
		return statement;
	}

	public SchemaAccess getEnvironment()
	{
		return statement.getSchemaAccess();
	}

	/** The connection of the enclosing statement. */
	@Override
	public SchemaAccess getSchemaAccess()
	{
		return getEnvironment();
	}

	public String getSourceName()
	{
		return getEnvironment() instanceof SettingsProvider2 ? ((SettingsProvider2) getEnvironment()).getDataSourceName() : null;
	}

	@Override
	public QueryRef getQuery()
	{
		return query;
	}

	@Override
	public void setQuery(QueryRef query)
	{
		this.query = query;
	}

	@Override
	public ParamList getParams()
	{
		return params;
	}

	@Override
	public ParamList getParameters()
	{
		return params;
	}

	/**
	 * Parameters are fixed at construction; this setter intentionally has no effect.
	 */
	public void setParams(ParamList params)
	{
	}

	public void reset() throws Exception
	{
	}

	@Override
	public int getDepth()
	{
		return statement.getDepth();
	}

	@Override
	public void setDepth(int value)
	{
		statement.setDepth(value);
	}

	public boolean isStrict()
	{
		return !getOptions().getIgnoreKeyNotFoundExceptions();
	}

	public void setSession(Session s)
	{
		this.session = s;
	}

	public Session getSession()
	{
		return session;
	}

	public boolean hasSession()
	{
		return session != null;
	}

	public void setCurrentNode(Expression node)
	{
		this.currentNode = node;
	}

	public Expression getCurrentNode()
	{
		return currentNode;
	}

	public void registerTable(String name, TableName source)
	{

		if(tables == null)
		{
			tables = new Hashtable<String, TableName>();
		}

		// Table names are stored lowercased so that getTable is case-insensitive.
		tables.put(name.toLowerCase(), source);
	}

	private TableName lookupLocalTable(String key)
	{
		return statement instanceof QueryContext4 ? ((QueryContext4)statement).getTable(key) : null;
	}

	public TableName getTable(String name)
	{

		if(tables == null)
		{
			return lookupLocalTable(name);
		}

		String key = name.toLowerCase();

		// Tables not registered here are looked up in the enclosing context, if it is one.
		return tables.containsKey(key) ? tables.get(key) : lookupLocalTable(key);
	}

	@Override
	public void setProperty(String name, String value)
	{
		statement.setProperty(name, value);
	}

	public Hashtable<String, Object> getHints()
	{

		if(hintMap == null)
		{
			// The hints are the attributes the enclosing statement carries, taken once and then
			// reused.
			hintMap = statement.getProperties();
		}

		return hintMap;
	}

	public DataStatementConfig getOptions()
	{
		// Options set on this context take precedence over those read from the connection settings.
		return options == null ? DataStatementConfig.newBuilder(getEnvironment()).build() : options;
	}

	public void setOptions(DataStatementConfig options)
	{
		this.options = options;
	}

	public List<Expression> getFlattened()
	{
		return flattened;
	}

	public List<Column> getColumnsByName(String name)
	{
		if(name == null)
		{
			return null;
		}
		String key = name.toLowerCase();
		// Keys were stored lowercased when the merge columns were collected.
		return columnsByName.containsKey(key) ? columnsByName.get(key) : null;
	}

	/**
	 * The slot sharing the rows of a source read more than once (one with a join cache entry, see
	 * optimizeMergeJoin), made on first request; null for any other source.
	 */
	@Override
	public ColumnExpression findByAlias(String alias)
	{
		if(getJoinIndex(alias) == null)
		{
			return null;
		}
		String key = alias.toLowerCase();
		if(sharedRows == null)
		{
			sharedRows = new Hashtable<String, ColumnExpression>();
		}
		if(!sharedRows.containsKey(key))
		{
			sharedRows.put(key, new ColumnExpression(key));
		}
		return sharedRows.get(key);
	}

	private Hashtable<String, ColumnExpression> sharedRows;

	public RowSource getJoinIndex(String name)
	{

		if(QueryUtils.isEmpty(name))
		{
			return null;
		}

		name = name.toLowerCase();

		return (joinCache != null && joinCache.containsKey(name)) ? joinCache.get(name) : null;
	}

	public RowSource getOrCreateJoin(String name, CacheResultSet data) throws Exception
	{

		name = name.toLowerCase();

		if(!joinCache.containsKey(name))
		{
			return null;
		}

		RowSource cache = joinCache.get(name);

		// The first request replaces the factory placeholder with a batch iterator over the given
		// data; later calls return that same iterator.
		if(cache instanceof RowSourceFactory)
		{
			cache = new BatchIterator(((RowSourceFactory)cache).getRowCount(), data, new DefaultValueConverter(((SettingsProvider2)getEnvironment()).getDefaultConverters()), statistics);
			joinCache.put(name, cache);
		}

		return cache;
	}
}
