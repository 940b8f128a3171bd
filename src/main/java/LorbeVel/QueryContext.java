package LorbeVel;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;

/**
 * Per-query state: converters, row buffers, listener buckets and the adaptive worker thread
 * estimate.
 */
public class QueryContext implements QueryContext3
{
    private final ValueConverter primaryCache;
    private final ValueConverter secondaryCache;
    private final boolean caseSensitive;
    private Hashtable<String, ListenerBucket> listenersByName;
    private final Hashtable<String, Object> properties = new Hashtable<String, Object>();

    // Rows to read
    private final int rowCount;

    private final boolean useRsbTime;

    private ConverterRegistry primaryPlan;

    private ConverterRegistry secondaryPlan;

    private final Expression rowSetFactory;

    private boolean inBatch;

    // The domain data type mapping information
    private final TypeMapper3 typeMap;

    // The filter statement
    private final QueryPushdown statement;

    // Compares records of this context
    private final RowComparator callbacks;

    // The parameters referenced in the filter expression
    private final ParamList parameters;

    // The entity configuration
    private final StatementHandle context;

    // Used for calculating the number of worker threads
    private EquationSolver solver;

    // Time of the last measurement
    private long lastTimeMillis;

    // Measured average time per thread
    private double averageTime = -1.0d;

    private final SettingsProvider2 config;

    public static void notifyListener(int index, MessageSupplier trigger, Logger4 receiver)
    {
        if (receiver != null)
            receiver.log(index, LogCategory.QUERY, trigger);
    }

    public QueryContext(StatementHandle context, int rowCount, QueryPushdown sql)
    {
        this.context = context;
        this.statement = sql;
        this.parameters = context.getParameters();
        this.rowCount = rowCount;
        this.typeMap = ((SettingsProvider2) context.getSchemaAccess()).getConnection().getTypeMapper();
        this.rowSetFactory = context.getQuery().getStatement().getQuery().getFrom();
        this.callbacks = new ComparableRecord.RecordComparator(this);

        // Obtain the table configuration
        this.config = (SettingsProvider2)context.getSchemaAccess();

        this.useRsbTime = config.getBoolean(
            ConnectionProperty2.UseRSBTime, false);

        String cacheMode = config.getValue("QueryEngineMode");

        // Any QueryEngineMode other than CaseSensitive, including none, leaves filters
        // case-insensitive.
        this.caseSensitive = QueryUtils.equalsIgnoreCase(cacheMode,
            "CaseSensitive");

        this.primaryCache = new DefaultValueConverter(
            config.getInputConverters());

        this.secondaryCache = new DefaultValueConverter(
            config.getOutputConverters());

    }

    /**
     * Returns milliseconds since the previous call and always records now; the very first call
     * reports 1000.
     */
    private long elapsedSinceLast()
    {
        long millis = System.currentTimeMillis();

        try
        {
            return lastTimeMillis == 0 ?
                1000L : millis - lastTimeMillis;
        }
        finally
        {
            lastTimeMillis = millis;
        }
    }

    private int adjustThreads(int threads, int thresholdThreads, boolean enableVariance)
    {
        // A non-positive estimate falls back to the threshold.
        if (threads <= 0) threads = thresholdThreads;

        // Apply random threads
        if (threads == thresholdThreads && enableVariance)
            threads += new Random(System.currentTimeMillis()).
                nextInt(Runtime.getRuntime().availableProcessors()) + 1;

        // Must be positive
        return Math.max(threads, 1);
    }

    @Override
    public SettingsProvider2 getTableInfo()
    {
        return config;
    }

    @Override
    public ExecRowBuffer createRowBuffer()
        throws Exception
    {
        // getExecSettings dereferences the statement, so it is only called when one exists.
        ExecSettings exs = statement != null ?
            this.getExecSettings() : null;

        boolean blocking = exs != null && exs.useDiskBuffer();

        // The RowSetBuffer setting can force disk buffering when the statement does not ask for
        // it.
        if (!blocking && config != null &&
            StringUtils.equalsNoCase(config.getValue("RowSetBuffer"), "Disk"))
        {
            blocking = true;

            if (exs == null) exs = ExecSettings.DEFAULT;
        }

        if (!blocking) return null;

        // 32 KB
        if(config != null)
            ConfigLoader.reserveMemory(config, 32 * 1024,
                "buffering rowset data to disk");

        ValueCodec serializer = new ValueCodec();

        byte[] temp = null;
        // A fresh 32-byte random key is generated only for encrypted buffers.
        if (exs.isEncrypted())
            temp = ConfigLoader.randomBytes(32);

        // Blocking large source sets
        return new DiskRowBuffer(serializer,
            new ExternalSorter(exs.getBufferLocation(), temp),
            exs.getBufferSize());
    }

