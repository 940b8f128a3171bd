package LorbeVel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Row source that opens its rows by pushing the query down through the connector; the Object
 * overrides at the end cast to ResultSet2 and forward to the typed methods.
 */
public class PushdownExecutor extends RowSourceExecutor implements NodeResult {
	private ExecutionHelper executor;
	private ServiceContext2 connector;
	/**
	 * Set by initRows and a buffered fetchCount, cleared when resolveTarget finds no ready row, so
	 * it gates whether the current row is copied out.
	 */
	private boolean hasPending = false;
	private boolean leftSemi;
	private boolean useRsbTime;

	PushdownExecutor(ExecutionHelper executorService, ServiceContext2 serviceContext, Expression rowSourceExp,
			RowMode rowSourceMode, CancelFlag cancelFlag, boolean topLevel2, QueryContext3 queryContext) {
		super(rowSourceExp, rowSourceMode, cancelFlag, topLevel2, queryContext);
		executor = executorService;
		connector = serviceContext;
		// Left-semi mode also decides below that child requests run on the connector's optimizer
		// rather than on the executor.
		leftSemi = rowSourceMode == RowMode.LEFT_SEMI;
		useRsbTime = connector.getStore().getConnection().getBoolean(ConnectionProperty2.UseRSBTime, false);
	}

	protected ColumnSpec[] resolveColumns(ResultSet2 cursor, QueryPlanContext columnContext) throws Exception {
		return cursor.getColumns();
	}

