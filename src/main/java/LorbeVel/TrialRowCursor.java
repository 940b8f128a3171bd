package LorbeVel;

/**
 * Once the given number of rows has been read, String values of columns that are not fixed-scale
 * are replaced with a trial notice (cut to the column's precision).
 */
public class TrialRowCursor extends DelegatingFilter
{
    private int remainingRows;

    public TrialRowCursor(CacheResultSet input, int remainingRows)
    {
        super(input);
        this.remainingRows = remainingRows;
    }

    @Override
    public boolean next() throws Exception
    {
        // Counts down to zero and stays there; once it reaches zero, every later value is
        // replaced.
        if (remainingRows > 0)
        {
            remainingRows--;
        }
        return super.next();
    }


    @Override
    public Object getObject(int col) throws Exception
    {
        Object value = super.getObject(col);
        if (remainingRows == 0 && value instanceof String)
        {
            ColumnSpec[] columns = super.getColumns();
            // Out-of-range indexes or missing column metadata leave the value unchanged.
            if (columns != null && col < columns.length)
            {
                ColumnSpec column = columns[col];
                if (!column.isFixedScale())
                {
                    value = "N/A-Trial Version";
                    // Cut to the precision, for example precision 5 gives "N/A-T".
                    if (column.getPrecision() < "N/A-Trial Version".length())
                    {
                        value = "N/A-Trial Version".substring(0, column.getPrecision());
                    }
                }
            }
        }
        return value;
    }
}
