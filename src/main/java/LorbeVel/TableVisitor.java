package LorbeVel;

/**
 * Rewrites the table references of a statement, in the statement and the subqueries nested in it,
 * before the statement is sent to the connection serving its database.
 */
abstract class TableVisitor extends ExpressionRewriter
{
    public void rewrite(ExprParser statement) throws Exception
    {
        processStatement(statement);
    }
}