	protected void closeResult(ResultSet2 cursor) throws Exception {
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * Picks a description for the trace and the statement to run: pivot, join, table function or
	 * sub-query, in that order of precedence.
	 */
	protected ResultSet2 createResult(QueryPlanContext executionContext, Expression rowSourceExp,
			ColumnSpec[] resultColumns, Target target, int rowLimit) throws Exception {
		ProcessListener traceListener = ExecModel.getTracer(executionContext.getSession().getSchemaInfo());

		String sqlDescription = "Composing individual query to push";
		boolean isUnpivot = false;
		AbstractLoadStatement query = null;
		if (rowSourceExp.getStep() != null) {
			isUnpivot = true;
			TableDescriptor2 tableDescriptor = executionContext.getTableDescriptor(leftSemi, false, rowSourceExp);
			// Only the first Sql of the descriptor feeds the pivot query; any further slices are
			// not read here.
			Sql sql = tableDescriptor.getSqls()[0];
			AbstractLoadStatement unpivotQueryForTable = sql.getQuery();
			query = executionContext.createPivotQuery(unpivotQueryForTable, rowSourceExp,
					computeColumnNames(unpivotQueryForTable.getColumns(), rowSourceExp, executionContext,
							resultColumns, target));
			if (query != null)
				sqlDescription = "*** Construct and execute internal "
						+ (rowSourceExp.getStep().getHeader() == PivotMode.PIVOT ? "pivot" : "unpivot")
						+ " query ***\n\t" + query;
		} else if (rowSourceExp.getJoin() != null) {
			boolean isChain = false;
			String tableNamePrefix = rowSourceExp.getName();
			if (!QueryUtils.isEmpty(tableNamePrefix) && tableNamePrefix
					.startsWith("mj1234567890")) {
				isChain = true;
			} else {
				TableDescriptor2 tableDescriptor = executionContext.getTableDescriptor(leftSemi, false, rowSourceExp);
				AbstractLoadStatement someQuery = tableDescriptor.getSqls()[0].getQuery();
				query = someQuery;
			}
			sqlDescription = isChain ? "*** Pushing join ***"
					: "*** Executing nested join ***";
		} else if (rowSourceExp.isTableFunction()) {
			sqlDescription = "*** Executing TVF-query ***";
		} else {
			query = rowSourceExp.getSubQuery();
			if (query != null) {
				if (query instanceof RecursiveQueryNode) {
					boolean isRecursive = ((RecursiveQueryNode) query).isReevaluationRequired();
					String tmpTabName = ((RecursiveQueryNode) query).getName();
					sqlDescription = "Executing " + (isRecursive ? "recursive " : "union ") + "CTE query of name '"
							+ tmpTabName + "' \n\t" + query;
				} else
					sqlDescription = "Executing sub-query:\n\t" + query;

				// A limit of 2 is treated as schema-only throughout this class, so registering and
				// the schema-only check are skipped when it is already set.
				if (rowLimit != 2) {
					executionContext.register(rowSourceExp);
					if (executionContext.isSchemaOnly(rowSourceExp)) {
						// Downgrading to schema-only here lets the sub-query return metadata
						// without rows when the parent only needs its shape.
						rowLimit = 2;
						sqlDescription = "Executing sub-query (schema-only parent query detected):\n\t" + query;
					}
				}
			}
		}
		return runWithLogging(traceListener, sqlDescription, isUnpivot, query, rowSourceExp, target, rowLimit,
				executionContext);
	}

	private ResultSet2 runWithLogging(ProcessListener traceListener, String sqlDescription, boolean isUnpivot,
			AbstractLoadStatement query, Expression rowSourceExp, Target target, int rowLimit,
			QueryPlanContext executionContext) throws Exception {
		return StatementExecutor2.execute(traceListener, () -> {
			if (query == null)
				traceListener.onStatement(OptimizationStep.PUSH_DOWN.withDescription(sqlDescription));
			else
				traceListener.onBlock(query,
						OptimizationStep.PUSH_DOWN.withDescription(sqlDescription).withFlag(isUnpivot));
			// Only select, set-operation and cached-plan statements run as statements; everything
			// else, including a null query, goes through the table operator.
			return (query != null && (query instanceof SelectNode || query instanceof SetOperationQuery
					|| query instanceof SplittableNode))
							? createFromStatement(query, target, rowLimit, executionContext)
							: createTableOperator(rowSourceExp, executionContext, rowLimit);
		});
	}

	private String[] computeColumnNames(ColumnList<Column> columns, Expression tableExpression,
			QueryPlanContext columnContext, ColumnSpec[] inColumns, Target target) throws Exception {
		ColumnSpec[] metaCols = null;
		// Pivot always needs the source column list; unpivot needs it only when a wildcard is
		// selected.
		boolean mustResolveMetaList = tableExpression.getStep().getHeader() == PivotMode.PIVOT;
		if (!mustResolveMetaList) {
			for (Column col : columns) {
				if (col instanceof WildcardMatcher2 || QueryUtils.equalsIgnoreCase(col.getName(), "*")) {
					mustResolveMetaList = true;
					break;
				}
			}
		}
		if (mustResolveMetaList) {
			if (tableExpression.isSimple())
				metaCols = connector.getStore().getConnection().getColumns(tableExpression.getCatalog(),
						tableExpression.getSchema(), tableExpression.getName());
			else {
				// Reopens the same source without its pivot and with a limit of 2, so only the
				// column metadata is fetched; the cursor is not closed here.
				ResultSet2 cursor = createResult(columnContext,
						Expression.builderFrom(tableExpression)
								.setStep(null)
								.build(),
						inColumns, target, 2);
				metaCols = cursor.getColumns();
			}
		}
		// Returning null leaves the pivot query to work from its own column list.
		if (metaCols == null)
			return null;

		// construct view column names and make sure they are not duplicated
		String[] defColumns = new String[metaCols.length];
		HashSet<String> colNameSet = new HashSet<>();
		for (int i = 0; i < metaCols.length; i++) {
			ColumnSpec tmpCol = metaCols[i];
			String colName = (QueryUtils.isEmpty(tmpCol.getLabel()) ? tmpCol.getName() : tmpCol.getLabel());
			// Names are compared lower-cased, so "Amount" and "AMOUNT" count as duplicates.
			String colNameLc = colName.toLowerCase();

			if (colNameSet.contains(colNameLc))
				throw ExceptionWrapper.wrap(new ErrorBuilder(393220,
						"Duplicate column name '" + colName + "' in [" + tableExpression.getName() + "]"));
			colNameSet.add(colNameLc);
			defColumns[i] = colName;
		}
		return defColumns;
	}

	/**
	 * Answers a schema-only request from the connection's table metadata instead of running the
	 * query; returns null when that cannot be done, so the caller falls back to executing.
	 */
	private ResultSet2 buildFromMetadata(Connection2 tableContext, Expression tableExpression,
			Sql[] qualifierArray, ProcessListener traceListener) throws Exception {
		if (!tableExpression.isSimple())
			return null;
		if (tableExpression.getNamespace() != null)
			return null;
		ColumnList<Column> colList = qualifierArray[0].getQuery().getColumns();
		for (Column column : colList) {
			// Any computed select item needs the real query to know its type, so metadata alone is
			// not enough.
			if (!(column instanceof ColumnRef)) {
				return null;
			}
		}
		traceListener.log(
				(qualifierArray.length > 1 ? QueryLogMessage.slicedPushedReplaced
						: QueryLogMessage.pushedQueryMetadataRequest.append("" + qualifierArray[0].getQuery())),
				TraceLevel.WARNING);
		ColumnSpec[] basicColumnArray = tableContext.getColumns(tableExpression.getCatalog(), tableExpression.getSchema(),
				tableExpression.getName());
		return createRowSource(tableExpression.getAlias(), colList, ResultBuilder.fromColumns(basicColumnArray));
	}

	private ResultSet2 createTableOperator(Expression tableExpression, QueryPlanContext columnContext, int rowLimit)
			throws Exception {
		// A dummy table with no parameter bindings yields an empty result without touching the
		// source.
		if (DummyVirtualTable.isVirtualTable(tableExpression)) {
			boolean hasParams = false;
			for (ColumnExpression binding : columnContext.getBindings(tableExpression.getAlias())) {
				if (binding.isParameter()) {
					hasParams = true;
					break;
				}
			}
			if (!hasParams)
				return DummyVirtualTable.create();
		}
		if (DerivedTableCheck.isValuesDerivedTable(tableExpression)) {
			return ResultCursor.create(tableExpression.getNamespace());
		}
		StatementHandle requestContext = columnContext.getSession()
				.getSchemaInfo();
		// An open handle registered under this table name on the request (the shared rows of a
		// table read more than once) is returned as is, ahead of any pushdown.
		if (requestContext instanceof QueryContext4) {
			RowSource cursor = ((QueryContext4) requestContext)
					.getJoinIndex(tableExpression.getName());
			if (cursor instanceof ResultSet2)
				return (ResultSet2) cursor;
		}

		Connection2 connectionContext = connector.getStore().getConnection();
		TableDescriptor2 tableDescriptor = columnContext.getTableDescriptor(leftSemi, false, tableExpression);
		// Any result still open on the descriptor is closed before its Sqls are run again.
		closeResult(tableDescriptor.getOpenResult());
		ExprParser[] qualifierSet = tableDescriptor.getSqls();
		ProcessListener traceListener = ExecModel.getTracer(columnContext.getSession().getSchemaInfo());
		if (columnContext.isSchemaOnly(tableExpression) || tableDescriptor.isSchemaOnly()) {
			rowLimit = 2;
			traceListener.log(QueryLogMessage.schemaOnlyAssigned.append("" + qualifierSet[0].getQuery()),
					TraceLevel.WARNING);
		}
		if (rowLimit == 2) {
			ResultSet2 data = buildFromMetadata(connectionContext, tableExpression, qualifierSet,
					traceListener);
			if (data != null)
				return data;
		}

		// Re-entering means the statement is run directly by the connector and skips the
		// optimizer, table-function and reuse paths below.
		boolean reenteringExecModel = (columnContext.isReentrant(tableExpression) || tableDescriptor.isReentrant());
		if (!reenteringExecModel) {
			Object outerObj = columnContext.getSession().getPushdown().getSliceValue(tableExpression);
			reenteringExecModel = (outerObj instanceof PlanSource) && (((PlanSource) outerObj).isCached());
		}

		// One Sql slice on a single-source alias is run as one child request; several slices are
		// combined by CacheResultSet further down.
		if (qualifierSet.length <= 1 && !columnContext.isMultiSource(tableExpression.getAlias())) {
			if (rowLimit != 2) {
				Object outerObj = columnContext.getSession().getPushdown().getSliceValue(tableExpression);
				if (outerObj instanceof PlanSource && (((PlanSource) outerObj).isCached())) {
					SplittableNode plan;
					if (outerObj instanceof DynamicPlanSource)
						plan = new RowsNode(((DynamicPlanSource) outerObj).getRows(),
								tableExpression);
					else
						plan = (SplittableNode) ((PlanSource) outerObj).getPlan().clone();

					// The cached plan takes the pushed statement and the request maps its source
					// to this table, so the plan reads the sliced columns.
					plan.setStatement(qualifierSet[0].getQuery());
					if (requestContext instanceof QueryContext4) {
						TableName source = ((QueryContext4) requestContext).getTable(tableExpression.getName());
						((QueryContext4) requestContext).registerTable(qualifierSet[0].getQuery().getFrom().getName(),
								source == null ? tableExpression : source);
					}
					traceListener.log(QueryLogMessage.verticalSlicing.append("" + qualifierSet[0].getQuery()),
							TraceLevel.INFO);
					// A null result means vertical slicing failed; execution then falls through to
					// pushing the query itself.
					ResultSet2 result = executeCachedPlan(plan, rowLimit, columnContext, reenteringExecModel);
					if (result != null)
						return result;
					traceListener.log(QueryLogMessage.verticalSliceFailed.append("" + qualifierSet[0].getQuery()),
							TraceLevel.WARNING);
				}
			}

			StatementHandle childContext = connector.newConnection(requestContext,
					qualifierSet[0], null,
					columnContext.getListener());
			AbstractLoadStatement statement = qualifierSet[0].getQuery();
			// A Sql without a parsed statement is traced by its raw text.
			String tableQuerySql = (statement == null ? qualifierSet[0].getText() : statement.toString());
			traceListener.log(
					QueryLogMessage.composedPushQuery
							.append((reenteringExecModel ? QueryLogMessage.reEnteringExecModel.getText() : "")
									+ (rowLimit == 2 ? QueryLogMessage.schemaOnlyNote.getText() : "")
									+ QueryLogMessage.labelSeparator.getText() + tableQuerySql),
					TraceLevel.INFO);

			// The child request is prepared before any of the execution paths below use it.
			connector.prepareResult(childContext);
			if (reenteringExecModel) {
				return connector.execute(childContext, childContext.getParams(), rowLimit);
			}

			// left-semi rows go to the optimizer, everything else to this executor
			Connection3 targetExecutor = (leftSemi ? connector.getScheduler() : executor);
			traceListener.step(childContext, OptimizationStep.PUSHING_QUERY);

			if (tableExpression.isTableFunction() || PassthroughQueryExecutor.isPassthrough(tableExpression)) {
				// With passthrough on, the function goes to the source as written and the support
				// checks below are skipped.
				boolean isTableFunc = (connectionContext.getBooleanProperty("QueryPassthrough", false)
						|| childContext.isPassthrough());
				if (PassthroughQueryExecutor.isPassthrough(tableExpression)) {
					childContext.getQuery().setRaw(true);
					// ExecSp runs its procedure; NativeQuery goes on to the source.
					targetExecutor = new PassthroughQueryExecutor(connectionContext, targetExecutor);
				} else if (!isTableFunc) {
					if (CrossApplyIterator.isTableFunction(QueryRefFactory.getName(tableExpression.getLocation()))) {
						TopOfChainProcessor pushdownChain = new TopOfChainProcessor(connectionContext,
								new CrossApplyIterator(connectionContext,
										connectionContext.getPrimaryConnection()));
						return pushdownChain.execute(childContext, childContext.getParams(),
								rowLimit);
					}
					String[] refactoredFuncList = connectionContext.getArrayProperty(
							ConnectionProperty2.ServerSideFunctions, (String[]) null);
					boolean compliant = false;
					for (int i = 0; refactoredFuncList != null && i < refactoredFuncList.length
							&& !compliant; i++) {
						compliant = QueryUtils.equalsIgnoreCase(tableExpression.getName(),
								refactoredFuncList[i]);
					}
					// A table function is rejected unless the function pushdown supports it or its
					// name is listed in ServerSideFunctions, compared without case.
					if (!compliant)
						throw ExceptionWrapper.wrap(new ErrorBuilder(393220,
								"Table value function [" + tableExpression.getName() + "] is not supported"));
				}
			}

			if (TableChecker.isSystemTable(tableExpression.getCatalog(), tableExpression.getSchema(),
					tableExpression.getName())) {
				ResultSet2 cnt = connector.loadSession(childContext, childContext.getParams(),
						rowLimit);
				if (cnt != null)
					return cnt;
			}

			ReusableNode reusable = ExecModel.findReusableNode(childContext,
					traceListener);
			if (reusable != null) {
				// A reusable node that only consumes a shared result returns it; one that
				// instantiates it attaches the fresh result, so later requests can reuse it.
				if (reusable.isConsumer())
					return reusable.getResult();
			}

			ResultSet2 theRows = targetExecutor.execute(childContext,
					childContext.getParams(), rowLimit);
			if (reusable == null)
				return theRows;

			CombinedResultSet wrapResult = reusable.attach(theRows);
			// When wrapping is declined the plain result is returned.
			if (wrapResult == null)
				return theRows;
			return wrapResult;
		}

		List<AbstractLoadStatement> slices = new ArrayList<AbstractLoadStatement>();
		for (ExprParser qualifier : qualifierSet)
			slices.add(qualifier.getQuery());
		// The slices run directly on the connector when re-entering or in left-semi mode; the
		// first slice is opened at once to read the columns, and groups hold up to 10 slices.
		ResultSet2 cacheResult = new SlicedCursor(slices, executor, connector, rowLimit, columnContext,
				reenteringExecModel || leftSemi, columnContext.getRowFilter(qualifierSet[0].getQuery()), true, 10);
		// Null columns from the combined result fall back to projecting the first slice's select
		// list onto the table metadata, giving an empty row source.
		if (cacheResult.getColumns() == null) {
			ColumnSpec[] basicColumnArray = connectionContext.getColumns(tableExpression.getCatalog(),
					tableExpression.getSchema(),
					tableExpression.getName());
			return createRowSource(tableExpression.getAlias(), qualifierSet[0]
					.getQuery().getColumns(), ResultBuilder.fromColumns(basicColumnArray));
		}
		return cacheResult;
	}

	private ResultSet2 createRowSource(String sourceName, ColumnList<Column> selectCols, ColumnSpec[] sourceCols) {
		return new ProjectedRows(sourceName, selectCols, sourceCols);
	}

	private ResultSet2 executeCachedPlan(SplittableNode plan, int rowLimit, QueryPlanContext columnContext,
			boolean reentersExecModel) throws Exception {
		StatementHandle innerContext = connector.newConnection(columnContext.getSession().getSchemaInfo(),
				new ExprParser((Node) plan), null, null);
		return columnContext.getSession().getPushdown().translate(innerContext, rowLimit, connector,
				connector.getStore().getConnection());
	}

	private RowFilter resolveRowFilter(AbstractLoadStatement query, QueryPlanContext columnContext)
			throws Exception {
		RowFilter rowFilter = columnContext.getRowFilter(query);
		if (rowFilter != null)
			rowFilter.bindContext(columnContext.getSession());
		return rowFilter;
	}

	private RowFilter resolveRowFilterWith(AbstractLoadStatement query, QueryPlanContext columnContext,
			Target target) throws Exception {
		RowFilter rowFilter = columnContext.getRowFilter(query);
		if (rowFilter != null)
			rowFilter.bindTarget(target);
		return rowFilter;
	}

	protected boolean usesRsbTime() {
		return useRsbTime;
	}

	protected ResultSet2 createFromStatement(AbstractLoadStatement query, Target target, int rowLimit,
			QueryPlanContext columnContext) throws Exception {
		StatementHandle innerContext = connector.newConnection(columnContext.getSession().getSchemaInfo(),
				new ExprParser(query), null, null);
		boolean isRecursive = false;
		if (usesRowFilter()) {
			RowFilter rowFilter = (target == null ? resolveRowFilter(query, columnContext)
					: resolveRowFilterWith(query, columnContext, target));
			if (rowFilter != null)
				innerContext.getProperties().put("RowFilter", rowFilter);
			// With a row filter in use the query is always executed as recursive.
			isRecursive = true;
		} else if (query instanceof RecursiveQueryNode) {
			// A recursive query whose member does not read itself, without remote sub-selects or
			// window functions, runs on the executor with no row limit.
			if (!((RecursiveQueryNode) query).isReevaluationRequired() && isPushable(query)) {
				ProcessListener traceListener = ExecModel
						.getTracer(innerContext);
				traceListener.log(
						QueryLogMessage.queryEvaluatedIn.append("" + query),
						TraceLevel.INFO);
				traceListener.step(innerContext, OptimizationStep.EXECUTE_QUERY);
				return executor.execute(innerContext, innerContext.getParams(),
						0);
			}
			// Only a query whose member reads itself is executed as recursive.
			isRecursive = ((RecursiveQueryNode) query).isReevaluationRequired();
		}
		return connector.fetchRow(innerContext, rowLimit, isRecursive);
	}

	/**
	 * Returns false when a sub-select column reads a remote source or a function column has a
	 * window.
	 */
	private boolean isPushable(AbstractLoadStatement sourceStmt) {
		for (Column col : sourceStmt.getColumns()) {
			if (col instanceof ConstantExpression) {
				AbstractLoadStatement source = ((WrappedValue) ((ConstantExpression) col).getValueExpression())
						.getWrapped();
				if (source.getFrom() != null && ColumnLoader.isRemote(source.getFrom().getName()))
					return false;
			}
			if (col instanceof FunctionExpression) {
				if (((FunctionExpression) col).getDefaultValue() != null)
					return false;
			}
		}
		return true;
	}

	protected void initRows(ResultSet2 data) throws Exception {
		data.seek(ExecResultSet.START_INDEX);
		hasPending = true;
	}

	protected Target resolveTarget(ResultSet2 data, Target target) throws Exception {
		// A row is copied only while one is pending and the cursor moves to it; otherwise pending
		// is cleared and null signals the end.
		if (data != null && hasPending && data.next()) {
			ColumnSpec[] columnList = data.getColumns();
			for (int i = 0; i < columnList.length; i++) {
				target.add(new IndexedValue2(data.getObject(i),
						columnList[i].getDataType(), useRsbTime));
			}
			return target;
		}
		hasPending = false;
		return null;
	}

	protected int peekCount(ResultSet2 data) throws Exception {
		// The row count when the cursor knows it before reading; -1 means unknown (a nested
		// query's result counts only the rows it has fetched).
		return data instanceof ExecResultSet ? -1 : data.getRowCount();
	}

	protected int fetchCount(ResultSet2 data) throws Exception {
		// Only a buffered (in-memory) cursor reports a count, and doing so marks a row as pending.
		if (data instanceof CacheResultSet) {
			int count = data.getRowCount();
			if (count >= 0) {
				hasPending = true;
				return count;
			}
		}
		return -1;
	}

	protected void setHandler(ResultSet2 cursor, ResultHandler context) {
		cursor.setContext(context);
	}

	@Override
	protected void setHandler(Object cursor, ResultHandler context) {
		setHandler((ResultSet2) cursor, context);
	}

	@Override
	protected int fetchCount(Object data) throws Exception {
		return fetchCount((ResultSet2) data);
	}

	@Override
	protected int peekCount(Object data) throws Exception {
		return peekCount((ResultSet2) data);
	}

	@Override
	protected Target resolveTarget(Object data, Target target) throws Exception {
		return resolveTarget((ResultSet2) data, target);
	}

	@Override
	protected void initRows(Object data) throws Exception {
		initRows((ResultSet2) data);
	}

	@Override
	protected Object openResult(QueryPlanContext executionContext, Expression rowSourceExp,
			ColumnSpec[] resultColumns, Target target, int rowLimit) throws Exception {
		return createResult(executionContext, rowSourceExp, resultColumns, target, rowLimit);
	}

	@Override
	protected void closeResult(Object cursor) throws Exception {
		closeResult((ResultSet2) cursor);
	}

	@Override
	protected ColumnSpec[] resolveColumns(Object cursor, QueryPlanContext columnContext) throws Exception {
		return resolveColumns((ResultSet2) cursor, columnContext);
	}

	/**
	 * Metadata-only result: it exposes columns but never has rows, and every data accessor returns
	 * false, null or 0.
	 */
	class ProjectedRows implements ResultSet2 {
		private ColumnSpec[] selectedCols;

		public ProjectedRows(String rowSourceName, ColumnList<Column> selectCols, ColumnSpec[] sourceCols) {
			selectedCols = sourceCols;
			if (sourceCols == null) {
				selectedCols = new ColumnSpec[0];
				return;
			}
			List<ColumnSpec> newSelCols = new ArrayList<ColumnSpec>();
			int offset = 0;
			for (int i = 0; i < selectCols.size(); i++) {
				Column selCol = selectCols.get(i);
				for (ColumnSpec col : sourceCols) {
					// Hidden source columns are never projected.
					if ("true".equalsIgnoreCase(col.lookup("IsHidden"))) {
					} else if (QueryUtils.equalsIgnoreCase(col.getName(), selCol.getName())) {
						// A named match takes the select alias and stops scanning; a wildcard adds
						// every visible column under its own name, so offsets run 0, 1, 2 in
						// output order.
						newSelCols.add(ColumnSpec.createColumn((offset++), col.getDataType(),
								rowSourceName, col.getName(), selCol.getAlias(), col));
						break;
					} else if (selCol instanceof WildcardMatcher2
							|| QueryUtils.equalsIgnoreCase("*", selCol.getName())) {
						newSelCols.add(ColumnSpec.createColumn((offset++), col.getDataType(),
								rowSourceName, col.getName(), col.getName(), col));
					}
				}
			}
			// The projection is used only if it is no wider than the source; otherwise all source
			// columns are kept.
			if (newSelCols.size() <= selectedCols.length) {
				selectedCols = newSelCols.toArray(new ColumnSpec[newSelCols.size()]);
			}
		}

		public boolean isEof() throws Exception {
			return false;
		}

		@Override
		public boolean next() throws Exception {
			return false;
		}

		@Override
		public boolean isReady() throws Exception {
			return false;
		}

		@Override
		public boolean seek(int offset) throws Exception {
			return false;
		}

		@Override
		public void close() throws Exception {
		}

		@Override
		public ColumnSpec[] getColumns() throws Exception {
			return selectedCols;
		}

		@Override
		public Object getObject(int column) throws Exception {
			return null;
		}

		public Object getObjectAt(int row, int column) throws Exception {
			return null;
		}

		@Override
		public int getColumnCount() {
			return selectedCols.length;
		}

		@Override
		public int getRowCount() throws Exception {
			return 0;
		}

		@Override
		public void setContext(ResultHandler context) {
		}
	}
}
