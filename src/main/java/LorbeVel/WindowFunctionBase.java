package LorbeVel;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A running operation of a window function (RANK, PERCENT_RANK, ...) made by its function node
 * (the owner) for one column of the aggregate row: prepared with the names of the values it
 * keeps, it gives the state kept in a slot of the aggregate row (valueAt) and updates that state
 * for a row of the window (finish).
 */
abstract class WindowFunctionBase
{
    private final FunctionCall owner;
    private final ColumnSpec column;
    private final QueryContext3 scope;
    /** The names registered while preparing: kept, distinct, and kept as details. */
    private final Set<String> names = new LinkedHashSet<String>();
    private final Set<String> distinctNames = new LinkedHashSet<String>();
    private final Set<String> detailNames = new LinkedHashSet<String>();

    protected WindowFunctionBase(FunctionCall owner, ColumnSpec column, QueryContext3 scope)
    {
        this.owner = owner;
        this.column = column;
        this.scope = scope;
    }

    /**
     * Rejects a window frame (ROWS/RANGE bounds) on a ranking function, whose value does not
     * depend on a frame.
     */
    static void checkFrameAllowed(String functionName) throws Exception
    {
        String[] ranking = { AggregateFunction.NTILE_NAME, AggregateFunction.ROW_NUMBER_NAME, AggregateFunction.RANK_NAME,
                AggregateFunction.DENSE_RANK_NAME, AggregateFunction.PERCENT_RANK_NAME, AggregateFunction.LAG_NAME };
        for (String name : ranking)
        {
            if (QueryUtils.equalsIgnoreCase(name, functionName))
            {
                throw ErrorFactory2.create(new DataSourceException(393217,
                        "The function '" + functionName + "' may not have a window frame."));
            }
        }
    }

    /** The function node the operation works for. */
    public FunctionCall getOwner()
    {
        return owner;
    }

    /** The column the operation computes, as the function's first argument describes it. */
    protected ColumnSpec getColumn()
    {
        return column;
    }

    /** The query context the operation was made in. */
    protected QueryContext3 getScope()
    {
        return scope;
    }

    /**
     * Registers the name of a value the operation keeps: always unless a third source is given,
     * as distinct when asked, and as a detail when the owner asks for details.
     */
    public void prepare(String name, ConnectionPool first, ConnectionPool second, ConnectionPool third, boolean distinct)
            throws Exception
    {
        if (third == null)
        {
            onMissingPrimaryKey(name);
        }
        if (distinct)
        {
            onNoForeignKeys(name);
        }
        if (owner.hasDetails())
        {
            addDetails(name);
        }
    }

    /** Registers a kept name. */
    protected void onMissingPrimaryKey(String name)
    {
        names.add(name);
    }

    /** Registers a name kept as distinct. */
    protected void onNoForeignKeys(String name)
    {
        distinctNames.add(name);
    }

    /** Registers a name kept as a detail. */
    protected void addDetails(String name)
    {
        detailNames.add(name);
    }

    /** The state kept in the given slot of the aggregate row; a new state when the slot is empty. */
    protected abstract ValueBase valueAt(Target aggValues, int colNum, boolean forFinish);

    /** Updates the state for the current row of the window and gives the value to report. */
    protected abstract Row finish(ValueBase state, Row source) throws Exception;

    /** The JDBC type of the operation's result. */
    public abstract int getKind();

    /** True for operations that need the window (ordered rows) rather than only the group. */
    public boolean isWindowed()
    {
        return false;
    }
}
