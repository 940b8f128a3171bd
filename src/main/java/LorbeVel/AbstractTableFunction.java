package LorbeVel;

abstract class AbstractTableFunction
{
    public abstract boolean hasNextRow();

    public abstract boolean matchesColumns(ColumnSpec[] cols);

    public abstract AbstractTableFunction createChild(Connection2 session, Connection3 connection, Expression path, TableRef table);

    public abstract Object evaluate(String functionName, BoundParams args) throws Exception;

    /**
     * Override this to handle any open steps.
     */
    public void open() throws Exception
    {
    }

    /**
     * Override this to handle any close steps.
     */
    public void close() throws Exception
    {
    }

    /**
     * Override this to look up a handle for a function call.
     */
    public BoundParams lookupHandle(SelectNode fe, String functionName, String arg) throws Exception
    {
        return null;
    }

    /**
     * Override this to handle any steps needed to bind a call.
     */
    public void onBind(BoundParams params) throws Exception
    {
    }

    /**
     * Override this to handle any steps needed to unbind a call.
     */
    public void onUnbind(BoundParams call) throws Exception
    {
    }

    /**
     * Order-insensitive check: the arrays must be the same length, and every name in columns2 must
     * be present in columns1.
     */
    protected static boolean sameColumns(ColumnSpec[] columns1, ColumnSpec[] columns2)
    {
        if (columns1.length != columns2.length)
            return false;

        ColumnArrayMetadata metadata = new ColumnArrayMetadata(columns1);
        for (int i = 0; i < columns1.length; i++)
        {
            if (!metadata.contains(columns2[i].getColumn()))
                return false;
        }

        return true;
    }

    /**
     * Joins column names with ", "; an empty array gives "".
     */
    protected static String columnNames(ColumnSpec[] columns1)
    {
        StringBuilder sb = new StringBuilder();
        for (ColumnSpec col : columns1)
        {
            if (sb.length() > 0)
                sb.append(", ");

            sb.append(col.getColumn());
        }

        return sb.toString();
    }

    /**
     * Runs sql and returns the single row as an array, or null if there are no rows. A second row
     * throws an exception. The result set and the statement are always closed, and errors from
     * closing are ignored.
     */
    protected static Object[] queryOneRow(Connection3 connection, String sql, ParamList params) throws Exception
    {
        ResultSet2 rs = null;
        ResultHandle stmt = null;
        try
        {
            stmt = connection.prepare(new QueryRef(ExprParser.parse(sql), AbstractStatement.QUERY));
            rs = connection.open(stmt, params, 0);
            if (rs.next())
            {
                Object[] row = new Object[rs.getColumns().length];
                for (int i = 0; i < row.length; i++)
                {
                    row[i] = rs.getValue(i);
                }

                if (rs.next())
                    throw new Exception("More than one record retrieved from Server.");

                return row;
            }
            else
            {
                return null;
            }
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (Exception x)
                {
                }
            }

            if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch (Exception x)
                {
                }
            }
        }
    }
}
