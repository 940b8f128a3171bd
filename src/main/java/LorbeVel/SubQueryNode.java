package LorbeVel;

import java.sql.Types;
import java.util.List;

/**
 Abstract class that represents query containing sub-query.
 Represents the correlated sub-query and scalar sub-query. Sub-classes must
 override the abstract methods to perform the detailed work.

 When {@code fetchValue()} (or {@code fetchByIndex()}) is called
 data would be retrieved for the sub-query. The flag
 {@code reusable} determines for each sub-query if the cached result can be
 reused.
 */
public abstract
        class SubQueryNode
        extends BaseStatement
{
    // source of the sub-query statement
    private WrappedValue source;
    // the context that runs the sub-query
    private ServiceContext2 query;

    /**
     * Used to build the sub-query connection and to read the start row used on each evaluation.
     */
    private QueryContext3 runtime;

    // the internal Row representing the value returned from the sub-query
    private Row cachedResult;

    // the column name of the single column result of the subquery
    private String name;

    // flag if this sub-query instance is re-usable
    private boolean reusable;

    // flag to indicate correlation for this sub-query
    private boolean correlated;

    // the last executed sub-query
    private AbstractDatabaseCatalog subQuery;

    // construction

    //Construction for sub class.
    SubQueryNode(WrappedValue source, String name,
                 QueryNode selection, boolean correlated, boolean reusable,
                 ServiceContext2 query, QueryContext3 runtime)
    {
        // The name is passed twice, once as the name and once as the label of the single result
        // column.
        super(source, selection, name, name);
        this.source = source;
        // walk up to the enclosing ServiceContext2, if there is one
        Connection3 q = query.getScheduler();
        // A failure while walking parents is ignored, and the constructor falls back to the query
        // argument that was passed in.
        try
        {
            // Walks up the scheduler chain until it finds a ServiceContext2, or reaches the top.
            while (q != null && !(q instanceof ServiceContext2))
            {
                q = q.getDelegate();
            }
        }
        catch (Exception ex)
        {
        }
        // If the walk runs out of parents, the context passed in runs the sub-query.
        this.query = q == null ? query : (ServiceContext2)q;
        this.runtime = runtime;
        this.name = name;
        this.reusable = reusable;
        this.correlated = correlated;
    }

    /**
     Creates the plan node for a copy of this sub-query.
     */
    protected abstract AbstractValueNode createPlan(WrappedValue source, String name,
                                                    QueryNode selection,
                                                    boolean correlated,
                                                    ServiceContext2 query,
                                                    QueryContext3 runtime)
            throws Exception;

    /**
     Checks whether the sub-query result is supported.
     */
    protected abstract boolean validateResult(ResultSet2 rs) throws Exception;

    //Wrap the last Row into internal type, to provide have extra functions.
    protected abstract Row buildResultNode(ResultSet2 rs) throws Exception;

    // utility methods of sub-classes

    //Default ConnectionInfo
    private ColumnSpec
    defaultSpec(int keyIndex, int dataType)
    {
        // Placeholder metadata built from the sub-query name and table name, with no catalog or
        // schema and a fixed size of 2000; used whenever no better description is available.
        return new ColumnSpec(keyIndex,
                                                       "",
                                                       "",
                                                       getTableName(),
                                                       getTableName(), name, name, dataType, 0, 2000, 0, 0, false, false, false, true, true, false, false, (String) null, (String) null, (List) null);
    }

    //Build ConnectionInfo from a column spec.
    protected ColumnSpec
    describeSpec(int keyIndex, ColumnSpec wc)
    {
        // Without a column spec, the result is described as VARCHAR.
        return (wc == null)
                ? defaultSpec(keyIndex, Types.VARCHAR)
                : describeNamedSpec(keyIndex, wc, name);
    }

    //Build ConnectionInfo from a column spec with the given name.
    protected ColumnSpec
    describeNamedSpec(int keyIndex, ColumnSpec wc, String name)
    {
        // An empty table or schema in the spec is turned into "" so the metadata never carries a
        // missing value for them.
        return ColumnSpec.copyWithValues(keyIndex,
                                                              QueryUtils.isEmpty(
                                                                      wc.getTable())
                                                                      ? ""
                                                                      : wc.getTable(),
                                                              QueryUtils.isEmpty(
                                                                      wc.getSchemaName())
                                                                      ? ""
                                                                      : wc.getSchemaName(),
                                                              name, name, wc);
    }

    /**
     Answer the ColumnMetaData for the result of this sub-query.
     @return ColumnSpec - the ColumnMetaData for this query result
     @throws Exception thrown if processing fails
     */
    protected ColumnSpec buildSpec(int keyIndex, int dataType)
            throws Exception
    {
        // The default implementation ignores dataType and always reports VARCHAR; subclasses can
        // override this.
        return defaultSpec(keyIndex, Types.VARCHAR);
    }

    protected StatementHandle executeQuery(AbstractLoadStatement statement,
                                                Session startRow)
            throws Exception
    {
        return this.query.newConnection(runtime.getSchemaInfo(),
                                        new ExprParser(statement), null, startRow);
    }

    /**
     * Always false here, so a cached result stays valid until reset or a non-reusable fetch clears
     * it.
     */
    protected boolean isCacheStale(boolean refresh)
    {
        return false;
    }

    //Run sub-query to retrieve results.
    protected ResultSet2 runSubQuery(boolean refresh,
                                                 int startRow)
            throws Exception
    {
        StatementHandle runner = prepareQuery();
        // The catalog is kept so that the trace log and the error text can show the statement that
        // ran.
        subQuery = runner.getRef().getStatement().getStatement();
        // debug log
        ExecModel.getTracer(runtime.getSchemaInfo()).log(
                QueryLogMessage.unflagged("Preparing to execute correlated or scalar sub-query:\n\t" +
                        subQuery), TraceLevel.INFO);

        ResultSet2 rs =
                this.query.fetchRow(runner, startRow, false);
        // A result that the subclass rejects is turned into an error that includes the sub-query
        // SQL, rather than being wrapped as a value.
        if (!isValidResult(rs))
        {
            String sql = Database.createDefault().buildStatementSql(subQuery);
            throw ErrorFactory2.wrap(new DataSourceException(
                    "Unsupported or wrong sub-query: " + sql));
        }

        return rs;
    }

    // The last sub-query statement that ran, for error text.
    protected AbstractDatabaseCatalog getQueryText()
    {
        return subQuery;
    }

    //Get context.
    protected QueryContext3 getRuntime()
    {
        return this.runtime;
    }

    /**
     * While this returns false, evaluate closes the result set as soon as it has been wrapped.
     */
    public boolean keepsResultOpen()
    {
        return false;
    }

    //Scalar sub-query has data type, which is retrieved after computation.
    //Until then -99 is returned.
    @Override
    public int getDefaultType()
    {
        // -99 is the marker for "not computed yet"; it also appears again after reset clears the
        // cache.
        return (cachedResult != null)
                ? cachedResult.getDefaultType()
                : -99;
    }

    //Whether correlated or returns correlated.
    @Override
    public boolean isCorrelated()
    {
        // A sub-query counts as correlated if either the flag or its selection says so.
        return (getParent() != null && getParent().isCorrelated())
                || correlated;
    }

    @Override
    public void resolve(QueryContext3 runtime)
            throws Exception
    {
    }

    @Override
    public void onPairChanged(Clause left, Clause right) {}

    @Override
    public List<Clause> getPairs()
    {
        return null;
    }

    //RE-compute is needed.
    @Override
    public boolean isDirty()
    {
        // Always reports that the value must be computed again.
        return true;
    }

    //User for comparison.
    @Override
    public int compareValue(Row expr, QueryContext3 runtime)
    {
        // Only equality by id is meaningful here; every other case, including an exception, gives
        // -1, so the result is not a true ordering.
        try
        {
            // A sub-query node is compare equal to another sub-query if
            // they have same details
            return (expr instanceof SubQueryNode)
                    && this.getSource() ==
                            ((SubQueryNode)expr).getSource()
                    ? 0 : -1;
        }
        catch (Exception ex)
        {
            return -1;
        }
    }

    /**
     Drops the cached result.
     */
    public void reset()
            throws Exception
    {
        cachedResult = null;
    }

    //Sub-query may have target, but real search is done in sub-query.
    @Override
    public Row fetchValue(Target whoosh)
            throws Exception
    {
        // A non-reusable sub-query drops its cache, so each fetch runs the query again; a reusable
        // one returns the first result until reset.
        if (!reusable)
        {
            cachedResult = null;
        }
        return evaluate(false);
    }

    //Sub-query may have target, but real search is done in sub-query.
    @Override
    public Row fetchByIndex(Target whoosh)
            throws Exception
    {
        return fetchValue(whoosh);
    }

    //Duplicate for branch context.
    @Override
    protected AbstractValueNode createCopy()
            throws Exception
    {
        // The copy gets the current selection and flags but no cached result; the reusable flag is
        // not passed on.
        return createPlan(source, name, getParent(), correlated, query,
                          runtime);
    }

    @Override
    public ColumnSpec
    toRecord(int keyIndex, int dataType)
    {
        ColumnSpec info = null;
        // If building the column spec fails or returns null, the default VARCHAR metadata is used,
        // so this method never returns null.
        try
        {
            info = buildSpec(keyIndex, dataType);
        }
        catch (Exception ex)
        {
        }
        if (info == null)
        {
            info = defaultSpec(keyIndex, Types.VARCHAR);
        }
        return info;
    }

    //Build query for sub-query.
    private StatementHandle prepareQuery()
            throws Exception
    {
        return executeQuery(source.getWrapped(), null);
    }

    //Check result of sub-query.
    private boolean isValidResult(ResultSet2 result)
            throws Exception
    {
        return validateResult(result);
    }

    //Wrap the last Row into internal type, to provide have extra functions.
    private Row wrapResult(ResultSet2 result)
            throws Exception
    {
        return buildResultNode(result);
    }

    //Execute sub-query, it may be done very frequently under correlated context
    protected Row evaluate(boolean refresh)
            throws Exception
    {
        // With isCacheStale always false, the refresh argument has no effect on whether the cache
        // is used.
        if (cachedResult != null && !isCacheStale(refresh))
        {
            return cachedResult;
        }
        // The cache is cleared before running, so a failure leaves no earlier result cached.
        cachedResult = null;
        ResultSet2 rs = null;
        try
        {
            // The runtime state is passed as the start row for the fetch.
            rs = runSubQuery(refresh, runtime.getState());
            cachedResult = wrapResult(rs);
        }
        finally
        {
            // The result set is closed even when wrapping fails, unless a subclass keeps results
            // open.
            if (rs != null && !keepsResultOpen())
            {
                // close the result now we no longer need it
                rs.close();
            }
        }
        return cachedResult;
    }
}
