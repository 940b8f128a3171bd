package LorbeVel;

import java.util.ArrayList;
import java.util.List;

/**
 * A function call of the select list computed by a running operation (WindowFunctionBase) over the
 * rows of a window: the node's children are its terms (the arguments, and the window's PARTITION
 * BY and ORDER BY groups until the subclass takes them out). The value of a row is kept in the
 * slot after the row's own values (getResultIndex); while computing, the operation's state is read
 * from the slot getWindowSize() of the bound row and updated with the function's argument value.
 * A window function's partition and order processing is its OrderContext's.
 */
abstract class FunctionTerm extends ConfiguredNodeGroup implements FunctionCall
{
    private final FunctionExpression function;
    private QueryContext3 context;
    /** The operation computing the value; made when the node is prepared. */
    private WindowFunctionBase operation;
    /** The window's PARTITION BY and ORDER BY terms, and whether its frame has bounds. */
    private QueryNode partitionBy;
    private QueryNode orderBy;
    private boolean bounded;
    /** The length of a source row: the value of the term is kept in the slot after it. */
    private int bufferSize;
    /** The row holding the state the value is computed with. */
    private Target boundRow;
    private boolean boundCurrent;

    protected FunctionTerm(FunctionExpression function, QueryNode parent)
    {
        super(function.getName(), parent);
        this.function = function;
    }

    /** The function call the node was built from. */
    public FunctionExpression getFunction()
    {
        return function;
    }

    public String getFunctionName()
    {
        return function.getName();
    }

    /** Adds an argument before the given term, or at the end when none is given. */
    protected void addArgument(Clause before, Clause argument)
    {
        int at = before == null ? -1 : positionOf(before);
        if (at < 0)
        {
            add((Row) argument);
        }
        else
        {
            add(at, (Row) argument);
        }
    }

    /** The terms of the function: its arguments, and the window's groups until taken out. */
    public List<Clause> getExpressions()
    {
        return getChildren();
    }

    /** The terms of the function (see getExpressions). */
    protected List<Clause> getWindowTerms()
    {
        return getChildren();
    }

    /** Replaces a term; a null replacement takes the term out. */
    protected void replaceTerm(Clause term, Clause replacement)
    {
        if (replacement == null)
        {
            int at = positionOf(term);
            if (at >= 0)
            {
                remove(at);
            }
        }
        else
        {
            replaceChild(term, replacement);
        }
    }

    /** The position of the term among the children, matched by identity; -1 when absent. */
    private int positionOf(Clause term)
    {
        for (int i = 0; i < size(); i++)
        {
            if (get(i) == term)
            {
                return i;
            }
        }
        return -1;
    }

    /** Records the window's partition and order terms and whether its frame has bounds. */
    protected void setWindowSpec(QueryNode partitionBy, QueryNode orderBy, boolean bounded)
    {
        this.partitionBy = partitionBy;
        this.orderBy = orderBy;
        this.bounded = bounded;
    }

    /**
     * True when the window frame has bounds: the operation then also registers its names as
     * details, the values kept for each row of the frame.
     */
    @Override
    public boolean hasDetails()
    {
        return bounded;
    }

    @Override
    public void prepare(QueryContext3 context) throws Exception
    {
        super.prepare(context);
        this.context = context;
    }

    /** Makes the operation for the first term once the terms are settled. */
    protected void finishPrepare() throws Exception
    {
        operation = null;
        initialize();
    }

    /** Makes the operation if it is not made yet. */
    protected void initialize() throws Exception
    {
        if (operation == null)
        {
            List<Clause> terms = getExpressions();
            operation = createWindowOperation(terms.isEmpty() ? null : terms.get(0), context);
        }
    }

    /**
     * The operation computing the function over the window rows of the given term: here the
     * aggregates (SUM, MIN, MAX, AVG, COUNT, COUNT_BIG, VAR, VARP, STDEV, STDEVP, MEDIAN); window
     * functions of other kinds are made by the subclass.
     */
    protected WindowFunctionBase createWindowOperation(Clause col, QueryContext3 context) throws Exception
    {
        String name = getFunctionName();
        for (String aggregate : AggregateOperation.NAMES)
        {
            if (QueryUtils.equalsIgnoreCase(aggregate, name))
            {
                boolean countRows = col instanceof Expression3 && "*".equals(((Expression3) col).getColumnName());
                // An aggregate's value (the group's, under a window over groups) is no column.
                return new AggregateOperation(this, col == null || countRows || col.isAggregate() ? null : col.getRange(-1, 0), context, name.toUpperCase(), countRows);
            }
        }
        throw ErrorFactory2.create(new DataSourceException(393220, "Window function '" + name + "' is not supported."));
    }

