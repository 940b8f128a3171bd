package LorbeVel;

/**
 * Handler for native execute operations.
 */
public class NativeExecuteOperation extends AbstractMetadata
{
    public NativeExecuteOperation(SchemaAccess source,
        Connection3 wrappedHandler)
    {
        super(source, wrappedHandler);
    }

    @Override
    public ResultSet2 execute(
        ResultHandle sqlStmt,
        ParamList parameter,
        int maxRows)
        throws Exception
    {
        AbstractDatabaseCatalog query = sqlStmt.getQueryRef().getStatement().getRoot();
        if (!(query instanceof NativeExecuteStatement))
        {
            throw ErrorFactory5.create(
                ErrorCategory.CORE,
                "Expect a SqlNativeExecuteStatement.");
        }
        
        NativeExecuteStatement stmt =
            (NativeExecuteStatement)query;
        
        ExprParser sqlexp =
            ExprParser.parse(stmt.getNativeText());
        
        SimpleCommand execute =
            new SimpleCommand();
        execute.setConnection((Connection2) context);
        execute.setExpression(sqlexp);
        execute.setMode(1);
            
        execute.run();
            
        return execute.getResult();
    }
}
