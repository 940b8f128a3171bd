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