    /**
     * An aggregate over the rows of a window frame: the state counts the non-null values (or the
     * rows, for COUNT(*)) and keeps what the aggregate needs; its value is the aggregate so far.
     */
    static final class AggregateOperation extends WindowFunctionBase
    {
        static final String[] NAMES = { AggregateFunction.SUM_NAME, AggregateFunction.MIN_NAME, AggregateFunction.MAX_NAME,
                AggregateFunction.AVG_NAME, AggregateFunction.COUNT_NAME, AggregateFunction.COUNT_BIG_NAME,
                AggregateFunction.VAR_NAME, AggregateFunction.VARP_NAME, AggregateFunction.STDEV_NAME,
                AggregateFunction.STDEVP_NAME, AggregateFunction.MEDIAN_NAME };

        private final String name;
        private final boolean countRows;

        AggregateOperation(FunctionCall owner, ColumnSpec column, QueryContext3 scope, String name, boolean countRows)
        {
            super(owner, column, scope);
            this.name = name;
            this.countRows = countRows;
        }

        @Override
        protected ValueBase valueAt(Target aggValues, int colNum, boolean forFinish)
        {
            return aggValues.size() > colNum && aggValues.getValue(colNum) instanceof AggregateState
                    ? (ValueBase) aggValues.getValue(colNum) : new AggregateState(name, getScope());
        }

        @Override
        protected Row finish(ValueBase state, Row source) throws Exception
        {
            AggregateState aggregate = (AggregateState) state;
            if (countRows)
            {
                aggregate.countRow();
            }
            else if (source != null && !source.isNull())
            {
                aggregate.accumulate(source);
            }
            return aggregate;
        }

        @Override
        public int getKind()
        {
            if (name.equals(AggregateFunction.COUNT_NAME))
            {
                return java.sql.Types.INTEGER;
            }
            if (name.equals(AggregateFunction.COUNT_BIG_NAME))
            {
                return java.sql.Types.BIGINT;
            }
            if (name.equals(AggregateFunction.MIN_NAME) || name.equals(AggregateFunction.MAX_NAME))
            {
                return getColumn() == null ? java.sql.Types.VARCHAR : getColumn().getDataType();
            }
            return name.equals(AggregateFunction.SUM_NAME) ? java.sql.Types.DECIMAL : java.sql.Types.DOUBLE;
        }
    }

    /** The running state of an aggregate; its value is the aggregate of the values taken so far. */
    static final class AggregateState extends ValueBase
    {
        private final String name;
        private final QueryContext3 scope;
        private java.math.BigDecimal sum;
        private double sumOfSquares;
        private Row extreme;
        /** The values (or rows, for COUNT(*)) taken since the start or the last reset. */
        private int n;
        private final List<java.math.BigDecimal> values = new ArrayList<java.math.BigDecimal>();

        AggregateState(String name, QueryContext3 scope)
        {
            super(null);
            this.name = name;
            this.scope = scope;
            initialize();
        }

        /** COUNT(*): one more row. */
        void countRow()
        {
            n++;
            setValue(countValue());
        }

        void accumulate(Row value)
        {
            n++;
            if (name.equals(AggregateFunction.COUNT_NAME) || name.equals(AggregateFunction.COUNT_BIG_NAME))
            {
                setValue(countValue());
            }
            else if (name.equals(AggregateFunction.MIN_NAME) || name.equals(AggregateFunction.MAX_NAME))
            {
                int order = extreme == null ? 0 : value.compareKey(extreme, scope);
                if (extreme == null || (name.equals(AggregateFunction.MIN_NAME) ? order < 0 : order > 0))
                {
                    extreme = value;
                }
                setValue(extreme.getValue());
            }
            else
            {
                java.math.BigDecimal number = new java.math.BigDecimal(value.getValue().toString());
                sum = sum == null ? number : sum.add(number);
                sumOfSquares += number.doubleValue() * number.doubleValue();
                values.add(number);
                setValue(aggregate());
            }
        }

        private Object countValue()
        {
            return name.equals(AggregateFunction.COUNT_BIG_NAME) ? (Object) Long.valueOf(n) : (Object) Integer.valueOf(n);
        }

