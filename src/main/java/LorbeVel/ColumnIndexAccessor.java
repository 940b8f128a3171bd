package LorbeVel;

/**
 * A CROSS APPLY output column read from a column of the source query's result.
 */
class ColumnIndexAccessor implements CrossApplyAccessor
{
    private final ColumnSpec sourceColumn;
    private final int position;
    private int sourceIndex = -1;

    /** sourceColumn: the source query's column; position: the output column's index. */
    ColumnIndexAccessor(ColumnSpec sourceColumn, int position)
    {
        this.sourceColumn = sourceColumn;
        this.position = position;
    }

    @Override
    public ColumnSpec getColumn() throws Exception
    {
        return new ColumnSpec(position, sourceColumn);
    }

    @Override
    public Object getValue(ResultSet2 source) throws Exception
    {
        if (sourceIndex < 0)
        {
            ColumnSpec[] columns = source.getColumns();
            for (int i = 0; i < columns.length && sourceIndex < 0; i++)
            {
                if (columns[i] == sourceColumn)
                {
                    sourceIndex = i;
                }
            }
            if (sourceIndex < 0)
            {
                throw new IllegalStateException("The column '" + sourceColumn.getColumn() + "' is not in the source result.");
            }
        }
        return source.getValue(sourceIndex);
    }
}
