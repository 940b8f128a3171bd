package LorbeVel;

/**
 * Adds query, statement and session operations on top of Connection3.
 */
public interface ServiceContext2 extends Connection3
{
    NodeResult newQuery(final Node p0, final QueryContext3 p1, final TableName p2, final RowMode p3) throws Exception;
    
    StatementHandle newConnection(final ResultHandle p0, final ExprParser p1, final ParamList p2, final Session p3);
    
    Cursor openSession(final ResultHandle p0) throws Exception;
    
    ResultSet2 fetchRow(final StatementHandle p0, final int p1, final boolean p2) throws Exception;
    
    ExecSettings getLogger();
    
    void closeSession(final ResultHandle p0);
    
    TopOfChainProcessor getScheduler();
    
    SettingsProvider2 getStore();
    
    ResultSet2 loadSession(final ResultHandle p0, final ParamList p1, final int p2) throws Exception;
}
