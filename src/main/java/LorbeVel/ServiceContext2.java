package LorbeVel;

/**
 * Adds query, statement and session operations on top of Connection3.
 */
public interface ServiceContext2 extends Connection3
{
    NodeResult newQuery(final Node tree, final QueryContext3 rules, final TableName tableName, final RowMode rowMode) throws Exception;
    
    StatementHandle newConnection(final ResultHandle handle, final ExprParser sql, final ParamList params, final Session extraInputs);
    
    Cursor openSession(final ResultHandle handle) throws Exception;
    
    ResultSet2 fetchRow(final StatementHandle handle, final int pageNumber, final boolean reEvaluate) throws Exception;
    
    ExecSettings getLogger();
    
    void closeSession(final ResultHandle statement);
    
    TopOfChainProcessor getScheduler();
    
    SettingsProvider2 getStore();
    
    ResultSet2 loadSession(final ResultHandle handle, final ParamList params, final int pageNumber) throws Exception;
}
