package LorbeVel;

/**
 * Forward-only cursor over one NodeResult; previous always fails and moveTo only supports
 * rewinding to START_INDEX.
 */
public class ExecResultSet implements ResultSource, CacheResultSet
{
	private NodeResult currentReader;
	private QueryContext3 context;
	private ServiceContext2 source;
	private Target resultSet;
	private int rowIndex = 0;
	private boolean firstFetch = true;
	/**
	 * Row index before the first row; reset and moveTo both rely on this value.
	 */
	public static int START_INDEX = -1;

	ExecResultSet(ServiceContext2 source)
	{
		this.source = source;
	}

	private DelegatingBinding createBuffer()
	{
		return new DelegatingBinding(context);
	}

	private QueryPlanBuilder createReader(ExprWalker node, boolean streaming) throws Exception
	{
		return streaming ? new StreamingPlanBuilder(context, source, node) : new QueryPlanBuilder(context, source, node);
	}

	private QueryResolver2 createStreamingReader(QueryContext3 schema, AbstractDatabaseCatalog model)
	{
		return new QueryResolver2(schema, source, model, null);
	}

	private BufferedQueryResolver createBufferedReader(QueryContext3 schema, AbstractDatabaseCatalog model)
	{
		return new BufferedQueryResolver(schema, source, model, null);
	}

	public Object getValue(int column) throws Exception
	{
		return resultSet == null ? null : resultSet.getValue(column).getValue();
	}

	private void prepare() throws Exception
	{
	}


	private void closeReader() throws Exception
	{
		if (currentReader != null)
			currentReader.close(true);
		currentReader = null;
	}

	void open(StatementHandle conn, int maxRows, QueryPushdown pushdown) throws Exception
	{
		QueryContext wrapper = new QueryContext(conn, maxRows, pushdown);
		currentReader = execute(wrapper);
		// reset runs after execute so the cursor starts before the first row with firstFetch set.
		reset();
	}

	protected NodeResult execute(QueryContext3 globals) throws Exception
	{
		this.context = globals;
		prepare();
		DelegatingBinding binding = createBuffer();
		ParentNode<QueryContext3> path = createCursor(globals);
		path.visit(binding);
		// The bound walk records the FROM items of each level the plan is built from.
		path.visitAll(binding.getDelegate());

		AbstractLoadStatement stmt = globals.getSchemaInfo().getQueryRef().getQuery().getSelect();
		
		if (stmt instanceof OptionedStatement)
			binding.getDelegate().setOptions(((OptionedStatement)stmt).getOptions());
		
		// Set operation queries get the streaming builder, matching the buffered resolver chosen
		// in createCursor.
		QueryPlanBuilder builder = createReader(binding.getDelegate(), stmt instanceof SetOperationQuery);
		path.visit(builder);

		return builder.getResult();
	}

	private ParentNode<QueryContext3> createCursor(QueryContext3 globals)
	{
		AbstractLoadStatement stmt = globals.getSchemaInfo().getQueryRef().getQuery().getSelect();
		return stmt instanceof SetOperationQuery ? createBufferedReader(globals, stmt) : createStreamingReader(globals,
			stmt);
	}

	/**
	 * Returns false when nothing is open, so moveTo(START_INDEX) fails on a closed or unopened
	 * set.
	 */
	private boolean reset()
	{
		if (currentReader == null)
			return false;
		resultSet = null;
		rowIndex = START_INDEX;
		firstFetch = true;

		return true;
	}

	static Object convertValue(Object value, int column, int targetType, ColumnSpec[] si, ValueConverter convManager)
		throws Exception
	{
		if (value == null)
			return null;
		// -99 requests the value unchanged
		if (targetType == -99)
			return value;

		// Converts only when the requested type differs from the column type; a null value stays
		// null for any type.
		return targetType == si[column].getDataType() ? value : convManager.convert(value, targetType, si[column]
			.getRadix(), null);
	}

	@Override
	public int getRowCount()
	{
		ExecRowBuffer rowSized = currentReader == null ? null : currentReader.getRows();
		return rowSized == null ? 0 : rowSized.getRowCount();
	}

	/**
	 * Fetches the next batch; the first call passes true so the reader knows it is the initial
	 * fetch.
	 */
	private boolean advance() throws Exception
	{
		rowIndex = START_INDEX + 1;
		boolean first = firstFetch;
		firstFetch = false;
		return currentReader.fetch(first);
	}

	private boolean loadNextSet() throws Exception
	{
		// Takes the next buffered row; rowIndex counts rows within the current batch from
		// START_INDEX + 1.
		resultSet = currentReader.getRows().nextRow();
		boolean loaded = resultSet != null;
		if (loaded)
			rowIndex++;
		return loaded;
	}

	@Override
	public boolean next() throws Exception
	{
		// Requires an open context; calling next before open throws even though a null reader
		// would return false.
		Logger4 logger = context.getTableInfo().getLogger();
		int LOG_PRIO = 6;
		if (logger != null && logger.getLevel() >= LOG_PRIO)
			QueryContext.notifyListener(LOG_PRIO, () -> "ExecRS.Cursor: " + (rowIndex + 1) + " of " + getRowCount(),
				logger);

		if (currentReader == null)
			return false;

		// Tries the current buffer first and fetches another batch only when it is exhausted;
		// fails once a fetch returns false or yields no row.
		return loadNextSet() || advance() && loadNextSet();
	}

	@Override
	public boolean previous() throws Exception
	{
		return false;
	}

	@Override
	public ColumnSpec[] getColumns() throws Exception
	{
		return currentReader.getColumns();
	}

	@Override
	public void closeResultSet() throws Exception
	{
		closeReader();
	}

	// not cacheable for now
	@Override
	public int getCacheSize() throws Exception
	{
		return -1;
	}

	@Override
	public boolean moveTo(int offset) throws Exception
	{
		return (offset == START_INDEX) && this.reset();
	}

	@Override
	public int getCursorRow()
	{
		return currentReader.getCursorRow();
	}

	@Override
	public Object getDataValue(int column) throws Exception
	{
		ColumnSpec[] si = getColumns();
		int targetType = si[column].getDataType();
		return getConvertedValue(column, targetType);
	}

	@Override
	public Object getConvertedValue(int column, int targetType) throws Exception
	{
		return convertValue(getValue(column), column, targetType, getColumns(), context.getConverter(true));
	}

	@Override
	public void setReaderFlushListener(ResultHandler readerFlushListener)
	{
		currentReader.setFlushListener(readerFlushListener);
	}
}
