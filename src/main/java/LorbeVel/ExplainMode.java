package LorbeVel;

import java.util.ArrayList;
import java.util.List;

/**
 * Explain state for one statement tree, kept in the root handle's attributes under
 * STATE_STORE_KEY; begin stores it and finish removes it.
 */
public class ExplainMode
{
	enum OutputFormat
	{
		XML, JSON, TEXT, HTML
	}

	private static final String	STATE_STORE_KEY	= "ExplainModeStateStoreKey";

	private OutputFormat		format			= OutputFormat.XML;
	private String				fileName		= "";

	private int					rowCount;
	private boolean				verbose;
	private boolean				preferEmulation;
	private boolean				strict;

	/**
	 * A null statement gives TEXT format, no file name, no analyze output, no strict mode and 10
	 * emulated rows.
	 */
	private ExplainMode(ExplainStatement es) throws Exception
	{
		this.format = formatOf(es);
		this.fileName = fileNameOf(es);
		this.verbose = es != null && es.isAnalyze();
		this.rowCount = parseRowCount(es);
		// Always false here, so execute tries catalog metadata before running the query for its
		// columns.
		this.preferEmulation = false;
		// The Strict option (false by default) lets a failed evaluation fail the statement.
		this.strict = es != null && StringUtils.toBoolean(es.getOption("Strict"), false);
	}

	/**
	 * A single-row, single-column EXPLAIN result whose only cell is the whole plan text.
	 */
	static class ExplainResultSet extends ArrayScrollableResult
	{
		private String	text;

		public ExplainResultSet(String text)
		{
			super(columnsFor(text), 1);
			this.text = text;
		}

		private static ColumnSpec[] columnsFor(String text)
		{
			// The column width is the text length, with a floor of 1: null or "" gives 1, "abc"
			// gives 3.
			int len = text == null ? 1 : text.length();
			if(len <= 0)
			{
				len = 1;
			}
			return new ColumnSpec[] { ColumnSpec.copyWithValues(0, "EXPLAIN", "EXPLAIN", "EXPLAIN", "EXPLAIN", new ColumnSpec(
					"EXPLAIN", 12, len)) };
		}

		@Override
		protected Object makeValue(int row, String prefix, int index, int type)
		{
			return this.text;
		}
	}

	public ProcessListener getListener()
	{
		TraceSupport p;
		switch(this.format)
		{
			case JSON:
				p = new QueryTracer(-1, this.fileName, true);
				break;
			case TEXT:
				p = new ExplainLogger(-1, this.fileName, true);
				break;
			case HTML:
				p = new CachedQueryPlan(-1, this.fileName, true);
				break;
			case XML:
			default:
				p = new QueryTraceLogger(-1, this.fileName, true);
				break;
		}// switch
		// Tracing is only enabled for ANALYZE; otherwise the tracer is created but stays off.
		p.setEnabled(this.verbose);
		return p;
	}

	public static String currentThreadName()
	{
		return Thread.currentThread().getName();
	}

	public static boolean isActive(ResultHandle handle)
	{
		return getState(handle) != null;
	}

	public static boolean isVerbose(ResultHandle handle)
	{
		ExplainMode state = getState(handle);
		return state != null && state.verbose;
	}

	public static boolean isStrict(ResultHandle handle)
	{
		ExplainMode state = getState(handle);
		return state != null && state.strict;
	}

	public static boolean begin(ExplainStatement es, ResultHandle p) throws Exception
	{
		// Returns false if explain is already active on the root, so a nested statement never
		// replaces the running state.
		if(getState(p) != null)
			return false;
		ExplainMode state = new ExplainMode(es);
		if(!ExecModel.registerTracer(p, state))
			return false;

		// The state is stored only after the tracer registered, so a refused registration leaves
		// nothing behind.
		setState(p, state);
		return true;
	}

	public static ResultSet2 finish(ResultHandle cc, ResultSet2 jdbcRs) throws Exception
	{
		// When explain is not active the driver result passes through untouched.
		if(getState(cc) == null)
			return jdbcRs;// not active.

		if(jdbcRs != null)
		{
			// Drain remaining rows and close; fail-soft.
			try
			{
				while(jdbcRs.next())
				{
				}
				jdbcRs.close();
			}
			catch(Exception ignored)
			{
			}
		}

		try
		{
			Labeled p = ExecModel.fetchResult();
			String planText = p == null ? null : p.getLabel();
			// A missing plan becomes an empty one-cell result rather than null.
			if(planText == null)
			{
				planText = "";
			}// if

			return new ExplainResultSet(planText);
		}
		finally
		{
			// The state is removed even if building the result throws, so the next statement on
			// this root starts clean.
			clearState(cc);
		}
	}

