package LorbeVel;

import java.util.List;

/**
 * Simplifies the criteria of INSERT, UPDATE and DELETE statements and of the queries they
 * contain, as queries get simplified by ExpressionSimplifier; the case-sensitive mode is off
 * here. Errors are added to the list.
 */
final class OuterJoinRewriter extends ExpressionVisitor
{
    public OuterJoinRewriter(ExpressionVisitor parent, List<Exception> errors)
    {
        super(parent, errors);
    }

    public void rewrite(AbstractDatabaseCatalog node, DataSource context, ProviderContext options)
    {
        try
        {
            visit(node, context, options);
        }
        catch (Exception e)
        {
            errors.add(e);
        }
    }

    @Override
    public void visit(AbstractDatabaseCatalog node, DataSource context, ProviderContext options) throws Exception
    {
        new ExpressionSimplifier(false).processStatement(new ExprParser(node));
    }
}
