package LorbeVel;

/**
 * The connection a database of the MySQL-protocol server is served through: runs the statements
 * of its sessions on the data source behind the database, the way the driver's statements run.
 */
class BackendConnection implements SchemaProvider
{
    private final Connection3 source;

    BackendConnection(Connection3 source)
    {
        this.source = source;
    }

    public ColumnSpec[] getColumns(String catalog, String schema, String table) throws Exception
    {
        return source.getColumns(catalog, schema, table, null);
    }

    public EntityMetadata[] getTables(String catalog, String schema, String table) throws Exception
    {
        return source.getTables(catalog, schema, table, null);
    }

    /** The text the data source runs for the statement; the parameters are bound when it runs. */
    public String translate(ExprParser sql, ParamList params)
    {
        return sql.getText();
    }

    public ResultSet2 executeQuery(String sql, ParamList params, int flags) throws Exception
    {
        ResultHandle statement = source.createStatement(new QueryRef(ExprParser.parse(sql), AbstractStatement.QUERY));
        return source.execute(statement, params != null ? params : new ParamList(), flags);
    }

    /** Runs the statement and gives the number of rows it changed. */
    public int executeUpdate(ExprParser sql, ParamList params) throws Exception
    {
        ResultHandle statement = source.createStatement(new QueryRef(sql, AbstractStatement.QUERY));
        try
        {
            ResultSet2 rows = source.execute(statement, params != null ? params : new ParamList(), 0);
            try
            {
                return rows.getUpdateCount();
            }
            finally
            {
                rows.close();
            }
        }
        finally
        {
            source.closeStatement(statement);
        }
    }

    /** Calls the stored procedure with the parameters bound by name, or by place when they have none. */
    public ResultSet2 callProcedure(String name, ParamList params) throws Exception
    {
        ResultHandle statement = source.createStatement(new QueryRef(ExprParser.parse(StoredProcedureCall.executeText(name, params)), AbstractStatement.CALL));
        return source.execute(statement, params != null ? params : new ParamList(), 0);
    }
}
