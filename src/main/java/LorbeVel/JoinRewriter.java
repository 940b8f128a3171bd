package LorbeVel;

import java.util.List;

/**
 * Drops the catalog from the table qualifiers of column references, so a column written as
 * catalog.schema.table.column is read as schema.table.column. Errors are added to the list.
 */
final class JoinRewriter extends ExpressionVisitor
{
    public JoinRewriter(ExpressionVisitor parent, List<Exception> errors)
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
        new SqlTreeTransformer()
        {
            @Override
            protected Column rewriteExpression(Column expr) throws Exception
            {
                Column rv = super.rewriteExpression(expr);
                TableName table = rv instanceof ColumnRef ? rv.getQualifier() : null;
                if (table != null && !StringUtils.isEmpty(table.getPrefix()))
                    rv.setTable(TableName.builderFrom(table).setPrefix(null).build());
                return rv;
            }
        }.processStatement(new ExprParser(node));
    }
}
