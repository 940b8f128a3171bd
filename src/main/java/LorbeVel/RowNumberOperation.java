package LorbeVel;

/**
 * ROW_NUMBER() over a window: the rows of each partition are numbered from 1 in order.
 */
class RowNumberOperation extends WindowFunctionBase
{
    RowNumberOperation(FunctionCall owner, ColumnSpec column, QueryContext3 scope)
    {
        super(owner, column, scope);
    }

    @Override
    protected ValueBase valueAt(Target aggValues, int colNum, boolean forFinish)
    {
        return aggValues.size() > colNum ? (ValueBase) aggValues.getValue(colNum) : new SimpleState();
    }

    /** A new partition starts again from 1. */
    @Override
    protected Row finish(ValueBase state, Row source) throws Exception
    {
        if (((WindowedSelect) getOwner()).isOrdered())
        {
            state.restart();
        }
        state.incrementCount();
        state.setValue(Long.valueOf(state.getCount()));
        return state;
    }

    /** The row number is a BIGINT. */
    @Override
    public int getKind()
    {
        return java.sql.Types.BIGINT;
    }
}
