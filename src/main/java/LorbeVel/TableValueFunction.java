package LorbeVel;

/**
 * A table-valued function in the evaluation tree: its children are the function's arguments.
 * Prepared, it reads its arguments (parseArguments) and describes its result columns
 * (describeColumns); evaluated for a row, it opens a cursor over the function's rows (openCursor)
 * and gives them as a group of rows, each a group of its fields (createField).
 */
abstract class TableValueFunction extends ConfiguredNodeGroup
{
    /** The result columns, once prepared. */
    private ColumnSpec[] columns;

    protected TableValueFunction(String name, QueryNode parent)
    {
        super(name, parent);
    }

    /** Reads the prepared arguments. */
    protected abstract void parseArguments(QueryContext3 context) throws Exception;

    /** The columns of the function's rows. */
    protected abstract ColumnSpec[] describeColumns() throws Exception;

    /** Opens a cursor over the function's rows for the given row. */
    protected abstract ResultSet2 openCursor(Target target) throws Exception;

    /** The value of a column in the cursor's current row. */
    protected abstract Row createField(ResultSet2 cursor, int columnIndex) throws Exception;

    @Override
    public void prepare(QueryContext3 context) throws Exception
    {
        super.prepare(context);
        parseArguments(context);
        columns = describeColumns();
    }

    /** The values of the arguments for the given row, in argument order. */
    protected RowGroup buildRows(Target target) throws Exception
    {
        return (RowGroup) super.evaluate(target);
    }

    /** The most rows the function gives: the node's limit. */
    protected int getMaxRows()
    {
        return getLimit();
    }

    @Override
    public Row evaluate(Target target) throws Exception
    {
        ConfiguredNodeGroup rows = new ConfiguredNodeGroup(getName(), this);
        ResultSet2 cursor = openCursor(target);
        if (cursor == null)
        {
            return rows;
        }
        try
        {
            int width = columns == null ? cursor.getColumnCount() : columns.length;
            int max = getMaxRows();
            while (rows.size() < max && cursor.next())
            {
                ConfiguredNodeGroup row = new ConfiguredNodeGroup(getName(), this);
                for (int i = 0; i < width; i++)
                {
                    row.addRow(createField(cursor, i));
                }
                rows.addRow(row);
            }
        }
        finally
        {
            cursor.close();
        }
        return rows;
    }
}
