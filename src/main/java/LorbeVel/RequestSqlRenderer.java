package LorbeVel;

/**
 * Renders a load statement to SQL using a private copy of the dialect, so the caller's dialect is
 * never changed.
 */
class RequestSqlRenderer extends AbstractRenderer
{
    private SqlDialect dialect;

    public RequestSqlRenderer(SqlDialect dialect)
    {
        // A null dialect falls back to a copy of the default.
        if (dialect == null)
        {
            this.dialect = SqlDialect.DEFAULT.copy();
        }
        else
        {
            this.dialect = dialect.copy();
        }
    }

    @Override
    public String render(AbstractLoadStatement statement) throws Exception
    {
        ApiRequestContext context = ApiRequestContext.createWithSettings(this);

        context.setTransaction(dialect);

        context.runCommand(statement);

        return context.describeSql();
    }
}
