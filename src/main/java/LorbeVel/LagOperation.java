package LorbeVel;

import java.util.List;

/**
 * LAG(expression [, offset [, default]]) over a window: the value of the expression offset rows
 * (default 1) before the current row of the partition, or the default (NULL when none is given)
 * when there is no such row.
 */
class LagOperation extends WindowFunctionBase
{
    LagOperation(FunctionCall owner, ColumnSpec column, QueryContext3 scope)
    {
        super(owner, column, scope);
    }

    @Override
    protected ValueBase valueAt(Target aggValues, int colNum, boolean forFinish)
    {
        return aggValues.size() > colNum ? (ValueBase) aggValues.getValue(colNum) : new LagWindow(null);
    }

    @Override
    protected Row finish(ValueBase state, Row source) throws Exception
    {
        FunctionTerm owner = (FunctionTerm) getOwner();
        List<Clause> terms = owner.getExpressions();
        int offset = 1;
        if (terms.size() > 1)
        {
            Row value = terms.get(1).evaluate(null);
            offset = value == null || value.isNull() ? 1 : ((Number) value.getValue()).intValue();
        }
        Object initial = null;
        if (terms.size() > 2)
        {
            Row value = terms.get(2).evaluate(null);
            initial = value == null ? null : value.getValue();
        }
        LagWindow lag = (LagWindow) state;
        // A new partition starts with no earlier rows.
        if (((WindowedSelect) owner).isOrdered())
        {
            lag.restart();
        }
        lag.pushLagged(source == null ? null : source.getValue(), offset, initial);
        List<Object> emitted = lag.getEmitted();
        lag.setValue(emitted.get(emitted.size() - 1));
        return lag;
    }

    /** The type of the lagged expression. */
    @Override
    public int getKind()
    {
        return getColumn() == null ? java.sql.Types.VARCHAR : getColumn().getDataType();
    }
}
