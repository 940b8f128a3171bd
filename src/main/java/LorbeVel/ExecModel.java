package LorbeVel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Execution model that sits in a chain of metadata delegates. It decides per query whether to push
 * the whole statement down to the next delegate, decompose and run it locally, emulate an UPDATE
 * row by row, or answer from metadata. Subclasses without a delegate must override the on* hooks.
 */
public class ExecModel implements ServiceContext2 {
    public ExecModel(SchemaAccess schema, Connection3 metadata) {
        this(schema, metadata, ExecSettings.DEFAULT);
    }
    /**
     * Uses default settings and sets the source override only after the main constructor has run.
     * getSource() prefers this override over the connection's own metadata source.
     */
    public ExecModel(SchemaAccess schema, Connection3 metadata, Connection3 sourceOverride) {
        this(schema, metadata, ExecSettings.DEFAULT);
        this.sourceOverride = sourceOverride;
    }
    /**
     * The schema must also be a SettingsProvider2, or the cast throws ClassCastException. The
     * order matters. The connection is set first because the helper, registerExtensions and
     * initPageSize all read it. initPageSize runs last because it writes into settings.
     */
    public ExecModel(SchemaAccess schema, Connection3 metadata, ExecSettings settings) {
        connection = (SettingsProvider2)schema;
        Preconditions.check(metadata != null, "You should pass data source instance to ExecModel c-tor");
        // Passing the instance itself as its own metadata would make the helper delegate back into
        // this object.
        Preconditions.check(metadata != this, "When class is inherited, you cannot use 'this' instance as argument value in c-tor. You should override ExecModel methods instead.");
        helper = new ExecutionHelper(connection, metadata);
        registerExtensions();
        this.settings = settings;
        initPageSize();
    }
    @Override
    public SettingsProvider2 getStore() { return connection; }
    @Override
    public Cursor openSession(ResultHandle handle) throws Exception {
        // A delegate that can rewrite queries is preferred. Otherwise the connection's evaluator
        // is used.
        QueryRewriter2 rw = (helper.getDelegate() instanceof QueryRewriter2)?(QueryRewriter2)helper.getDelegate():getStore().getRewriter();
        long time = System.currentTimeMillis();
        ProcessListener tracer = getTracer(handle);
        QueryRef qref = handle.getQueryRef();
        // EXPLAIN statements in explain mode are compiled against the base schema and never reach
        // the rewriter.
        if (ExplainMode.isActive(handle) && ExplainMode.isExplainStatement(qref.getStatement()))
            return new CompiledQueryRunner(getStore().getConnection()).evaluate(handle);
        Cursor result;
        try {
             // Update statements are evaluated from the query reference, and everything else from
             // the handle.
             result = (qref.getStatement().getUpdateStatement() != null) ? rw.rewriteSelect(handle.getQueryRef()) : rw.rewriteUpdate((QueryStatement)handle);
        } catch (Exception ex) {
            // In non-strict explain mode a failed evaluation is logged as a warning and reported
            // as an empty cursor with status None. In every other case the exception is rethrown.
            if(ExplainMode.isActive(handle) && !ExplainMode.isStrict(handle)) {
                tracer.log(QueryLogMessage.unflagged("Query evaluation failed: " + StringUtils.getMessage(ex)), TraceLevel.WARNING);
                return new EmptyCursor(CompletionStatus.None);
            }
            throw ex;
        }
        tracer.log(QueryLogMessage.queryEvaluatedIn.append((System.currentTimeMillis() - time) + QueryLogMessage.msecSuffix.getText()), TraceLevel.INFO);
        return result;
    }
    @Override
    public ExecSettings getLogger() { return settings; }
    @Override
    public TopOfChainProcessor getScheduler() {
            return new TopOfChainProcessor(getStore(), getSource());
    }
    private Connection3 getSource() {
        return (sourceOverride != null)?sourceOverride:getStore().getPrimaryConnection();
    }
    @Override
    public StatementHandle newConnection(ResultHandle handle, ExprParser sql, ParamList params, Session extraInputs) {
        QueryContext4 result = new QueryContext4((QueryStatement) handle, new QueryRef(sql, handle.getQueryRef().getMode()), params, extraInputs, settings);
        // Merging is enabled only for top-level handles, and only when neither the settings nor
        // the DisableMergeOptimization property (default false) turn it off.
        if(!(handle instanceof StatementHandle) && !settings.isMergeDisabled() &&
           !connection.getBoolean("DisableMergeOptimization", false)) {
                result.optimizeMergeJoin(sql.getSelect(), this);
        }
        return result;
    }
    @Override
    public NodeResult newQuery(Node tree, QueryContext3 rules, TableName tableName, RowMode rowMode) throws Exception {
        // Delegating delegates build their own executors for non-union trees. Unions and
        // everything else are built locally.
        return delegatesNode(tree)?((ServiceContext2)helper.getDelegate()).newQuery(tree, rules, tableName, rowMode):createLocalExecutor(tree, rules, tableName, rowMode);
    }
    /**
     * Any handle that is not a cache result set counts as top level. execute() uses this to decide
     * whether to open a new trace.
     */
    public boolean isTopLevel(ResultHandle handle) { return !(handle instanceof StatementHandle); }
    public String describeInstance(int instId) { return "instance #" + String.valueOf(instId); }
    @Override
    public void closeSession(ResultHandle statement) {
        SettingsProvider2 connectionSettings = getStore();
        Logger4 logger = connectionSettings.getLogger();
        if(logger != null) {
            logger.log(3, LogCategory.QUERY.forConnection(connectionSettings.getProperty("_userconnection")).forStatement(statement.getId()), 
                    () ->  {
                        String sql = statement.getQueryRef().getStatement().getText();
                        if(sql == null)
                            sql = statement.getQueryRef().getStatement().getTree().toString();                        
                        return LogFormatter.format( "Executing query: [{0}]",  new Object[] {sql} ); });
        }
    }
    /**
     * Walks from the handle up through its chain of parent cache result sets. It returns the first
     * one that exposes a column with the top table's alias. Returns null when the handle has no
     * query, statement, top node or table. Also returns null at once when the table is not
     * reusable, without walking the chain.
     */
    static ReusableNode findReusableNode(ResultHandle handle, ProcessListener sessionState) throws Exception {
            ReusableNode reusableNode = null;
            if(null != handle.getQueryRef() && handle.getQueryRef().getStatement() != null && handle.getQueryRef().getStatement().getSelect() != null) {
                    TableName tableName = handle.getQueryRef().getStatement().getSelect().getSchema();
                    if(null != tableName) {
                            if(!tableName.isReusable())
                                    return null;
                            String alias = tableName.getName();
                            String schemaTable = tableName.getFullName();
                            ResultHandle tmp = handle;
                            while (tmp instanceof StatementHandle) {
                                    ColumnExpression founded = ((StatementHandle)tmp).findByAlias(alias);
                                    if (null != founded) {
                                            reusableNode = new ReusableNode((StatementHandle)tmp, alias, schemaTable, founded);
                                            // The log line records whether this handle consumes an
                                            // already-shared result or instantiates it for the
                                            // alias.
                                            sessionState.log(QueryLogMessage.sharedResultSetFor.append(alias + QueryLogMessage.semicolonSeparator.getText() + (reusableNode.isConsumer() ? QueryLogMessage.consumedByAlias.getText() : QueryLogMessage.instantiatedForAlias.getText()) + schemaTable), TraceLevel.COMMENTS);
                                            return reusableNode;
                                    }
                                    tmp = ((StatementHandle)tmp).getParent();
                            }
                    }
            }
            return reusableNode;
    }
    /**
     * Returns the description of the tracer registered for the current thread, then closes it and
     * removes it from the map. Returns null when the thread has no tracer. onClose runs even if
     * describe throws.
     */
    public static Labeled fetchResult() throws Exception {
            ProcessListener tracer;
            String knownTracer = ExecModel.newTracerId();
            if (tracers.containsKey(knownTracer)) {
                tracer = tracers.get(knownTracer);
                String result = null;
                try {
                    result = tracer.describe();
                }
                finally {
                    tracer.onClose();
                }
                tracers.remove(knownTracer);
                return new StringValue2(result);
            }
            return null;
    }
    /**
     * Tracers are keyed by thread name. Hashtable is synchronized, so threads can register and
     * look up entries at the same time.
     */
    private static Hashtable<String, ProcessListener> tracers = new Hashtable<String, ProcessListener>();
    /**
     * The tracer id is the current thread name, so one thread has at most one active tracer.
     */
    public static String newTracerId() { return ExplainMode.currentThreadName(); }
    /**
     * Registers the listener only when the statement currently resolves to the no-op tracer.
     * Returns false and keeps the existing tracer otherwise.
     */
    static boolean registerTracer(ResultHandle statement, ExplainMode nTracer) throws Exception {
        ProcessListener oldTracer = getTracer(statement);
        if(oldTracer instanceof NoOpListener) {
            tracers.put(ExecModel.newTracerId(), nTracer.getListener());
            return true;
        }
        return false;
    }
    static Labeled takeResult() throws Exception {
        return fetchResult();
    }
    /**
     * The statement at the top of the handle's chain of enclosing statements; the handle itself
     * when it runs on behalf of none.
     */
    private static ResultHandle rootOf(ResultHandle handle) {
        while (handle instanceof StatementHandle && ((StatementHandle)handle).getParent() != null)
            handle = ((StatementHandle)handle).getParent();
        return handle;
    }
    /**
     * A NativeExecute statement carries source syntax the SQL engine does not parse, so it is
     * always passed on to the source.
     */
    private static boolean isNative(ResultHandle handle) {
        QueryRef qr = handle.getQueryRef();
        return qr != null && qr.getStatement() != null && qr.getStatement().getRoot() instanceof NativeExecuteStatement;
    }
    public static boolean traceEnabled = false;
    public static boolean stopped = false;
    /**
     * Never returns null. A null handle, a missing id or an unregistered id all give the shared
     * no-op listener.
     */
    public static ProcessListener getTracer(ResultHandle handle) {
        ProcessListener tracer = NoOpListener.getInstance();
        if(handle == null)
            return tracer;            
        String tracerId = (String)rootOf(handle).getProperties().get("TracerIdStatementStateStoreKey");
        if(tracerId != null && tracers.containsKey(tracerId))
            tracer = tracers.get(tracerId);
        return tracer;
    }
    /**
     * Opens an ExecResultSet for the decomposed plan under a tracked trace scope. A distinct top
     * node only changes the trace description.
     */
    private ResultSet2 executeDecomposed(StatementHandle handle, int pageNumber, QueryPushdown executor, String description, boolean qb) throws Exception {
        ExecResultSet rs = new ExecResultSet(this);
        final ProcessListener tracer = getTracer(handle);
        return StatementExecutor2.executeTracked(tracer, rs, () -> {
            boolean fetchFromTopOfChain = (handle.getQueryRef() != null && handle.getQueryRef().getStatement() != null && handle.getQueryRef().getStatement().getSelect() != null && handle.getQueryRef().getStatement().getSelect().isDistinct());
            boolean async = false;
            if(handle.getQueryRef() != null && handle.getQueryRef().getStatement() != null && handle.getQueryRef().getStatement().getSelect() != null)
                async = handle.getQueryRef().getStatement().getSelect().isAsync();
            tracer.step(handle,  OptimizationStep.DECOMPOSE.withDescription(fetchFromTopOfChain?(" ++ distinct projection ++ " + description):description).withFlag(qb));
            // Async top nodes record an extra step, and their trace is finished in the finally
            // block with any open() failure, so the error reaches the tracer before it propagates.
            if(async)
                tracer.step(handle, OptimizationStep.ASYNC_EXECUTION);
            Exception exception = null;
            try {
                rs.open(handle, pageNumber, executor);
            }
            catch (Exception ex) {
                exception = ex;
                throw ex;
            }
            finally {
                if(async)
                    tracer.finish(exception, rs);
            }
            return rs;
        });
    }
    /**
     * Derives the page size from the PageSizeValueSource option. Fixed and ConnectionString
     * multiply the configured value by 5, so FixedPageSize 100 gives 500. Any other source reads
     * SQLEngineCacheSize as is.
     */
    private void initPageSize() throws RuntimeException {
        int pageSize = -1;
        boolean useDefaultValue = false;
        String pgSizeCfgSource = connection.getString(ConnectionProperty2.PageSizeValueSource, "Other");
        if(TextUtils.equals(pgSizeCfgSource,"Fixed")) {
                int fixedPgSize = connection.getInt(ConnectionProperty2.FixedPageSize, -1);
                // A missing FixedPageSize gives 5 * -1 = -5, which the check below rejects.
                pageSize = 5*fixedPgSize;
        }
        else if(TextUtils.equals(pgSizeCfgSource, "ConnectionString")) {
                String ps = connection.getProperty("PageSize");
                int pgSize = -1;
                if (ps != null) {
                        try {
                                // An unparsable or missing PageSize is only logged here. pgSize
                                // stays -1, giving -5, and the check below throws.
                                pgSize = new Integer(ps);
                        }
                        catch (Exception ex) {
                                QueryContext.notifyListener(2, () -> "Wrong connection property 'PageSize' value: " + ps + "[" + ex.getMessage() + "]", connection.getLogger());
                        }
                }
                else
                        QueryContext.notifyListener(2, () -> "Connection property 'PageSize' is not initialized", connection.getLogger());
                pageSize = 5*pgSize;
        }
        else {
                // For the default source a missing or bad SQLEngineCacheSize does not throw. The
                // value -1, or whatever non-positive number was parsed, is passed to setPageSize
                // unchanged.
                useDefaultValue = true;
                String csSize = connection.getProperty("SQLEngineCacheSize");
                if (csSize != null) {
                        try {
                               pageSize = new Integer(csSize);
                        }
                        catch (Exception ex) {
                                QueryContext.notifyListener(2, () -> "Wrong connection property 'SQLEngineCacheSize' (default value will be used): " + csSize + "[" + ex.getMessage() + "]", connection.getLogger());
                        }
                }
        }
        // Only the Fixed and ConnectionString sources must produce a positive size.
        if(pageSize <= 0 && !useDefaultValue)
                throw new RuntimeException("Page size is either wrong or not assigned.");
        settings.setPageSize(pageSize);
    }
    /**
     * True when any delegate reached through getNext() is an ExecModel, including the one passed
     * in.
     */
    public static boolean hasExecModelInChain(Connection3 metadata) throws Exception {
        Connection3 mt = metadata;
        while(mt != null) {
            if(mt instanceof ExecModel)
                return true;
            mt = mt.getDelegate();
        }
        return false;
    }
    /**
     * EXCEPT and INTERSECT unions get dedicated executors, and all other union kinds use
     * UnionExecutor. Non-union trees run as a table scan. All executors share the deferred queue.
     */
    private NodeResult createLocalExecutor(Node tree, QueryContext3 rules, TableName tableName, RowMode rowMode) throws Exception {
        NodeResult result = null;
        // Treated as a procedure only when no rows are expected and the load statement is marked
        // distinct.
        boolean isProcedure = (rowMode == RowMode.NONE) && (tree instanceof AbstractLoadStatement) && ((AbstractLoadStatement)tree).isDistinct();
        if(tree instanceof UnionNode) {
            UnionNode union = (UnionNode)tree;
            switch(union.getOperation()) {
                case EXCEPT:
                    result = new InvertedMatcher(helper, this, union, rowMode, deferredQueue, isProcedure, rules);
                    break;
                case INTERSECT:
                    result = new IntersectExecutor(helper, this, union, rowMode, deferredQueue, isProcedure, rules);
                    break;
                default:
                    result = new UnionExecutor(helper, this, union, rowMode, deferredQueue, isProcedure, rules);
            }
        }
        else
            result = new PushdownExecutor(helper, this, (Expression)tableName, rowMode, deferredQueue, isProcedure, rules);
        return result;
    }
    /**
     * Runs the handle through a fresh top-of-chain processor, which always starts at the first
     * delegate. closeSession runs first, only to log the query text.
     */
    private ResultSet2 executeAtSource(ResultHandle handle, ParamList params, int pageNumber) throws Exception {
        final ProcessListener tracer = ExecModel.getTracer(handle);
        return StatementExecutor2.execute(tracer, () -> {
            closeSession(handle);
            tracer.step(handle, OptimizationStep.SOURCE_EXECUTION);
            Connection3 metadata = getScheduler();
            return metadata.execute(handle, params, pageNumber);
        });
    }
    protected CancelFlag getDeferredQueue() {
        return deferredQueue;
    }
    /**
     * Runs UPDATE statements the source cannot run directly. Each SET value must be a column, a
     * literal or a scalar sub-select. Other expressions raise error 393220.
     */
    private ResultSet2 emulateUpdate(ResultHandle statement, final SubqueryTable parser, final ParamList params, final int pageNumber) throws Exception {
        TableName tname = parser.getSource();
        TableName setClause = parser.getFrom();
        ColumnList<ColumnRef> assignments = parser.getAssignments();
        ColumnList<Expression2> where = new ColumnList<Expression2>();
        SelectNode[] subqueryNodes = new SelectNode[assignments.size()];
        for(int i = 0; i < assignments.size(); i++) {
            ColumnRef assignment = assignments.get(i);
            AbstractLoadStatement faultTolerantNode = null;
            Expression2 value = assignment.getExpression();
            if(value instanceof Column) {
                // Column values are kept as the same object. The no-FROM branch compares by
                // identity to skip rewriting these.
                subqueryNodes[i] = null;
                where.add(value);
            }
            else if((value instanceof Literal) ||
                 ((value instanceof WrappedValue) &&
                  !((faultTolerantNode = ((WrappedValue)value).getWrapped()) instanceof SourceConfig) &&
                  (faultTolerantNode instanceof SelectNode)))
                  {
                      // Sub-select values get a null placeholder at their position.
                      // resolveSubqueryValues fills it before the list is used.
                      if(value instanceof Literal)
                          where.add(new ReferenceExpression((Literal)value));
                      else {
                            subqueryNodes[i] = (SelectNode)faultTolerantNode;
                            where.add(null);
                      }
                  }
                  else
                        throw ErrorFactory2.wrap(new ErrorBuilder(393220, "Expression cannot be assigned in UPDATE statement"));
        }
        where = resolveSubqueryValues(where, subqueryNodes, params);
        // Without a FROM clause the update is rewritten with resolved constants and sent to the
        // source as a single statement.
        if(setClause == null) {
            SubqueryTable select = (SubqueryTable)parser.clone();
            ColumnList<ColumnRef> wc = select.getAssignments();
            for(int i = 0; i < assignments.size(); i++) {
                    ColumnRef assignment = assignments.get(i);
                    if(assignments.get(i) != where.get(i)) {
                        wc.set(i, new ColumnRef(assignment.getTable(), assignment.getName(), assignment.getAlias(), where.get(i)));
                    }
            }
            select.setAssignments(wc);
            ExprParser ep = new ExprParser(select);
            statement = newConnection(statement, ep, params, null);
            return executeAtSource(statement, params, pageNumber);
        }
        where.add(new StarExpression(tname));
        SelectNode select = new SelectNode(parser.getContext());
        select.setColumns((ColumnList)where);
        select.setCondition(parser.getWhere());
        select.setFrom(setClause);
        select.setFilters(parser.getFilters());
        ExprParser ep = new ExprParser(select);
        ep.applyNormalizer(ValueNormalizer.fromOptions(connection.getStrings(ConnectionProperty2.NormalizationOptions, ValueNormalizer.DEFAULT)), connection);
        StatementHandle rs = newConnection(statement, ep, params, null);
        ResultSet2 rsRr = getScheduler().execute(rs, params, 0);
        // Parameters are named 1..n over all selected columns. The first assignments.size()
        // columns feed the SET list, and the rest feed the WHERE clause. For example, 2
        // assignments and a 3-column target give @1..@5: SET uses @1 and @2, WHERE uses columns 3
        // to 5.
        StringBuilder newQuery = new StringBuilder("UPDATE ").append(Database.getInstance().formatTable(tname)).append(" SET ");
        ParamList updateParams = new ParamList();
        ColumnSpec[] columns = rsRr.getColumns();
        for(int i = 0; i < columns.length; i++) {
                String param = Integer.valueOf(i + 1).toString();
                updateParams.add(new Param(param, columns[i].getType(), null));
                if(i < assignments.size()) {
                    if(i > 0)
                        newQuery.append(", ");
                    newQuery.append("[").append(assignments.get(i).getName()).append("]");
                    newQuery.append("=@").append(param);
                }
        }
        int affectedCnt = 0;
        while(rsRr.next()) {
                // The WHERE clause matches every target column of the current row. Null values
                // become IS NULL because an equality test cannot match null.
                StringBuilder updateSQL = new StringBuilder(newQuery).append(" WHERE ");
                for(int i = 0; i < columns.length; i++) {
                        Param diff = updateParams.get(i);
                        Object value = rsRr.getValue(i);
                        diff.setValue(value);
                        if(i >= assignments.size()) {
                            // The first WHERE column is at index assignments.size(), so AND is
                            // placed only before later ones.
                            if(i > assignments.size())
                                updateSQL.append(" AND ");
                            updateSQL.append("[").append(columns[i].getName()).append("]");
                            if(value == null)
                                updateSQL.append(" IS NULL");
                            else
                                updateSQL.append("=@").append(diff.getName());
                        }
                }
                ExprParser localEp = ExprParser.parse(updateSQL.toString());
                StatementHandle updateCrs = newConnection(statement, localEp, params, null);
                ResultSet2 prs = executeAtSource(updateCrs, updateParams, pageNumber);
                // The result is the sum of the update counts of all per-row statements. No
                // selected rows gives 0.
                affectedCnt += prs.getUpdateCount();
        }
        return new UpdateCountResultSet(affectedCnt);
    }
    /**
     * Each sub-select in SET must select exactly one column and return exactly one row. Zero rows
     * and more than one row each raise their own error. The value becomes a literal of the
     * column's type.
     */
    private ColumnList<Expression2> resolveSubqueryValues(ColumnList<Expression2> where, SelectNode[] subqueries, ParamList params) throws Exception {
        for(int i = 0; i < subqueries.length; i++) {
            SelectNode sn = subqueries[i];
            if(sn != null){
                if(sn.getColumns().size() != 1)
                    throw ErrorFactory2.wrap(new ErrorBuilder(393217, "Multiple values cannot be assigned in the SET clause"));
                QueryRef rh = new QueryRef(new ExprParser(sn), AbstractStatement.QUERY);
                ResultSet2 rrs = getScheduler().execute(createStatement(rh), params, 0);
                // The row limit is set to -1 so that a second row can be seen and rejected.
                rrs.setMaxRows(-1);
                if(rrs.next()) {
                    ReferenceExpression tn = new ReferenceExpression(new Literal(new LiteralValue(rrs.getColumns()[0].getType(), rrs.getValue(0), null)));
                    if(rrs.next())
                        throw ErrorFactory2.wrap(new ErrorBuilder("Result of the SELECT query is not scalar value in the SET clause."));
                    
                    where.set(i, tn);
                }
                else
                    throw ErrorFactory2.wrap(new ErrorBuilder("Result of the SELECT query in the SET clause is empty."));
            }
        }
        return where;
    }
    @Override
    public ResultSet2 fetchRow(StatementHandle handle, int pageNumber, boolean reEvaluate) throws Exception {
        ProcessListener tracer = getTracer(handle);
        if(reEvaluate) {
                QueryRef qr = handle.getQueryRef();
                QueryPushdown executor = new QueryPushdown(qr.getStatement(), getStore(), settings, tracer);
                boolean qb = true;
                if(qr.getStatement().getSelect() instanceof RecursiveQueryNode)
                    qb = ((RecursiveQueryNode)qr.getStatement().getSelect()).isReevaluationRequired();
                if(qb) {
                    Cursor rs = openSession(handle);
                    executor.initialize(rs, true);
                    tracer.onComplete(rs, executor.getClauseLevel());
                }
                return executeDecomposed(handle, pageNumber, executor, "Direct recursion" + (qb?"":" (re-evaluation bypassed)"), true);
        }
        if(!SelectChecker.isSelectQuery(handle.getQueryRef()))
            throw ErrorFactory2.wrap(new ErrorBuilder(393220, "Provider doesn't support query: " + Database.getInstance().formatTree(handle.getQueryRef().getStatement().getTree())));
        tracer.log(QueryLogMessage.directExecution, TraceLevel.ACTION);
            closeSession(handle);
            Connection3 delegate = getScheduler();
            tracer.logExecution(handle);
        return delegate.execute(handle, handle.getParams(), pageNumber);
    }
    @Override
    public void open() throws Exception { helper.open(); }
    @Override
    public void close() throws Exception { helper.close(); }
    @Override
    public Connection3 getDelegate() throws Exception { return helper.getDelegate(); }
    @Override
    public boolean isValid() throws Exception { return helper.isValid(); }
    @Override
    public void prepare() throws Exception { helper.prepare(); }
    @Override
    public EntityMetadata[] getViews(String catalog, String schema, String view) throws Exception { return helper.getViews(catalog, schema, view); }	
    /**
     * Returns null unless the query's table is one of the known metadata tables. The rewritten
     * query runs against the base schema.
     */
    private ResultSet2 executeMetadataQuery(ResultHandle handle, ParamList params, int pageNumber, CompiledQueryRunner runner) throws Exception {
        ExprParser ep = handle.getQueryRef().getStatement();
        TableName tName = ep.getTree().getTable();
        if(tName == null || !TableChecker.isSystemTable(tName.getCatalog(), tName.getSchema(), tName.getName()))
            return null;
        StatementHandle crs = newConnection(handle, QueryUtils.adaptToSchema(ep, connection.getConnection()), params, null);
        return helper.execute(crs, params, pageNumber);
    }
    @Override
    public ResultSet2 loadSession(ResultHandle handle, ParamList params, int pageNumber) throws Exception {
        if(helper.getDelegate() instanceof MetadataStub)
            return null;
        if(isNative(handle))
            return null;
        ProcessListener tracer = getTracer(handle);
        return StatementExecutor2.execute(tracer, () -> {
            tracer.step(handle, OptimizationStep.METADATA_EVALUATION);
            SchemaAccess embeddedSchema = handle.getSchemaAccess();
            // The base schema is used when the handle's schema is a settings provider.
            SchemaAccess runner = (embeddedSchema instanceof SettingsProvider2)?((SettingsProvider2)embeddedSchema).getConnection():embeddedSchema;
            CompiledQueryRunner cr = new CompiledQueryRunner(runner);
            Cursor rs = cr.evaluate(handle);
            CompletionStatus cStatus = rs.getStatus();
            tracer.log(QueryLogMessage.metadataEvaluated, TraceLevel.INFO);
            switch(cStatus) {
                case Complete:
                    return executeMetadataQuery(handle, params, pageNumber, cr);
                case Partial:
                    QueryPushdown executor = new QueryPushdown(handle.getQueryRef().getStatement(), getStore(), settings, tracer);
                    executor.initialize(rs, false);
                    tracer.onComplete(rs, executor.getClauseLevel());
                    return executeDecomposed(newConnection(handle, handle.getQueryRef().getStatement(), params, null), pageNumber, executor, "Execution of complex meta-data or mixed meta-data/data query.", false);
                default:
                    return null;
            }
        });
    }
    /**
     * When useMetadataSource is set, metadata tables are tried first. Only that path applies the
     * query's LIMIT to the pushed-down result.
     */
    private ResultSet2 pushDown(ResultHandle handle, ParamList params, int pageNumber, boolean useMetadataSource, String description, boolean qb) throws Exception {
        ResultSet2 result = null;
        if(useMetadataSource) {
                result = loadSession(handle, params, pageNumber);
                if (result != null)
                   return result;
        }
        final ProcessListener tracer = getTracer(handle);
        return StatementExecutor2.execute(tracer, () -> {
            tracer.step(handle, OptimizationStep.PUSH_DOWN.withDescription(description).withFlag(qb));
            if (useMetadataSource) {
                ResultSet2 pushedDownRs = helper.execute(handle, params, pageNumber);
                return applyLimit(handle, pushedDownRs);
            }
            return helper.execute(handle, params, pageNumber);
        });
    }
    /**
     * Runs the retry loop and, for the top-level handle, wraps the result in a proxy built from
     * the query. Statements with no top node rethrow the parser's error, or a generic one if there
     * is none.
     */
    private ResultSet2 executeTopLevel(ResultHandle handle, ParamList params, int pageNumber) throws Exception {

        ExprParser ep = handle.getQueryRef().getStatement();
        if(ep.getSelect() == null) {
                Exception ex = ep.error;
                if(ex == null)
                    ex = new Exception("Wrong query object");
                throw ex;
        }
        // The clone is taken before execution because alias fixing and retry transformers replace
        // or mutate the handle's statement. The proxy must be built from the query as the user
        // wrote it.
        ExprParser copy = (ExprParser)ep.clone();
        Hashtable<String, Object> rootHandle = handle.getProperties();
        boolean produceProxy = false;
        // A stored ExecutedFromTopOfChain value overrides the handle-type test.
        if(rootHandle.containsKey("ExecutedFromTopOfChain"))
            produceProxy = (Boolean)rootHandle.get("ExecutedFromTopOfChain");
        else
            produceProxy = isTopLevel(handle);
        boolean connectionResolvesAliases = connection.getBoolean(ConnectionProperty2.SourceResolvesAliases, false);
        // Aliases are rewritten only when the source does not resolve them, the handle is top
        // level, and this is the first ExecModel in the chain. This keeps rewrites from happening
        // twice in nested models.
        boolean useTransformer = !connectionResolvesAliases && produceProxy && isFirstExecModel();
        Hashtable<String, String> aliasMap = new Hashtable<String, String>();

        ResultSet2 metadataRs = executeWithRetry(handle, params, pageNumber, useTransformer, aliasMap);
        if(!produceProxy)
            return metadataRs;
        if(copy.getSelect() != null && MetadataStatement.isTrivial(copy.getSelect()))
            return metadataRs;
        if(getLogger().isProxyEnabled()) {
                ResultSet2 rs = metadataRs;
                boolean genQuery = connectionResolvesAliases;
                AbstractLoadStatement upperNode = copy.getSelect();
                if(null != upperNode) {
                    Node qb;
                    Hashtable<String, String> aliasMapParam = null;
                    // For unions the proxy is a plain select over the result's own columns. A
                    // DUMMY table is used when the union has no table.
                    if(upperNode instanceof UnionNode) {
                        genQuery = true;
                        ColumnList expressions = new ColumnList(); 
                        ColumnSpec[] specs = rs.getColumns();
                        for(ColumnSpec spec: specs) {
                            Column expr;
                            if(StringUtils.isEmpty(spec.getTable()))
                                expr = new ColumnRef(spec.getName(), spec.getLabel());
                            else
                                expr = new ColumnRef(TableName.builder(spec.getCatalog(), spec.getSchema(), spec.getTable()).build(), spec.getName(), spec.getLabel());
                            expr.setInfo(new ColumnInfo(spec));
                            expressions.add(expr);
                        }
                        qb = new SelectNode(null);
                        ((SelectNode)qb).setColumns(expressions);
                        TableName tName = upperNode.getSchema();
                        if(tName == null)
                            tName = TableName.named("DUMMY").build();
                        else
                            tName = (TableName)upperNode.getSchema().clone();
                        ((SelectNode)qb).setFrom(tName);
                    }
                    else {
                        // Computed top nodes bind the result into the query. Otherwise the alias
                        // map is passed so the proxy can map renamed aliases back.
                        if(upperNode.isComputed()) {
                            copy = QueryUtils.bindResult(copy, rs);
                        }
                        else if(useTransformer && aliasMap.size() > 0)
                            aliasMapParam = aliasMap;
                        qb = copy.getTree();
                    }
                    return new ResultProxyBuilder(connection, rs)
                            .build(new ProxySettings(), qb, genQuery, aliasMapParam)
                            .getResult();
                }
        }
        return metadataRs;
    }
    /**
     * Replaces the handle's statement only when alias conflicts are found. The old-to-new names
     * are recorded in aliasMap.
     */
    private void fixAliases(ResultHandle handle, ProcessListener tracer, Hashtable<String, String> aliasMap) throws Exception {
        QueryRef qr = handle.getQueryRef();
        ExprParser ep = qr.getStatement();
        ExprParser copy = (ExprParser)ep.clone();
        AliasConflictDetector copier = new AliasConflictDetector(copy, false);
        if (copier.detect(copy)) {
            tracer.log(QueryLogMessage.aliasConflictsFound, TraceLevel.COMMENTS);
            copy.applyNormalizer(ValueNormalizer.create(new String[] { AliasConflictDetector.RULE }), connection);
            tracer.log(QueryLogMessage.fixUniqueAliasNote, TraceLevel.COMMENTS);
            collectAliasChanges(ep, copy, aliasMap);
            qr.setStatement(copy);
        }
    }
    /**
     * Pairs columns by position, so nothing is recorded when the column lists differ in length or
     * either is missing. Empty or unchanged aliases are skipped.
     */
    private void collectAliasChanges(ExprParser src, ExprParser dest, Hashtable<String, String> aliasMap) {
        final ColumnList srcCols = src.getTree().getColumns();
        final ColumnList destCols = dest.getTree().getColumns();
        if(srcCols == null || destCols == null || srcCols.size() != destCols.size())
            return;
        for(int colInd = 0; colInd < srcCols.size(); colInd++) {
                String srcAlias = ((Column)srcCols.get(colInd)).getAlias();
                String destAlias = ((Column)destCols.get(colInd)).getAlias();
                if(TextUtils.isEmpty(srcAlias) || TextUtils.isEmpty(destAlias) ||
                   TextUtils.equals(srcAlias, destAlias))
                        continue;
                aliasMap.put(srcAlias, destAlias);
        }
    }
    /**
     * Tries the query, and on a first QueryModificationException rewrites it by kind and tries
     * once more. A second exception, or an unknown kind with no transformer, raises an internal
     * modification error.
     */
    private ResultSet2 executeWithRetry(ResultHandle handle, ParamList params, int pageNumber, boolean useTransformer, Hashtable<String, String> aliasMap) throws Exception {
        ProcessListener tracer = getTracer(handle);
        ResultSet2 result = null;
        QueryModificationException qme = null;
        boolean useTransformerParam = useTransformer;
        // one retry with a modified query after a QueryModificationException
        for(int i = 1; i >= 0; i--) {
                try {
                    Object excClass;
                    String description = null;
                    if(qme != null) { 
                        ExprParser ep = handle.getQueryRef().getStatement();
                        ExpressionRewriter transformer = null;
                        switch (qme.getType()) {
                            case JOIN_TYPE_CONVERSION:
                                excClass = qme.getValue();
                                description = "Re-execution with outer joins promoted to inner joins";
                                transformer = (excClass instanceof PathSet)?new JoinTypeConverter((PathSet)excClass): new JoinTypeConverter();
                                break;
                            case JOIN_INVERSION:
                                description = "Re-execution with inverted join";
                                transformer = new JoinInverter(ep.getTree(), qme, tracer);
                                break;
                            // Sets no description, so this retry is traced under the default text
                            // with the flag off. The state key it writes tells later stages to
                            // avoid merge joins.
                            case MERGE_JOIN_IMPOSSIBLE:
                                transformer = new MergeJoinDisabler();
                                handle.getProperties().put("disable_merge_join", "Yes");
                                break;
                            case JOIN_SUBQUERY_FILTER_EXECUTION:
                                SubqueryFilterDetail filterInfo = (SubqueryFilterDetail)qme.getValue();
                                ConstantPredicate filterJsubquery = filterInfo.getPredicate();
                                ComparisonPredicate predicate1 = buildInListPredicate(handle, filterJsubquery, params, filterInfo.getConverter());
                                transformer = new SubqueryFilterReplacer(filterJsubquery, predicate1);
                                description = "Re-execution with sub-query node converted to expression list";
                                break;
                            default:
                                break;
                        }
                        if(transformer == null || !transformer.processStatement(ep))
                            throw ErrorFactory2.wrap(new ErrorBuilder("Internal query modification error."));
                    }
                    result = executeOnce(handle, params, pageNumber, useTransformerParam, aliasMap, OptimizationStep.EXECUTE_QUERY.withDescription(description == null?"Execute input query":description).withFlag(description != null));
                }
                catch(QueryModificationException mex) {
                        qme = mex;
                        // Retries never re-run alias fixing, because the statement already carries
                        // the fixed aliases.
                        useTransformerParam = false;
                        if (i > 0) continue;
                }
                if(result == null)
                    throw ErrorFactory2.wrap(new ErrorBuilder("Internal query modification error."));
                return result;
        }
        return null;
    }
    /**
     * One execution attempt. The deferred queue is reset first so that nothing queued by a failed
     * earlier attempt is kept.
     */
    private ResultSet2 executeOnce(ResultHandle handle, ParamList params, int pageNumber, boolean useTransformer, Hashtable<String, String> aliasMap, OptimizationStep step) throws Exception {
        ProcessListener tracer = getTracer(handle);
        return StatementExecutor2.execute(tracer, () -> {
            tracer.step(handle, step);
            if(useTransformer)
                if (!(handle.getQueryRef().getStatement().getSelect() instanceof UnionNode))
                    fixAliases(handle, tracer, aliasMap);
            ExprParser ep1 = handle.getQueryRef().getStatement();
            getDeferredQueue().reset();
            final QueryPushdown executor = new QueryPushdown(ep1, getStore(), settings, tracer);

            // Reused cache handles, and models with no delegate, skip evaluation and are always
            // decomposed.
            if(!(handle instanceof StatementHandle && ((StatementHandle)handle).isReused()) && helper.hasDelegate()) {
                Cursor rs = openSession(handle);
                CompletionStatus status = rs.getStatus();
                switch(status) {
                    case Complete:
                        ReusableNode reNode = findReusableNode(handle, tracer);
                        // A consumer of a shared result returns it directly without executing
                        // again.
                        if(reNode != null && reNode.isConsumer())
                            return reNode.getResult();
                        // A fully supported query is pushed down. If this handle instantiates a
                        // shared result, the pushed-down set is attached so other consumers can
                        // read it.
                        ResultSet2 mResult = pushDown(handle, params, pageNumber, true, "ExecModel is bypassed because the source is able to process the query entirely.", true);
                        if(reNode != null) {
                            CombinedResultSet combined = reNode.attach(mResult);
                            if(combined != null)
                                return combined;
                        }
                        return mResult;
                    case Partial:
                        executor.initialize(rs, false);
                        break;
                   // Any status other than Complete or Partial applies the plan with the flag
                   // true.
                   default:
                            executor.initialize(rs, true);
                }
                tracer.onComplete(rs, executor.getClauseLevel());
                StatementHandle crs = (handle instanceof StatementHandle)?(StatementHandle)handle:this.newConnection(handle, ep1, params, null);
                ResultSet2 execRs = executor.translate(crs, pageNumber, this, connection);
                if(execRs != null)
                    return execRs;
                return executeDecomposed(crs, pageNumber, executor, "Decompose and execute evaluated query", true);
            }
            StatementHandle crs = (handle instanceof StatementHandle)?(StatementHandle)handle:this.newConnection(handle, ep1, params, null);
            return executeDecomposed(crs, pageNumber, executor, "Decompose and execute evaluated query", true);
        });
    }
    @Override
    public ResultSet2 execute(ResultHandle handle, ParamList params, int pageNumber) throws Exception {
        boolean produceProxy = isTopLevel(handle);
        ProcessListener tracer;
        if(produceProxy) {
                handle.getProperties().put("TracerIdStatementStateStoreKey", ExecModel.newTracerId());
        }
        tracer = getTracer(handle);
        if(produceProxy)
                tracer.onFinish();
        QueryRef qr = handle.getQueryRef();
        boolean flag = (connection instanceof Connection2)?
            ((Connection2)connection).isQueryPassthrough():
            StringUtils.toBoolean(connection.getProperty("QueryPassthrough"), false);
        if(!flag && !isNative(handle)) {
            ExprParser ep = qr.getStatement();
            // Non-SELECT statements, or trees a delegating delegate handles, are rejected in
            // strict mode. Otherwise they are emulated as updates when the source can't fully
            // evaluate them, or pushed down.
            if(!SelectChecker.isSelectQuery(qr) || delegatesNode(ep.getTree())) {
                if(helper.hasNoStore()) 
                    throw ErrorFactory2.wrap(new ErrorBuilder(393220, "Provider doesn't support query: " + ep.getText()));
                else if(requiresUpdateEmulation(handle))
                      return StatementExecutor2.execute(tracer, () -> {
                            SubqueryTable select = ep.getUpdateStatement();
                            tracer.onBlock(select, OptimizationStep.UPDATE_EMULATION);
                            return emulateUpdate(handle, select, params, pageNumber);
                      });
                   else   
                        return pushDown(handle, params, pageNumber, false, "Query is not executed by ExecModel; pushing it down.", true);
            }
            
            return StatementExecutor2.execute(tracer, () -> {
                    if(produceProxy) {
                            tracer.enter(handle, "Entering ExecModel (" + describeInstance(instanceId) + "). New Query.", true, instanceId);
                            tracer.log(QueryLogMessage.execModelNewQuery, TraceLevel.COMMENTS);
                    }
                    else
                        tracer.enter(handle, "Entering ExecModel (" + describeInstance(instanceId) + ").", false, instanceId);
                    // Parameters are bound into the tree only for limited page numbers.
                    if (!ArgUtil.isUnlimited(pageNumber) && ParameterBinder.bind(ep, params))
                            tracer.log(QueryLogMessage.sqlParamsResolved, TraceLevel.COMMENTS);
                    return executeTopLevel(handle, params, pageNumber);
            });
        }
        return pushDown(handle, params, pageNumber, false, "Pass through statement. Bypassing SQL engine.", false);
    }
    /**
     * A negative LIMIT, or no top node, leaves the set unwrapped. Seekable sets stay seekable when
     * limited.
     */
    private ResultSet2 applyLimit(ResultHandle handle, ResultSet2 rs) {
        ResultSet2 result = rs;
        AbstractLoadStatement tree = handle.getQueryRef().getStatement().getSelect();
        if(null == tree)
            return result;
        int pageSize = tree.getLowerValue();
        if(pageSize < 0)
            return result;
        if (rs instanceof CacheResultSet)
                result = new SeekableLimitedResultSet((CacheResultSet)result, pageSize);
        else
                result = new LimitedResultSet(result, pageSize);
        return result;
    }
    /**
     * Only set-operation trees are checked. Status Complete or None means the source runs them
     * itself.
     */
    private boolean requiresUpdateEmulation(ResultHandle handle) throws Exception {
        ExprParser parser = handle.getQueryRef().getStatement();
        if(parser.getStatement() instanceof SubqueryTable) {	
            Cursor rs = openSession(handle);
            CompletionStatus status = rs.getStatus();
            switch(status) {
                case Complete: case None:
                    return false;
                default:
                    return true;
            }
        }
        return false;
    }
    /**
     * Unions are always executed locally, even when the delegate is itself a service context.
     */
    private boolean delegatesNode(Node tree) {
        return helper.getStore() instanceof ServiceContext2 &&
          !(tree instanceof UnionNode);
    }
    /**
     * True when this is the first ExecModel reached from the top of the chain, or when no
     * ExecModel is found there at all.
     */
    private boolean isFirstExecModel() throws Exception {
        Connection3 mt = getScheduler();
        while(mt != null) {
            if(mt instanceof ExecModel)
                return mt == this;
            mt = mt.getDelegate();
        }
        return true;
    }
    private void registerExtensions() {
        if(connection == null) 
            return;
        connection.register(new ExecModelExtensionAlpha());
        connection.register(new ExecModelExtensionBeta());
        connection.register(new ExecModelExtensionGamma());
        connection.register(new ExecModelExtensionDelta());
        connection.register(new ExecModelExtensionEpsilon());
        connection.register(new ExecModelExtensionZeta());
        connection.register(new ExecModelExtensionEta());
        connection.register(new ExecModelExtensionTheta());
        connection.register(new ExecModelExtensionIota());
        connection.register(new ExecModelExtensionKappa());
        connection.register(new ExecModelExtensionLambda());
        connection.register(new ExecModelExtensionMu());
        connection.register(new ExecModelExtensionNu());
        connection.register(new ExecModelExtensionXi());
        connection.register(new ExecModelExtensionOmicron());
        connection.register(new ExecModelExtensionPi());
        connection.register(new ExecModelExtensionRho());
        connection.register(new ExecModelExtensionSigma());
    }
    /**
     * Runs the sub-query as its own top-level query and turns each first-column value into a
     * string literal via the converter, for use in IN (...). An empty result gives an empty list.
     * The result set is closed and the trace finished even on failure.
     */
    private ComparisonPredicate buildInListPredicate(ResultHandle handle, ConstantPredicate filter, ParamList params, ValueConverter converter) throws Exception {
        Expression2 expression = null;
        ExprParser ep = new ExprParser(filter.getSubquery());
        StatementHandle crs = newConnection(handle, ep, params, null);
        List list =  new ArrayList();
        ResultSet2 rs = null;
        ProcessListener tracer = getTracer(crs);
        Exception exception = null;
        try {
            tracer.step(handle, OptimizationStep.SUBQUERY_FILTER);
            tracer.log(QueryLogMessage.resolvingInFilterSubQuery, TraceLevel.ACTION);
            tracer.log(QueryLogMessage.resolvingSubQuery.append(filter.getSubquery().toString()), TraceLevel.INFO);
            rs = executeTopLevel(crs, params, 0);
            while(rs.next()) {
                String item = converter.convert(rs.getValue(0));
                list.add(new Literal(new LiteralValue(ValueType.STRING, item)));
            }
        }
        catch(Exception ex) {
            exception = ex;
            throw ex;
        }
        finally {
            if(rs != null)
                rs.close();
            tracer.finish(exception, null);
        }
        Expression2[] expressions = new Expression2[list.size()];
        expression = new CompositeTask((Expression2[])list.toArray(expressions));
        return new ComparisonPredicate(filter.getExpression(), ComparisonOperator.IN, expression);
    }    
    @Override
    public ResultHandle createStatement(QueryRef qr) throws Exception { 
        // The delegate's statement is preferred. A null from it falls back to a default statement.
        ResultHandle handle = helper.hasDelegate()?helper.createStatement(qr):null;
        if (handle != null)
            return handle;
        return new DefaultStatement(getStore(), qr);
    }
    @Override
    public StatementResult preprocess(ResultHandle handle) throws Exception {
        return helper.hasDelegate() ? helper.preprocess(handle) : null;
    }
    @Override
    public void reset()
            throws Exception {
            onRefresh();
    }
    @Override
    public Catalog[] getCatalogs() throws Exception {
            return onGetCatalogs();
    }
    @Override
    public Schema[] getSchemas(String catalog)
            throws Exception {
            return onGetSchemas(catalog);
    }
    public boolean getAutoCommit() throws Exception {
            return onGetAutoCommit();
    }
    @Override
    public void setAutoCommit(boolean autoCommit) throws Exception {
            onSetAutoCommit(autoCommit);
    }
    @Override
    public void begin() throws Exception {
            onBeginTransaction();
    }
    @Override
    public void commit() throws Exception {
            onCommitTransaction();
    }
    @Override
    public void rollback() throws Exception {
            onRollbackTransaction();
    }
    @Override
    public void setIsolationLevel(int level) throws Exception {
            onSetIsolationLevel(level);
    }
    public void cancel()
            throws Exception {
    }
    @Override
    public EntityMetadata[] getTables(String catalog, String schema, String table, String[] typeslst)
            throws Exception {
            // The dummy virtual table is answered locally and never asked of the delegate.
            if(DummyVirtualTable.isReservedName(table))
                    return new EntityMetadata[]{DummyVirtualTable.getTableInfo()};
            return onGetTables(catalog, schema, table, typeslst);
    }
    @Override
    public ColumnSpec[] getColumns(String catalog, String schema, String table, String col)
            throws Exception {
            if(DummyVirtualTable.isReservedName(table))
                    return DummyVirtualTable.newInstance().getColumns();
            return onGetColumns(catalog, schema, table, col);
    }
    public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table)
            throws Exception {
            return onGetPrimaryKeys(catalog, schema, table);
    }
    @Override
    public PseudoColumn[] getPseudoColumns(String primaryCatalog, String primarySchema, String primaryTable, int typeKey)
            throws Exception {
            return onGetForeignKeys(primaryCatalog, primarySchema, primaryTable, typeKey);
    }
    @Override
    public Index[] getIndexes(String catalog, String schema, String table)
            throws Exception {
            return onGetIndexes(catalog, schema, table);
    }
    @Override
    public Procedure[] getProcedures(String catalog, String schema, String procedure)
            throws Exception {
            return onGetProcedures(catalog, schema, procedure);
    }
    @Override
    public Parameter2[] getProcedureParameters(String catalog, String schema, String procedure)
            throws Exception {
            return onGetProcedureParameters(catalog, schema, procedure);
    }
    @Override
    public Procedure[] getFunctions(String catalog, String schema, String procedure)
            throws Exception {
            return onGetFunctions(catalog, schema, procedure);
    }
    @Override
    public Parameter2[] getFunctionParameters(String catalog, String schema, String procedure)
            throws Exception {
            return onGetFunctionParameters(catalog, schema, procedure);
    }
    @Override
    public void closeStatement(ResultHandle handle) throws Exception { 
            // Statements are closed at the source only with a delegate and the closesAtSource
            // setting. Otherwise the deferred queue is just cleared.
            if(helper.hasDelegate() && settings.closesAtSource())
                helper.closeStatement(handle); 
            else
                getDeferredQueue().reset();
    }
    /**
     * The on* hooks forward to the delegate. Without a delegate they fail, so a subclass must
     * override them.
     */
    protected boolean onGetAutoCommit() throws Exception {
            Preconditions.check(helper.hasDelegate(), "You should override the method: onGetAutoCommit");
            return helper.getAutoCommit();
    }
    protected void onSetAutoCommit(boolean dautoCommit) throws Exception {
            Preconditions.check(helper.hasDelegate(), "You should override the method: onSetAutoCommit");
            helper.setAutoCommit(dautoCommit);
    }
    protected void onBeginTransaction() throws Exception {
            Preconditions.check(helper.hasDelegate(), "You should override the method: onBeginTransaction");
            helper.beginTransaction();
    }
    protected void onCommitTransaction() throws Exception {
            Preconditions.check(helper.hasDelegate(), "You should override the method: onCommitTransaction");
            helper.commitTransaction();
    }
    protected void onRollbackTransaction() throws Exception {
            Preconditions.check(helper.hasDelegate(), "You should override the method: onRollbackTransaction");
            helper.rollbackTransaction();
    }
    protected void onSetIsolationLevel(int nlevel) throws Exception {
            Preconditions.check(helper.hasDelegate(), "You should override the method: onSetIsolationLevel");
            helper.setIsolationLevel(nlevel);
    }
    protected EntityMetadata[] onGetTables(String catalog, String schema, String table, String[] typeslst) throws Exception {
            Preconditions.check(helper.hasDelegate(), "You should override the method: onGetTables");
            return helper.getTables(catalog, schema, table, typeslst);
    }
    protected ColumnSpec[] onGetColumns(String listed, String schemaName, String tableName, String columnName) throws Exception {
            Preconditions.check(helper.hasDelegate(), "You should override the method: onGetColumns");
            return helper.getColumns(listed, schemaName, tableName, columnName);
    }
    protected PrimaryKeyInfo[] onGetPrimaryKeys(String primaryCatalog, String primarySchema, String primaryTable) throws Exception {
            Preconditions.check(helper.hasDelegate(), "You should override the method: getPrimaryKeys");
            return helper.getPrimaryKeys(primaryCatalog, primarySchema, primaryTable);
    }
    protected PseudoColumn[] onGetForeignKeys(String primaryCatalog, String primarySchema, String primaryTable, int typeKey) throws Exception {
            Preconditions.check(helper.hasDelegate(), "You should override the method: getForeignKeys");
            return helper.getPseudoColumns(primaryCatalog, primarySchema, primaryTable, typeKey);
    }
    protected Index[] onGetIndexes(String catalog, String schema, String table) throws Exception {
            Preconditions.check(helper.hasDelegate(), "You should override the method: onGetIndexes");
            return helper.getIndexes(catalog, schema, table);
    }
    protected Procedure[] onGetProcedures(String catalog, String schema, String procedure) throws Exception {
            Preconditions.check(helper.hasDelegate(), "You should override the method: onGetProcedures");
            return helper.getProcedures(catalog, schema, procedure);
    }
    protected Parameter2[] onGetProcedureParameters(String catalog, String schema, String procedure) throws Exception {
            Preconditions.check(helper.hasDelegate(), "You should override the method: onGetProcedureParameters");
            return helper.getProcedureParameters(catalog, schema, procedure);
    }
    protected Procedure[] onGetFunctions(String catalog, String schema, String procedure) throws Exception {
            Preconditions.check(helper.hasDelegate(), "You should override the method: onGetFunctions");
            return helper.getFunctions(catalog, schema, procedure);
    }
    protected Parameter2[] onGetFunctionParameters(String catalog, String schema, String procedure) throws Exception {
            Preconditions.check(helper.hasDelegate(), "You should override the method: onGetFunctionParameters");
            return helper.getFunctionParameters(catalog, schema, procedure);
    }
    public Catalog[] onGetCatalogs() throws Exception {
            return helper.getCatalogs();
    }
    public Schema[] onGetSchemas(String catalog) throws Exception {
            return helper.getSchemas(catalog);
    }
    public void onRefresh() throws Exception {
            helper.reset();
    }
	
    private CancelFlag deferredQueue = new CancelFlag();
   
    private ExecutionHelper helper = null;
    private SettingsProvider2 connection = null;
    private ExecSettings settings;
    public static boolean defaultFlag = false;
    private static int instanceCount = 0;
    /**
     * Ids come from a static counter that is not synchronized, so the first instance gets 0. They
     * are used only in trace text.
     */
    private int instanceId = instanceCount++;
    public static int sequence = 0;
    private Connection3 sourceOverride;

    static class SelectChecker {
        /**
         * A query counts as a SELECT only when its action equals Action.SELECT.
         */
        public static boolean isSelectQuery(QueryRef qref) throws Exception {
            return qref.getStatement().getAction().compareTo(Action.SELECT) == 0;
        }
    }
}