    @Override
    public SortedRowMap<RowKey,
        RowValue> createRowMap(int maxRows,
        CancelFlag cancelFlag)
        throws Exception
    {
        ExecSettings exs = statement != null ?
            this.getExecSettings() : null;

        boolean blockData = exs != null && exs.useDiskBuffer();

        boolean preferDisk = false;

        if (!blockData && config != null &&
            StringUtils.equalsNoCase(config.getValue("RowSetBuffer"), "Disk"))
        {
            blockData = true;

            preferDisk = true;

            if (exs == null) exs = ExecSettings.DEFAULT;
        }

        if (blockData)
        {
            int bufferSize = exs.getBufferSize();

            // Disk is used only when the row count is unknown or more than twice the buffer size,
            // e.g. buffer 1000 with 2500 rows.
            if (maxRows <= 0 || maxRows > 2 * bufferSize)
            {
                // 32 KB
                if(config != null)
                    ConfigLoader.reserveMemory(config, 32 * 1024,
                        "buffering rowset data to disk");

                // Blocking large source sets
                ResultCache3 rs = new ResultCache3(this,
                    exs.getBufferLocation(),
                    bufferSize, exs.isEncrypted(),
                    cancelFlag);

                // When disk was forced by the setting, the store is wrapped in a DelegatingIndex.
                SortContext tt = preferDisk ?
                    new DelegatingIndex(rs) : rs;

                return new ExternalSortResult(
                        new SortedBatchBuffer(), tt, maxRows);
            }
        }

        // Infinite or small recordsets
        if (maxRows > 0)
            return new BoundedSortedMap<>(this, maxRows);

        // Without a statement the default settings decide between the indexed and ordered map.
        exs = statement != null ?
            this.getExecSettings() : ExecSettings.DEFAULT;

        if (exs != null && exs.useIndexedMap())
            return new IndexedRowMap<>(this);

        return new OrderedValueMap<>(this);
    }

    @Override
    public ConverterRegistry getConverterRegistry(boolean isPrimary)
    {
        if (isPrimary)
        {
            // Registries are built lazily on first request and then reused.
            if (primaryPlan == null)
                primaryPlan = this.config.
                    getInputConverters();

            return primaryPlan;
        }
        else
        {
            if (secondaryPlan == null)
                secondaryPlan = this.config.
                    getOutputConverters();

            return secondaryPlan;
        }
    }

    @Override
    public ValueConverter getValueConverter(boolean isPrimary)
    {
        return isPrimary ? primaryCache :
            secondaryCache;
    }

    @Override
    public boolean usesRsbTime()
    {
        return useRsbTime;
    }

    @Override
    public boolean isInBatch()
    {
        return inBatch;
    }

    @Override
    public void setInBatch(boolean inBatch)
    {
        this.inBatch = inBatch;
    }

    @Override
    public Hashtable<String, Object> getProperties()
    {
        return properties;
    }

    @Override
    public void addListener(String name, WrappedValue listener, InListFilter callback)
    {
        if (listenersByName == null)
            listenersByName = new Hashtable();

        // Names are lowercased and null becomes "", so lookups here ignore case and null shares
        // one bucket.
        name = name == null ? "" : name.toLowerCase();

        ListenerBucket bucket;

        if (listenersByName.containsKey(name))
        {
            bucket = listenersByName.get(name);
        }
        else
        {
            bucket = new ListenerBucket();
            listenersByName.put(name, bucket);
        }

        bucket.addListener(listener, callback);
    }

