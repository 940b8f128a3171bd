package LorbeVel;

import java.sql.Types;
import java.util.List;

/**
 * The rows of an UNPIVOT: one row for each value column whose value is not NULL, holding the
 * value (column 0) and the name of the column it came from (column 1), at most maxRows rows.
 */
class UnpivotResultSet implements ResultSet2
{
    private final List<String> valueColumns;
    private final RowGroup values;
    private final int maxRows;
    /** The value column of the current row; -1 before the first row. */
    private int current = -1;
    private int rowCount;

    UnpivotResultSet(List<String> valueColumns, RowGroup values, int maxRows)
    {
        this.valueColumns = valueColumns;
        this.values = values;
        this.maxRows = maxRows;
    }

    @Override
    public ColumnSpec[] getColumns() throws Exception
    {
        int type = Types.VARCHAR;
        for (int i = 0; i < values.size(); i++)
        {
            Row value = values.getRow(i);
            if (value != null && !value.isNull())
            {
                type = value.getTypeCode();
                break;
            }
        }
        return new ColumnSpec[] { new ColumnSpec("value", type), new ColumnSpec("name", Types.VARCHAR) };
    }

    @Override
    public boolean next() throws Exception
    {
        if (rowCount >= maxRows)
        {
            return false;
        }
        int count = Math.min(values.size(), valueColumns.size());
        while (++current < count)
        {
            Row value = values.getRow(current);
            if (value != null && !value.isNull())
            {
                rowCount++;
                return true;
            }
        }
        return false;
    }

    /** The value (0) or the source column name (1) of the current row, as a Row. */
    @Override
    public Object getValue(int column) throws Exception
    {
        return column == 0 ? values.getRow(current) : new IndexedValue2(valueColumns.get(current));
    }
}
