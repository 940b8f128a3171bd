package LorbeVel;

/**
 * A query command that always runs read only and returns its result with no post-processing.
 */
public class SimpleCommand extends SelectWithMetadata
{
    @Override
    public ResultSet2 execute() throws Exception {
        return run();
    }
    
    @Override
    protected QueryStatement createStatement(final Connection3 context, final QueryRef stmtRef) throws Exception {
        final QueryStatement stmt = super.createStatement(context, stmtRef);
        if (stmt != null) {
            // Options are rebuilt through a builder with the read-only flag set.
            stmt.setOptions(stmt.getOptions().toBuilder().setReadOnly(true).build());
        }
        return stmt;
    }
    
    @Override
    public ResultSet2 run() throws Exception {
        return this.executeQuery();
    }
    
    @Override
    protected ResultSet2 postProcess(final ResultSet2 rs) throws Exception {
        return rs;
    }
}