	/**
	 * True when this expression, a parent, a subquery's FROM or a predicate's table reaches the
	 * dual table; parents are followed first and the predicate is checked last.
	 */
	private static boolean isExplainNode(Expression son)
	{
		if(son == null)
		{
			return false;
		}// if
		if(son.hasParent())
		{
			if(isExplainNode(son.getParent()))
			{
				return true;
			}// if
		}// if
		else if(son.hasSubQuery())
		{
			AbstractLoadStatement sub = son.getSubQuery();
			Expression root = sub == null ? null : sub.getFrom();
			if(isExplainNode(root))
			{
				return true;
			}// if
		}// else if
		else
		{
			if(DualTableSupport.isDualTable(son.getPrefix(), son.getSuffix(), son.getName()))
			{
				return true;
			}// if
		}// else

		return son.hasPredicate() && isExplainNode(son.getPredicate().getTable());
	}

	public static boolean isExplainStatement(ExprParser pq)
	{
		if(pq == null)
		{
			return false;
		}
		AbstractDatabaseCatalog AbstractDatabaseCatalog = pq.getSelect();
		return AbstractDatabaseCatalog != null && isExplainNode(AbstractDatabaseCatalog.getSchema());
	}

	public static ColumnSpec[] resolveColumns(ResultHandle handle)
	{
		List<ColumnSpec> acc = new ArrayList<ColumnSpec>();
		ColumnSpec[] cachedCols = new ColumnSpec[0];

		// Any missing link from handle to statement body gives an empty column list.
		if(handle == null || handle.getQuery() == null || handle.getQuery().getStatement() == null
				|| handle.getQuery().getStatement().getBody() == null)
		{
			return cachedCols;
		}

		SelectNode config = handle.getQuery().getStatement().getBody();
		ColumnList select = config.getSelectList();
		try
		{

			Expression from = config.getFrom();
			SchemaAccess AbstractDatabaseCatalog = handle.getSchemaAccess();
			// Catalog metadata is used only for a single simple FROM table; anything else falls
			// through to the select list alone.
			if(from != null && from.isSimple() && AbstractDatabaseCatalog != null)
			{
				ColumnSpec[] cols = AbstractDatabaseCatalog.getColumns(from.getPrefix(), from.getSuffix(), from.getName());
				if(cols != null && cols.length > 0)
				{
					// With no select list the catalog columns are returned as they are, in catalog
					// order.
					if(select == null || select.size() <= 0)
					{
						return cols;
					}// if
					// Positions run consecutively across expanded stars: SELECT a, *, b over 3
					// table columns gives positions 0 to 4.
					int pos = 0;
					for(int i = 0; i < select.size(); i++)
					{
						Column c = (Column)select.get(i);
						if(c instanceof WildcardMatcher2 || QueryUtils.equalsIgnoreCase(c.getName(), "*"))
						{
							for(int j = 0; j < cols.length; j++)
							{
								ColumnSpec cs = cols[j];
								acc.add(ColumnSpec.copyWithValues(pos++, from.getName(), from.getAlias(), cs.getColumn(), cs.getColumn(), cs));
							}// for
						}// if
						else
						{
							ColumnSpec cs = null;
							// The first column whose name or label matches, ignoring case, wins.
							for(int j = 0; j < cols.length; j++)
							{
								ColumnSpec t = cols[j];
								if(QueryUtils.equalsIgnoreCase(t.getColumn(), c.getName())
										|| QueryUtils.equalsIgnoreCase(t.getLabel(), c.getName()))
								{
									cs = t;
									break;
								}// if
							}// for
							if(cs == null)
							{
								// A column the catalog does not know still gets a spec from its
								// own name and alias.
								cs = new ColumnSpec(c.getName(), c.getAlias());
							}// if
							acc.add(ColumnSpec.copyWithValues(pos++, from.getName(), from.getAlias(), c.getName(), c.getAlias(), cs));
						}// else
					}// for
					cachedCols = acc.toArray(new ColumnSpec[acc.size()]);
					return cachedCols;
				}// if
			}// if
		}
		catch(Exception ex)
		{
		}

		// Fallback: any catalog error or empty catalog result ends here, with one spec per select
		// item positioned by its index.
		if(select != null && select.size() > 0)
		{
			cachedCols = new ColumnSpec[select.size()];
			for(int i = 0; i < select.size(); i++)
			{
				Column c = (Column)select.get(i);
				ColumnSpec cs = new ColumnSpec(c.getName(), c.getAlias());
				ColumnSpec cs2 = new ColumnSpec(i, cs);
				Expression alias = c.getTable();
				if(alias != null)
				{
					cs2 = new ColumnSpec(i, alias.getName(), alias.getAlias(), cs2);
				}// if
				cachedCols[i] = cs2;
			}// for
		}// if
		return cachedCols;
	}// resolveColumns

