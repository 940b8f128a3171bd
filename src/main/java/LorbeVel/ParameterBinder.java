package LorbeVel;

/**
 * Puts the values of the query parameters into the statement's parameter references, so the tree
 * carries them as constants: a named reference (@name, :name) takes the parameter of that name
 * (with or without its prefix, compared without case), a positional one (?) the parameter of its place in
 * the statement. Variables (@@name) and references with no parameter are left as they are.
 */
class ParameterBinder extends ExpressionRewriter
{
    private final ParamList params;
    private int nextPosition;
    private boolean bound;
    private boolean listed;
    private final java.util.Set<ColumnExpression> placed = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<ColumnExpression, Boolean>());

    private ParameterBinder(ParamList params)
    {
        this.params = params;
    }

    /** Binds the parameters into the statement; true when at least one reference got a value. */
    static boolean bind(ExprParser statement, ParamList params) throws Exception
    {
        if (statement == null || params == null || params.isEmpty())
        {
            return false;
        }
        ParameterBinder binder = new ParameterBinder(params);
        // A query lists its ? markers, those of the queries nested in it included, in the order
        // they are written: each takes the parameter of its place there. The walk, which reaches
        // neither FROM nor JOIN and meets copies of the markers, then binds names only.
        if (statement.getNode() instanceof AbstractLoadStatement)
        {
            for (ColumnExpression marker : statement.getNode().getTables())
            {
                binder.bindTo(marker);
            }
            binder.listed = true;
        }
        // An INSERT's rows of values are bound in their order first, the markers nested in a value
        // included; the walk reaches only the last row (the values its columns carry).
        InsertStatement insert = statement.getInsertStatement();
        if (insert != null && insert.getSource() == null)
        {
            for (Expression2[] row : insert.getRows())
            {
                for (Expression2 value : row)
                {
                    binder.rewriteValue(value);
                }
            }
        }
        binder.processStatement(statement);
        // A CALL's arguments stand in its node's tables, where the walk does not go.
        if (statement.getOperation() == Action.CALL && statement.getNode() != null)
        {
            for (ColumnExpression argument : statement.getNode().getTables())
            {
                binder.bindTo(argument);
            }
        }
        return binder.bound;
    }

    @Override
    protected Expression2 rewriteValue(final Expression2 value) throws Exception
    {
        if (value instanceof ColumnExpression)
        {
            bindTo((ColumnExpression) value);
        }
        return super.rewriteValue(value);
    }

    @Override
    protected Column rewriteExpression(final Column expr) throws Exception
    {
        if (expr instanceof TerminalNode && ((TerminalNode) expr).getExpression() instanceof ColumnExpression)
        {
            bindTo((ColumnExpression) ((TerminalNode) expr).getExpression());
        }
        return super.rewriteExpression(expr);
    }

    private void bindTo(ColumnExpression reference)
    {
        if (!reference.isParameter())
        {
            return;
        }
        Param param = null;
        String name = reference.getParameterName();
        if (name == null)
        {
            // A marker the walk meets again (a nested query's list, then its clause) keeps its place.
            if (!listed && placed.add(reference) && nextPosition < params.size())
            {
                param = params.get(nextPosition++);
            }
        }
        else
        {
            for (int i = 0; i < params.size() && param == null; i++)
            {
                if (name.equalsIgnoreCase(withoutPrefix(params.get(i).getName())))
                {
                    param = params.get(i);
                }
            }
        }
        if (param != null)
        {
            reference.setValue(new Value(param.getDataType(), param.getValue(), null));
            bound = true;
        }
    }

    private static String withoutPrefix(String name)
    {
        return name != null && (name.startsWith("@") || name.startsWith(":")) ? name.substring(1) : name;
    }
}