    @Override
    public boolean fireListeners(String path)
        throws Exception
    {
        if (listenersByName == null)
            return false;

        path = path == null ? "" : path.toLowerCase();

        if (!listenersByName.containsKey(path))
            return false;

        ListenerBucket bucket = listenersByName.get(path);

        if (bucket != null)
        {
            // When no listener can fire, every cursor in the bucket is closed before returning
            // false.
            if (bucket.tryFireFrom(0))
                return true;

            bucket.flushAll();
        }

        return false;
    }

    @Override
    public boolean hasPendingChanges(String name)
    {
        if (listenersByName == null)
            return false;

        name = name == null ? "" : name.toLowerCase();

        return listenersByName.containsKey(name) &&
            listenersByName.get(name).hasPendingChanges();
    }

    @Override
    public void flushListeners(String name)
        throws Exception
    {
        if (listenersByName == null)
            return;

        name = name == null ? "" : name.toLowerCase();

        if (!listenersByName.containsKey(name))
            return;

        listenersByName.get(name).flushAll();
    }

    @Override
    public RowComparator getRowComparator()
    {
        return callbacks;
    }

    // Case insensitive filter conditions
    @Override
    public boolean isCaseInsensitive()
    {
        return !caseSensitive;
    }

    @Override
    public QueryPushdown getPushdown()
    {
        return statement;
    }

    @Override
    public ParamList getRowSource()
    {
        return parameters;
    }

    @Override
    public int getState()
    {
        int n = rowCount;

        // Zero and schema-only counts pass through unchanged, as do unlimited ones.
        if (n == 0 || RowLimits.isSchemaOnly(n)) return n;

        if (!RowLimits.isLimited(n)) return n;

        AbstractLoadStatement stmt = context.getQuery().getStatement().getQuery();

        // Any top clause, aggregate, distinct or grouping cancels the row limit, returning
        // 0.
        if (stmt.getLimit() != null || isAggregated(stmt) ||
            stmt.isDistinctSet() ||
            stmt.getGroupByItems().size() > 0 ||
            stmt.getGroupBy().size() > 0)
            return 0;

        for (Column c : stmt.getColumns())
        {
            // A time-window function in the selected columns also cancels the limit.
            if (c instanceof FunctionExpression &&
                QueryResolver2.isTimeWindow((FunctionExpression) c))
                return 0;
        }

        return n;
    }

    // Whether a selected column calls an aggregate function
    static boolean isAggregated(AbstractLoadStatement stmt)
    {
        for (Column c : stmt.getColumns())
        {
            if (c instanceof FunctionExpression &&
                ExpressionUtils.isAggregateFunction(((FunctionExpression) c).getFunctionName()))
                return true;
        }

        return false;
    }

    @Override
    public TypeMapper3 getTypeMap()
    {
        return typeMap;
    }

    @Override
    public Expression getRowSetFactory()
    {
        return rowSetFactory;
    }

    @Override
    public MetadataResolver getMetadataResolver()
    {
        return statement.getResolver();
    }

    @Override
    public ExecSettings getExecSettings()
    {
        // It is possible for statement to be null
        return statement.getOptions();
    }

    @Override
    public StatementHandle getSchemaInfo()
    {
        return context;
    }

    @Override
    public Param getParam(String name)
        throws Exception
    {
        ParamList parameters = getRowSource();

        // With no parameters, schema-only queries get a placeholder VARCHAR "0" instead of an
        // error.
        if (parameters == null || parameters.isEmpty())
        {

            if (RowLimits.isSchemaOnly(this.rowCount))
                return new Param(name, Types.VARCHAR, "0");

            throw ErrorFactory2.create(new DataSourceException(
                ErrorCategory.STMT, "Parameters not assigned"));
        }

        // A leading @ is stripped, and a leading ? only when more follows, so "?" alone stays as
        // is; names then compare without regard to case.
        if (name.charAt(0) == '@' ||
            (name.charAt(0) == '?' && name.length() > 1))
            name = name.substring(1);

        for (Param p : parameters)
        {
            String paramName = p.getName();

            if (paramName.charAt(0) == '@' ||
                (paramName.charAt(0) == '?' && paramName.length() > 1))
                paramName = paramName.substring(1);

            if (QueryUtils.equalsIgnoreCase(name, paramName))
                return p;
        }

        throw ErrorFactory2.create(new DataSourceException(
            ErrorCategory.STMT, "Parameter '" + name + "' not found"));
    }

