package LorbeVel;

import java.util.List;

/**
 * Turns the implicit (comma) joins of a query into joins of the given type; the parent visitor,
 * when given, then supplies their join conditions. Errors are added to the list.
 */
final class JoinExpander extends ExpressionVisitor
{
    private final RowMode type;

    public JoinExpander(ExpressionVisitor parent, List<Exception> errors, RowMode type)
    {
        super(parent, errors);
        this.type = type;
    }

    public void expand(AbstractLoadStatement statement, DataSource context, ProviderContext options)
    {
        try
        {
            visit(statement, context, options);
        }
        catch (Exception e)
        {
            errors.add(e);
        }
    }

    @Override
    public void visit(AbstractDatabaseCatalog node, DataSource context, ProviderContext options) throws Exception
    {
        if (!(node instanceof AbstractLoadStatement))
            return;
        if (node instanceof SetOperationQuery)
        {
            visit(((SetOperationQuery) node).getLeft(), context, options);
            visit(((SetOperationQuery) node).getRight(), context, options);
            return;
        }
        SelectNode select = (SelectNode) node;
        new ErrorCollectingVisitor2(this, errors, context, options).rewriteColumns(select);
        Expression from = select.getFrom();
        boolean changed = false;
        for (Join join : select.getJoins())
        {
            if (join.getJoinType() != RowMode.COMMA || type == RowMode.COMMA)
                continue;
            from = ColumnFilter.replace(from, join,
                    new Join(type, join.getTable(), join.getCondition(), join.getUsing(), join.getHint()));
            changed = true;
        }
        if (changed)
            select.setFrom(from);
        if (parent != null)
            parent.visit(select, context, options);
    }
}
