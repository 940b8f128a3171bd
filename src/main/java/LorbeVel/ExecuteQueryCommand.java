package LorbeVel;

class ExecuteQueryCommand extends Executor {

    @Override
    public ResultSet2 execute() 
        throws Exception {

        final Connection3 conn = getConnection().getSourceMetadata();
    
        // Only MetadataSource connections act on the statement, by switching the table named in a
        // parsed USE statement. Every other query is logged and ignored.
        if (conn instanceof MetadataSource) {

            try {
                
                final Node parsed = statement.getStatement();
                if(statement.getError() != null)
                    throw ExceptionWrapper.wrap(statement.getError(), ErrorCode.SQL);
                final UseStatement stmt = parsed instanceof UseStatement ? (UseStatement) parsed : null;
                if(stmt != null)
                    ((MetadataSource)conn).useTable(stmt.getTable());
            }
            catch(final ODataException e) {

                // An unsupported statement is logged rather than thrown, so unrecognised SQL
                // becomes a no-op instead of an error.
                if(ErrorFactory2.isUnsupportedStatement((Exception) e)) {

                    /* 
                     * This is not a "real" query, just some kind of SQL 
                     * statement that we did not process. 
                     */
                    connection.log(0, 
                        LogCategory.QUERY, 
                        "Query Ignored: \"{0}\". {1}", 
                        statement.getText(), 
                        ErrorFormat.messageOf(e));
                }
                else {

                    // Other failure. 
                    throw e;
                }
            }
        }
        else {
            connection.log(0, 
                LogCategory.QUERY, 
                "Query Ignored: \"{0}\". ", 
                statement.getText());
        }

        // Always returns an empty result with a row count of 0, whatever path was taken above.
        return new UpdateCountResultSet(0);
    }
    
}
