package LorbeVel;

import java.util.List;

/**
 * The value of one pivoted column of a PIVOT over a group:
 * _@@@PIVOT_AGGREGATION@@@_(aggregate, value, pivot column, pivot value), the aggregate (its name
 * as a string: SUM, MIN, MAX, AVG, COUNT, ...) of the value over the rows of the group whose pivot
 * column equals the pivot value. With no such row the value is NULL.
 */
class PivotAggregationNode extends AggregateNode
{
    private QueryContext3 context;

    public PivotAggregationNode(FunctionExpression func, QueryNode parent)
    {
        super(func, parent);
    }

    @Override
    public void prepare(QueryContext3 context) throws Exception
    {
        super.prepare(context);
        this.context = context;
    }

    /** The aggregate the first argument names, over the value argument. */
    @Override
    protected WindowFunctionBase createWindowOperation(Clause col, QueryContext3 context) throws Exception
    {
        List<Clause> terms = getExpressions();
        Row aggregate = terms.get(0).evaluate(null);
        String name = aggregate == null || aggregate.isNull() ? "" : String.valueOf(aggregate.getValue());
        Clause value = terms.get(1);
        for (String known : AggregateOperation.NAMES)
        {
            if (QueryUtils.equalsIgnoreCase(known, name))
            {
                boolean countRows = value instanceof Expression3 && "*".equals(((Expression3) value).getColumnName());
                return new AggregateOperation(this, value.getRange(-1, 0), context, known.toUpperCase(), countRows);
            }
        }
        throw ErrorFactory2.create(new DataSourceException(393220, "Pivot aggregate function '" + name + "' is not supported."));
    }

    /** Only the rows whose pivot column equals the pivot value update the aggregate. */
    @Override
    public Row computeRow(Target target, Target source, int rowLen) throws Exception
    {
        List<Clause> terms = getExpressions();
        Row pivot = terms.get(2).evaluate(source);
        Row pivotValue = terms.get(3).evaluate(source);
        if (pivot == null || pivot.isNull() || pivot.compareKey(pivotValue, context) != 0)
        {
            setBufferSize(rowLen);
            return target.size() > rowLen ? target.getValue(rowLen) : TypedConstant.NULL;
        }
        return super.computeRow(target, source, rowLen);
    }

    /** The value argument for the row. */
    @Override
    protected Row getCurrentValue(Target row) throws Exception
    {
        return getExpressions().get(1).evaluate(row);
    }
}