	public static void expandAsterisks(ResultHandle p) throws Exception
	{
		if(p == null || p.getQuery() == null)
		{
			return;
		}// if
		QueryRef pp = p.getQuery();
		ExprParser pq = pp.getStatement();
		// Rewriting happens only when the query has an asterisk, the schema access is a settings
		// provider and ExpandAsteriskColumn is true.
		if(pq == null || pq.getBody() == null || !pq.getBody().hasAsterisk())
		{
			return;
		}// if
		SchemaAccess AbstractDatabaseCatalog = p.getSchemaAccess();
		if(!(AbstractDatabaseCatalog instanceof SettingsProvider2))
		{
			return;
		}// if
		SettingsProvider2 reader = (SettingsProvider2)AbstractDatabaseCatalog;
		if(!reader.getBoolean(ConnectionProperty2.ExpandAsteriskColumn, false))
		{
			return;
		}// if

		ExprParser outPq = SqlRewriter.applyQueryOptions(pq, reader.getConnection());
		// The query is swapped only when the rewrite changed it, and it keeps the original
		// parameters.
		if(outPq != null && !outPq.equals(pq))
		{
			p.setQuery(new QueryRef(outPq, pp.getParams()));
		}// if
	}// expandAsterisks

	public static ColumnSpec[] runEmulated(Connection3 conn, ResultHandle p, ParamList params, int fetchSize)
	{
		if(conn == null || p == null || rootOf(p) == null)
			return new ColumnSpec[0];
		ColumnSpec[] out = null;
		ResultSet2 rs = null;
		ExplainMode state = getState(p);
		try
		{
			// The state is taken off while the query runs, so that run is not treated as an
			// explain; finally puts it back even on failure.
			clearState(p);
			// Only the columns are asked for.
			if((fetchSize & 2) == 0)
			{
				fetchSize |= 2;
			}// if
			try
			{
				rs = conn.executeQuery(p, params, fetchSize);
				if(rs != null && rs.getColumns() != null)
				{
					out = rs.getColumns();
				}// if
			}
			finally
			{
				if(rs != null)
				{
					rs.close();
				}// if
			}
		}
		catch(Exception ignore)
		{
		}
		finally
		{
			setState(p, state);
		}
		// Any failure is swallowed and yields an empty column array, never null.
		return out == null ? new ColumnSpec[0] : out;
	}// runEmulated

	public static ResultSet2 execute(ResultHandle p, Connection3 conn, ParamList params, int fetchSize) throws Exception
	{
		ColumnSpec[] colMetadata;
		ExplainMode state;
		boolean preferEmulation = p != null && rootOf(p) != null
				&& (state = getState(p)) != null && state.preferEmulation;
		// Whichever source is tried first, the other one is only used when the first gives no
		// columns.
		if(preferEmulation)
		{
			colMetadata = runEmulated(conn, p, params, fetchSize);
			if(colMetadata == null || colMetadata.length == 0)
			{
				colMetadata = resolveColumns(p);
			}// if
		}// if
		else
		{
			colMetadata = resolveColumns(p);
			if(colMetadata == null || colMetadata.length == 0)
			{
				colMetadata = runEmulated(conn, p, params, fetchSize);
			}// if
		}// else

		int rowCount = emulatedRowCount(p);
		if(rowCount > 0)
		{
			ExecModel.getTracer(p).logEvent(QueryLogMessage.unflagged("Emulated data source result with " + rowCount + " rows"), TraceLevel.INFO);
		}// if
		// The result holds no real data: the resolved columns with rowCount emulated rows.
		return new ArrayScrollableResult(colMetadata, rowCount);
	}// execute

	// ---------------------------
	// Helpers
	// ---------------------------