    @Override
    public boolean areEquivalent(Expression3 left,
        Expression3 right)
    {
        Column c1 = left.getColumn(), c2 = right.getColumn();

        // Columns must share an alias and neither side may be a function before the statement is
        // asked.
        if (c1 == null || c2 == null)
            return false;

        if (!QueryUtils.equalsIgnoreCase(c1.getAlias(),
               c2.getAlias()))
            return false;

        // Either side is a function?
        if (left.isFunction() || right.isFunction())
            return false;

        return statement.isEquivalent(c1.getTable(),
            left.getColumnName(), right.getColumnName());
    }

    // Solves for the thread count at the measured time per thread
    private int solveThreads(double cycleTime, double rowCount)
        throws Exception
    {
        double[] result = this.solver.solve(
            cycleTime, new double[] { rowCount });

        // Round up
        return (int)Math.ceil(result[0]);
    }

    @Override
    public int computeThreadCount(int threads)
        throws Exception
    {
        ExecSettings settings = statement != null ?
            getExecSettings() : ExecSettings.DEFAULT;

        if (!settings.isAdaptiveThreading())
            return threads;

        // The first call only sets up the solver and returns the requested count unchanged.
        if (solver == null)
        {
            // One variable and two equations
            solver = new EquationSolver(1, 2);

            int t1 = threads;
            int t2;

            // At two or more threads per processor the second point grows by a quarter (16 gives
            // 20), otherwise it doubles (4 gives 8).
            if (t1 >= 2 * Runtime.getRuntime().availableProcessors())
                t2 = t1 + Math.max(1, t1 / 4);
            else
                t2 = 2 * t1;

            double[][] threadExprs = new double[][] { { t1, t2 } };

            // Set parameters to create matrix
            solver.setCoefficients(threadExprs);

            return adjustThreads(t1, threads, false);
        }

        // Later calls solve using the averaged time per thread and then add random variance.
        int threshold1 = solveThreads(this.averageTime, threads);

        // Apply random threads
        return adjustThreads(threshold1, threads, true);
    }

    @Override
    public void resetTimer()
    {
        elapsedSinceLast(); // Reset
    }

    // Records the time per thread since the last measurement
    @Override
    public void recordElapsed(int threads)
    {
        // Elapsed time is split per thread, with at least one thread to avoid dividing by zero.
        double elapsedMillis = (double)elapsedSinceLast() /
            Math.max(1, threads);

        // Exponential moving average; the first value is taken as is
        this.averageTime =this.averageTime < 0 ?
            elapsedMillis : 0.8 * elapsedMillis + 0.2 * this.averageTime;
    }

    class ListenerBucket
    {
        private Hashtable<WrappedValue,
            InListFilter> handlers;
        private List<WrappedValue> order;

        private ListenerBucket()
        {
            handlers = new Hashtable();
            order = new ArrayList();
        }

        public void addListener(WrappedValue listener, InListFilter callback)
        {
            // A repeated listener keeps its first position but takes the newer callback.
            if (!handlers.containsKey(listener))
                order.add(listener);

            handlers.put(listener, callback);
        }

        // Fires the listeners from the given position onward
        public boolean tryFireFrom(int handler)
        {
            // Walks the listeners in insertion order; one that resets without a flag succeeds,
            // otherwise a later success makes it reset with true.
            if (handler >= order.size())
                return false;

            WrappedValue listener = order.get(
                handler);

            InListFilter callback =
                handlers.get(listener);

            if (callback.resetCursor(false))
                return true;

            if (tryFireFrom(handler + 1))
            {
                callback.resetCursor(true);

                return true;
            }

            return false;
        }

        public boolean hasPendingChanges()
        {
            for (int i = 0; i < order.size(); i++)
            {
                WrappedValue listener = order.get(i);

                InListFilter callback =
                    handlers.get(listener);

                if (callback.hasCachedCursor())
                    return true;
            }

            return false;
        }

        public void flushAll()
            throws Exception
        {
            for (int i = 0; i < order.size(); i++)
            {
                WrappedValue listener = order.get(i);

                InListFilter callback =
                    handlers.get(listener);

                callback.closeCursor();
            }
        }
    }
}
