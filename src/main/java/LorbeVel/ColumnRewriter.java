package LorbeVel;

/**
 * Rewrites the CONNECTION_ID() calls nested in a statement of a MySQL-protocol session (in
 * conditions, arguments and operands) to the session's connection id, which the data source
 * behind the database does not know. A select item that is CONNECTION_ID() itself is kept: the
 * server answers that one.
 */
final class ColumnRewriter extends ExpressionRewriter
{
    private final String connectionId;

    ColumnRewriter(String connectionId)
    {
        this.connectionId = connectionId;
    }

    public void rewrite(ExprParser sql) throws Exception
    {
        processStatement(sql);
    }

    @Override
    protected Expression2 rewriteValue(Expression2 value) throws Exception
    {
        if (value instanceof FunctionExpression
            && SessionFunctionNames.connectionIdName.equalsIgnoreCase(((FunctionExpression) value).getName())
            && ((FunctionExpression) value).getArguments().size() == 0)
        {
            boolean numeric = connectionId != null && connectionId.matches("\\d+");
            return new Literal(numeric ? ValueType.NUMBER : ValueType.STRING, connectionId);
        }
        return super.rewriteValue(value);
    }
}
