package LorbeVel;

/**
 * Rewrites a SELECT with CROSS APPLY table-valued functions (JSONTABLE, XMLTABLE, CSVTABLE,
 * STRING_SPLIT) into the query the source runs: the FROM table without the applied functions, and
 * the select list without the items the functions supply, followed by each function's input (its
 * first argument) in the order the functions are applied.
 */
final class QueryRefFactory
{
    private QueryRefFactory()
    {
    }

    /**
     * The rewritten query; firstArgument[0] gets the select-list index of the first function's
     * input (the next function's input follows it, and so on).
     */
    static QueryRef create(QueryRef query, int[] firstArgument) throws Exception
    {
        SelectNode select = (SelectNode) query.getParser().getTree().clone();
        Expression from = select.getSchema();
        JoinItem first = from.getLocation();

        ColumnList<Column> items = new ColumnList<Column>();
        for (Column column : select.getColumns())
        {
            if (!isSupplied(column, first))
            {
                items.add(column);
            }
        }
        firstArgument[0] = items.size();
        for (JoinItem item = first; item != null; item = item.getNext())
        {
            items.add(asItem(item.getFunction().getArguments().get(0)));
        }
        select.setColumns(items);
        select.setFrom(Expression.builderFrom(from, from.getPosition()).setLocation(null).build());

        // A statement made from the rewritten tree, so its text is the rewritten query's too.
        QueryRef result = new QueryRef(new ExprParser(select), query.getType(), query.getSource(), query.getOptions());
        result.setParameters(query.getParameters());
        return result;
    }

    /** The name of the applied function, as written. */
    static String getName(JoinItem item)
    {
        return item.getFunction().getFunctionName();
    }

    /** An unqualified column that one of the applied functions defines. */
    static boolean isSupplied(Column column, JoinItem first)
    {
        if (!(column instanceof ColumnRef))
        {
            return false;
        }
        Expression table = column.getTable();
        if (table != null && !table.isAnonymous())
        {
            return false;
        }
        for (JoinItem item = first; item != null; item = item.getNext())
        {
            if (item.matches(column, false))
            {
                return true;
            }
        }
        return false;
    }

    /** A function argument as a select item, wrapped as the parser wraps select expressions. */
    private static Column asItem(Expression2 argument)
    {
        if (argument instanceof Column)
        {
            return (Column) argument;
        }
        if (argument instanceof ColumnExpression)
        {
            return new TerminalNode((ColumnExpression) argument);
        }
        if (argument instanceof ArithmeticExpression)
        {
            return new WrappedExpression((ArithmeticExpression) argument);
        }
        return new ColumnRef((TableName) null, String.valueOf(argument), null, argument);
    }
}
