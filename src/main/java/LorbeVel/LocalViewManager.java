package LorbeVel;

import java.util.ArrayList;
import java.util.List;

class LocalViewManager extends UserDefinedView implements ViewProvider, RegistryEntry
{
	private String sourceName;
	private boolean isMetadataBacked;

	public static LocalViewManager of(Connection2 connection, String sourceName)
	{
		QueryRegistry context = connection.getRegistry();
		LocalViewManager cached = (LocalViewManager) context.lookup("JSONViewsInstance");
		if (cached != null) return cached;
		LocalViewManager created = new LocalViewManager(connection, sourceName);
		context.register("JSONViewsInstance", created);
		return created;
	}

	public LocalViewManager(Connection2 connection, String sourceName)
	{
		super(connection);
		this.sourceName = sourceName;
		if (StringUtils.isNotEmpty(sourceName)) 
		{
			isMetadataBacked = true;
		}
		else
		{
			isMetadataBacked = false;
		}
	}

	@Override
	public boolean isEnabled()
	{
		return this.isMetadataBacked;
	}

	@Override
	protected void initialize() throws Exception 
	{
		// The view list is read lazily and set to null again after each change to force a reload.
		if (viewNames == null) 
		{
			if (StringUtils.isNotEmpty(this.sourceName)) 
			{
				ViewDefinitionReader reader = new ViewDefinitionReader(this.sourceName);

				try
				{
					reader.open();
				}
				catch (Exception orig)
				{
					throw ExceptionWrapper.wrapWithCause(new DataSourceException(ErrorCategory.METADATA, 0, StringUtils.getMessage(orig)), orig);
				}

				List<String> names = new ArrayList<String>();
				List<String> queries = new ArrayList<String>();
				while (reader.next()) 
				{
					names.add(reader.getName());
					queries.add(reader.getQuery());
				}

				viewNames = names.toArray(new String[0]);
				viewQueries = queries.toArray(new String[0]);
				checkDuplicateViews();
			} 
			else 
			{
				viewNames = new String[0];
				viewQueries = new String[0];
			}
		}
	}

	@Override
	protected boolean matchesFilter(int op, String viewName, AbstractLoadStatement query) throws Exception 
	{
		// Op 0 is create, 1 alter, 2 drop; each checks existence before the file is rewritten.
		initialize();
		int idx = indexOfView(viewName);
		switch (op) 
		{
		case 0: 
			if (idx != -1) 
			{
				throw DbException.create(ErrorCategory.CORE, "CREATE LOCAL VIEW failed. The local view already exists. View: {0}", new Object[] { viewName });
			}
			break;
		case 1: 
			if (idx == -1) 
			{
				throw DbException.create(ErrorCategory.CORE, "ALTER LOCAL VIEW failed. The local view does not exist. View: {0}", new Object[] { viewName });
			}
			break;
		case 2: 
			if (idx == -1) 
			{
				throw DbException.create(ErrorCategory.CORE, "DROP LOCAL VIEW failed. The local view does not exist. View: {0}", new Object[] { viewName });
			}
			break;
		}

		ViewDefinitionWriter writer = null;

		try 
		{
			String queryStr = null;
			if (query != null) 
			{
				queryStr = ApiRequestContext.createDefault().buildStatementSql(query); 
			}

			writer = new ViewDefinitionWriter(this.sourceName);
			writer.open();

			// The whole definition file is rewritten: the altered view gets its new query, a
			// dropped view is left out, and a created view is appended at the end.
			for (int i =0; i < this.viewNames.length; i++)
			{
				if (idx == i)
				{
					if (op == 1)
					{
						writer.write(this.viewNames[i], queryStr);
					}
				}
				else
				{
					writer.write(this.viewNames[i], this.viewQueries[i]);
				}
			}

			if (op == 0)
			{
				writer.write(viewName, queryStr);
			}
		}
		finally
		{
			if (writer != null) writer.close();
		}

		clearCache();
		return true;
	}

	/** Whether the statement is a CREATE LOCAL VIEW or a DROP LOCAL VIEW. */
	static boolean isLocalViewStatement(ExprParser statement)
	{
		return statement.getNode() instanceof CreateViewStatement && ((CreateViewStatement) statement.getNode()).isLocal()
				|| statement.getDropTable() != null && "LOCAL VIEW".equals(statement.getDropTable().getTableType());
	}

	/** Runs a CREATE LOCAL VIEW or a DROP LOCAL VIEW on the views file. */
	void execute(ExprParser statement) throws Exception
	{
		if (!isEnabled())
			throw DbException.create(ErrorCategory.CORE, "Local views are kept in the file the UserDefinedViews setting names, and it is not set.");
		if (statement.getNode() instanceof CreateViewStatement)
			matchesFilter(0, statement.getNode().getName(), ((CreateViewStatement) statement.getNode()).getQuery());
		else
			matchesFilter(2, statement.getDropTable().getTableName(), null);
	}

	/**
	 * Puts each view the query reads (in its FROM clause, joins, derived tables and set operations)
	 * in place of its name as a derived table of the view's query, named as the view.
	 */
	void expand(AbstractLoadStatement query) throws Exception
	{
		if (query instanceof SetOperationQuery)
		{
			expand(((SetOperationQuery) query).getLeft());
			expand(((SetOperationQuery) query).getRight());
		}
		else if (query instanceof UnionNode)
		{
			expand(((UnionNode) query).getLeft());
			expand(((UnionNode) query).getRight());
		}
		else if (query != null && query.getSchema() != null)
			query.setSchema(expand(query.getSchema()));
	}

	private Expression expand(Expression table) throws Exception
	{
		Join join = table.getPredicate();
		if (join != null)
			join = new Join(join.getJoinType(), expand(join.getSource()), join.getCondition(), join.getUsing(), join.getHint());
		AbstractLoadStatement body = table.getSubQuery();
		boolean named = body == null && table.getParent() == null && table.getNamespace() == null && table.getPrefix() == null && table.getSuffix() == null;
		int idx = -1;
		if (named)
		{
			initialize();
			idx = indexOfView(table.getName());
		}
		if (idx >= 0)
			body = ExprParser.parse(this.viewQueries[idx]).getSelect();
		expand(body);
		if (idx >= 0)
			return new Expression.Builder("NESTED_QUERY").setAlias(table.getAlias()).setSubQuery(body).setPredicate(join).build();
		return join == null ? table : Expression.builderFrom(table).setPredicate(join).build();
	}

	private int indexOfView(String viewName) 
	{
		if (this.viewNames != null)
		{
			for (int i = 0; i < this.viewNames.length; i++) 
			{
				// View names match without regard to case.
				if (StringUtils.equalsIgnoreCase(viewName, this.viewNames[i])) 
				{
					return i;
				}
			}
		}

		return -1;
	}

	/** Released from the connection's registry: the views are read again on next use. */
	@Override
	public void release()
	{
		clearCache();
	}

	private void clearCache() 
	{
		this.viewNames = null;
		this.viewQueries = null;
		this.columnCache = null;
	}
}
