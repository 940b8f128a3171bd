package LorbeVel;

import java.util.ArrayList;
import java.util.List;

/**
 * An aggregate function of the select list without a window (SUM, MIN, MAX, AVG, COUNT, ...),
 * computed over the rows of a group: the group row keeps the aggregate's state in the slot after
 * a source row's values (getResultIndex), and each source row of the group updates it with the
 * value of the function's argument.
 */
class AggregateNode extends FunctionTerm
{
    public AggregateNode(FunctionExpression func, QueryNode parent)
    {
        super(func, parent);
    }

    /** The aggregate goes first, followed by its argument columns the source rows must give. */
    @Override
    public List<QueryNode> listOutputColumns(List<QueryNode> result)
    {
        if (result == null)
        {
            result = new ArrayList<QueryNode>();
        }
        result.add(0, this);
        int pos = 1;
        for (QueryNode col : getExpressions())
        {
            result.add(pos++, col);
        }
        return result;
    }

    /**
     * Updates the state kept in the group row (target) with the source row of the group, the
     * source row being rowLen values long.
     */
    @Override
    public Row computeRow(Target target, Target source, int rowLen) throws Exception
    {
        setBufferSize(rowLen);
        bindRow(target, true);
        return computeValue(source);
    }

    /** The value of the aggregate for a group row: the one the row keeps in the slot (getResultIndex). */
    @Override
    public Row evaluate(Target row) throws Exception
    {
        return row.getValue(getResultIndex());
    }

    /** STRING_AGG here, the other aggregates as over a window. */
    @Override
    protected WindowFunctionBase createWindowOperation(Clause col, QueryContext3 context) throws Exception
    {
        if (QueryUtils.equalsIgnoreCase(getFunctionName(), AggregateFunction.STRING_AGG_NAME))
        {
            List<Clause> terms = getExpressions();
            Row separator = terms.size() > 1 ? terms.get(1).evaluate(null) : null;
            return new StringAggOperation(this, col == null ? null : col.getRange(-1, 0), context,
                    separator == null || separator.isNull() ? "" : String.valueOf(separator.getValue()));
        }
        return super.createWindowOperation(col, context);
    }

    /**
     * STRING_AGG(value, separator): the group's non-null values as text, joined by the separator;
     * NULL when there is none.
     */
    static final class StringAggOperation extends WindowFunctionBase
    {
        private final String separator;

        StringAggOperation(FunctionCall owner, ColumnSpec column, QueryContext3 scope, String separator)
        {
            super(owner, column, scope);
            this.separator = separator;
        }

        @Override
        protected ValueBase valueAt(Target aggValues, int colNum, boolean forFinish)
        {
            return aggValues.size() > colNum && aggValues.getValue(colNum) instanceof StringAggState
                    ? (ValueBase) aggValues.getValue(colNum) : new StringAggState();
        }

        @Override
        protected Row finish(ValueBase state, Row source) throws Exception
        {
            if (source != null && !source.isNull())
            {
                String text = String.valueOf(source.getValue());
                state.setValue(state.isNull() ? text : state.getValue() + separator + text);
            }
            return state;
        }

        @Override
        public int getKind()
        {
            return java.sql.Types.VARCHAR;
        }
    }

    /** The text STRING_AGG has joined so far. */
    static final class StringAggState extends ValueBase
    {
        StringAggState()
        {
            super(null);
        }

        @Override
        protected ValueBase copy()
        {
            StringAggState copy = new StringAggState();
            copy.setValue(getValue());
            return copy;
        }
    }

    /** The state is read from the group row's result slot. */
    @Override
    protected int getWindowSize()
    {
        return getResultIndex();
    }

    /** An aggregate: a function directly under it may not be another aggregate. */
    @Override
    public boolean isAggregate()
    {
        return true;
    }

    @Override
    public boolean isAggregated()
    {
        return true;
    }

    @Override
    public boolean isWindowed()
    {
        return false;
    }
}
