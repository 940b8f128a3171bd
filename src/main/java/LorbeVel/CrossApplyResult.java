package LorbeVel;

/**
 * The rows of a CROSS APPLY: for each row of the source query, every combination of the rows the
 * applied table-valued functions give for it; a source row for which a function gives no row
 * gives none. Output column i comes from accessor i; values asked for as a SQL type are converted
 * with the connection's output converters when it has them.
 */
class CrossApplyResult implements ResultSet2
{
    private final ResultSet2 source;
    private final SchemaAccess connection;
    private final CrossApplyAccessor[] accessors;
    private final Handler[] functions;
    private ColumnSpec[] columns;
    private boolean positioned;

    CrossApplyResult(ResultSet2 source, SchemaAccess connection, CrossApplyAccessor[] accessors, Handler[] functions)
    {
        this.source = source;
        this.connection = connection;
        this.accessors = accessors;
        this.functions = functions;
    }

    @Override
    public ColumnSpec[] getColumns() throws Exception
    {
        if (columns == null)
        {
            ColumnSpec[] result = new ColumnSpec[accessors.length];
            for (int i = 0; i < accessors.length; i++)
            {
                result[i] = accessors[i].getColumn();
            }
            columns = result;
        }
        return columns;
    }

    @Override
    public boolean next() throws Exception
    {
        if (positioned)
        {
            // The last function moves first; one that runs out starts over and the one before it
            // moves on.
            for (int f = functions.length - 1; f >= 0; f--)
            {
                if (functions[f].isEnabled())
                {
                    for (int g = f + 1; g < functions.length; g++)
                    {
                        functions[g].setEnabled(true);
                        functions[g].isEnabled();
                    }
                    return true;
                }
            }
        }
        positioned = nextSourceRow();
        return positioned;
    }

    /** Moves to the next source row for which every function gives a row, on those first rows. */
    private boolean nextSourceRow() throws Exception
    {
        while (source.next())
        {
            boolean all = true;
            for (int f = 0; f < functions.length && all; f++)
            {
                functions[f].setEnabled(true);
                all = functions[f].isEnabled();
            }
            if (all)
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public Object getValue(int column) throws Exception
    {
        return accessors[column].getValue(source);
    }

    @Override
    public Object getValue(int column, int sqlType) throws Exception
    {
        DefaultValueConverter converter = connection instanceof SettingsProvider2
                ? new DefaultValueConverter(((SettingsProvider2) connection).getOutputConverters())
                : new DefaultValueConverter();
        return converter.getObject(getValue(column), sqlType, -1, null);
    }

    @Override
    public void close() throws Exception
    {
        source.close();
    }
}