        /** SUM, AVG, the variances and standard deviations and MEDIAN of the values taken. */
        private Object aggregate()
        {
            if (name.equals(AggregateFunction.SUM_NAME))
            {
                return sum;
            }
            double mean = sum.doubleValue() / n;
            if (name.equals(AggregateFunction.AVG_NAME))
            {
                return Double.valueOf(mean);
            }
            if (name.equals(AggregateFunction.MEDIAN_NAME))
            {
                List<java.math.BigDecimal> sorted = new ArrayList<java.math.BigDecimal>(values);
                java.util.Collections.sort(sorted);
                double median = n % 2 == 1 ? sorted.get(n / 2).doubleValue()
                        : (sorted.get(n / 2 - 1).doubleValue() + sorted.get(n / 2).doubleValue()) / 2;
                return Double.valueOf(median);
            }
            boolean population = name.equals(AggregateFunction.VARP_NAME) || name.equals(AggregateFunction.STDEVP_NAME);
            // The sample variance of a single value is undefined (NULL).
            if (!population && n < 2)
            {
                return null;
            }
            double variance = Math.max(0, (sumOfSquares - n * mean * mean) / (population ? n : n - 1));
            boolean deviation = name.equals(AggregateFunction.STDEV_NAME) || name.equals(AggregateFunction.STDEVP_NAME);
            return Double.valueOf(deviation ? Math.sqrt(variance) : variance);
        }

        /** Clears the values taken: the frame slot starts again. */
        @Override
        protected void reset()
        {
            n = 0;
            sum = null;
            sumOfSquares = 0;
            extreme = null;
            values.clear();
            setValue(null);
            initialize();
        }

        /** COUNT starts from 0, the other aggregates from NULL. */
        @Override
        protected void initialize()
        {
            if (name.equals(AggregateFunction.COUNT_NAME) || name.equals(AggregateFunction.COUNT_BIG_NAME))
            {
                setValue(countValue());
            }
        }

        @Override
        protected ValueBase copy()
        {
            AggregateState copy = new AggregateState(name, scope);
            copy.sum = sum;
            copy.sumOfSquares = sumOfSquares;
            copy.extreme = extreme;
            copy.values.addAll(values);
            copy.n = n;
            copy.setValue(getValue());
            return copy;
        }
    }

    /** The JDBC type of the term's value, as its operation gives it. */
    public int getKind() throws Exception
    {
        initialize();
        return operation.getKind();
    }

    /** True when the operation needs the whole partition first (PERCENT_RANK, NTILE). */
    protected boolean needsBuffering()
    {
        return operation != null && operation.isWindowed();
    }

    /**
     * False: a row gets a copy of the frame's state when the value is collected
     * (WindowedSelect.WindowFrame), so the states are not copied at every advance of the frame.
     */
    protected boolean requiresCopy()
    {
        return false;
    }

    /** Sets the length of a source row; the value of the term is kept in the slot after it. */
    protected void setBufferSize(int size)
    {
        bufferSize = size;
    }

    /** The slot of a row the term's value is kept in. */
    public int getResultIndex()
    {
        return bufferSize;
    }

    /** The slot of the bound row the operation's state is read from while computing. */
    protected abstract int getWindowSize();

    /** Binds the row holding the state; current is true for a source row of the result. */
    protected void bindRow(Target row, boolean current)
    {
        boundRow = row;
        boundCurrent = current;
    }

    /**
     * Updates the state in the bound row with the function's argument value for the given row
     * (or for the current window row when none is given), and gives the updated value.
     */
    protected Row computeValue(Target target) throws Exception
    {
        initialize();
        int slot = getWindowSize();
        ValueBase state = operation.valueAt(boundRow, slot, !boundCurrent);
        Row value = operation.finish(state, getCurrentValue(target));
        if (boundRow != null && boundRow.size() > slot)
        {
            boundRow.set(slot, value);
        }
        return value;
    }

    /** Puts the final value of the state kept in the row's slot in place. */
    protected void completeRow(Target row)
    {
        Row value = row.getValue(getResultIndex());
        if (value instanceof ValueBase)
        {
            ((ValueBase) value).normalize();
        }
    }

    /** The function's argument value for the row. */
    protected Row getCurrentValue(Target row) throws Exception
    {
        List<Clause> terms = getExpressions();
        return terms.isEmpty() ? TypedConstant.NULL : terms.get(0).evaluate(row);
    }

    /** The values of the terms for the row. */
    protected List<Row> buildRowValues(Target row) throws Exception
    {
        List<Row> values = new ArrayList<Row>();
        for (Clause term : getExpressions())
        {
            values.add(term.evaluate(row));
        }
        return values;
    }

    /** The output columns the term adds to the given list. */
    public abstract List<QueryNode> listOutputColumns(List<QueryNode> result);

    /** Computes the value for the target row from the source row of the given length. */
    public abstract Row computeRow(Target target, Target source, int rowLen) throws Exception;

    /** True for an aggregate computed over a group. */
    public abstract boolean isAggregated();

    /** True for a function over a window. */
    public abstract boolean isWindowed();
}