	/**
	 * The statement the application runs: the explain state is kept on it, so the statements run on
	 * its behalf share it.
	 */
	private static ResultHandle rootOf(ResultHandle p)
	{
		while(p instanceof StatementHandle && ((StatementHandle)p).getParent() != null)
			p = ((StatementHandle)p).getParent();
		return p;
	}

	public static ExplainMode getState(ResultHandle p)
	{
		if(p == null || rootOf(p) == null)
			return null;
		Object o = rootOf(p).getAttributes().get(STATE_STORE_KEY);
		// A value of another type under the key counts as no state.
		return o instanceof ExplainMode ? (ExplainMode)o : null;
	}

	public static void setState(ResultHandle p, ExplainMode s)
	{
		if(p == null || rootOf(p) == null)
			return;
		rootOf(p).getAttributes().put(STATE_STORE_KEY, s);
	}

	public static void clearState(ResultHandle p)
	{
		if(p == null || rootOf(p) == null)
			return;
		rootOf(p).getAttributes().remove(STATE_STORE_KEY);
	}

	private static OutputFormat formatOf(ExplainStatement es)
	{
		if(es == null)
		{
			return OutputFormat.TEXT;
		}// if

		// An explicit FORMAT wins over the file extension; an unrecognised FORMAT value gives
		// TEXT.
		String format = es.getOption("FORMAT");
		if(format != null)
		{
			if(QueryUtils.equalsIgnoreCase("json", format))
			{
				return OutputFormat.JSON;
			}// if
			if(QueryUtils.equalsIgnoreCase("xml", format))
			{
				return OutputFormat.XML;
			}// if
			if(QueryUtils.equalsIgnoreCase("html", format))
			{
				return OutputFormat.HTML;
			}// if
			return OutputFormat.TEXT;
		}// if
		return formatFromFileName(es.getOption("FileName"));
	}

	/**
	 * Only the text after the last dot counts, ignoring case: "plan.HTM" gives HTML, "a.tar.json"
	 * gives JSON, and "plan" or "plan.csv" gives TEXT.
	 */
	private static OutputFormat formatFromFileName(String name)
	{
		if(QueryUtils.isEmpty(name))
		{
			return OutputFormat.TEXT;
		}// if
		int dot = name.lastIndexOf('.');
		if(dot < 0)
		{
			return OutputFormat.TEXT;
		}// if
		String ext = name.substring(dot + 1);
		if(QueryUtils.equalsIgnoreCase(ext, "json"))
		{
			return OutputFormat.JSON;
		}// if
		if(QueryUtils.equalsIgnoreCase(ext, "xml"))
		{
			return OutputFormat.XML;
		}// if
		if(QueryUtils.equalsIgnoreCase(ext, "html") || QueryUtils.equalsIgnoreCase(ext, "htm"))
		{
			return OutputFormat.HTML;
		}// if
		if(QueryUtils.equalsIgnoreCase(ext, "txt"))
		{
			return OutputFormat.TEXT;
		}// if
		// Default
		return OutputFormat.TEXT;
	}// formatFromFileName

	private static String fileNameOf(ExplainStatement es)
	{
		if(es == null)
		{
			return "";
		}// if
		String f = es.getOption("FileName");
		return f != null ? f : "";
	}

	private static int parseRowCount(ExplainStatement es) throws Exception
	{
		if(es == null)
			return 10;
		String s = es.getOption("EmulatedRowCount");
		// A missing or empty option gives the default of 10 rows.
		if(QueryUtils.isEmpty(s))
			return 10;
		int n;
		try
		{
			n = Integer.parseInt(s);
		}
		catch(Exception ex)
		{
			throw ErrorFactory2.wrap(new DataSourceException("Invalid EmulatedRowCount value '" + s
					+ "': expected a positive integer."));
		}
		// "0", "-5" and "abc" are all rejected, so the constructor and therefore begin fail on
		// them.
		if(n <= 0)
		{
			throw ErrorFactory2.wrap(new DataSourceException("Invalid EmulatedRowCount value '" + s
					+ "': must be a positive integer."));
		}
		return n;
	}

	public static int emulatedRowCount(ResultHandle p)
	{
		if(p == null || rootOf(p) == null)
			return 10;
		ExplainMode state = getState(p);
		// With no explain state the default of 10 rows applies.
		return state == null ? 10 : state.rowCount;
	}
}// ExplainMode
