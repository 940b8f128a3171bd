package LorbeVel;

/**
 * NTILE(n) over a window: the rows of each partition are dealt into n numbered tiles in order, the
 * first (partition rows mod n) tiles taking one row more (LongStepCounter.advance).
 */
class NtileOperation extends WindowFunctionBase
{
    NtileOperation(FunctionCall owner, ColumnSpec column, QueryContext3 scope)
    {
        super(owner, column, scope);
    }

    @Override
    protected ValueBase valueAt(Target aggValues, int colNum, boolean forFinish)
    {
        return aggValues.size() > colNum ? (ValueBase) aggValues.getValue(colNum) : new LongStepCounter(1L);
    }

    /** The tile count is the function's argument; the partition size and start come from the window. */
    @Override
    protected Row finish(ValueBase state, Row source) throws Exception
    {
        WindowedSelect window = (WindowedSelect) getOwner();
        long tiles = source == null || source.isNull() ? 0 : ((Number) source.getValue()).longValue();
        if (tiles <= 0)
        {
            throw ErrorFactory2.create(new DataSourceException(393217, "The argument of NTILE must be a positive integer."));
        }
        ((LongStepCounter) state).advance(tiles, window.getEndIndex(), window.isOrdered());
        return state;
    }

    /** The tile number is a BIGINT. */
    @Override
    public int getKind()
    {
        return java.sql.Types.BIGINT;
    }

    /** The tiles depend on the partition's size, so the whole partition is read first. */
    @Override
    public boolean isWindowed()
    {
        return true;
    }
}
