package LorbeVel;

/**
 * A statement node of a parsed SQL query tree. Statements are parsed by their constructors
 * with the dialect's transformer as context, visited through execute, and copied with clone.
 */
public abstract class Node extends AbstractDatabaseCatalog
{
    protected Node(BaseSqlTransformer context)
    {
        super(context);
    }

    /**
     * The parameter markers (@name) of the statement and of the statements nested in it, in the
     * order the statement tree is walked.
     */
    public ColumnList<ColumnExpression> collectParameters() throws Exception
    {
        final ColumnList<ColumnExpression> parameters = new ColumnList<ColumnExpression>();
        new ExpressionRewriter()
        {
            @Override
            protected Expression2 rewriteValue(Expression2 value) throws Exception
            {
                if (value instanceof ColumnExpression && ((ColumnExpression) value).isParameter() && !parameters.contains(value))
                    parameters.add((ColumnExpression) value);
                return super.rewriteValue(value);
            }
        }.visit(this);
        return parameters;
    }

    /**
     * Visits this statement and then its parts: both sides of a set operation; else the FROM table
     * and each table joined to it, the select list and the WHERE condition with the conditions
     * nested in it. Visitors that collect tables or columns walk a statement through this.
     */
    @Override
    public void accept(NodeVisitor2 visitor) throws Exception
    {
        visitor.visit(this);
        if (this instanceof UnionNode || this instanceof SetOperationQuery)
        {
            AbstractLoadStatement left = this instanceof UnionNode ? ((UnionNode) this).getLeft() : ((SetOperationQuery) this).getLeft();
            AbstractLoadStatement right = this instanceof UnionNode ? ((UnionNode) this).getRight() : ((SetOperationQuery) this).getRight();
            if (left != null)
                left.accept(visitor);
            if (right != null)
                right.accept(visitor);
            return;
        }
        for (Expression from = getSchema(); from != null; from = from.getPredicate() == null ? null : from.getPredicate().getTable())
            from.accept(visitor);
        ColumnList<Column> columns = createItems();
        if (columns != null)
            for (Column column : columns)
                column.accept(visitor);
        acceptCondition(getParameters(), visitor);
    }

    private static void acceptCondition(Expression2 condition, NodeVisitor2 visitor) throws Exception
    {
        if (!(condition instanceof Condition))
            return;
        ((Condition) condition).accept(visitor);
        if (condition instanceof LogicalCondition)
        {
            acceptCondition(((LogicalCondition) condition).getLeft(), visitor);
            acceptCondition(((LogicalCondition) condition).getRight(), visitor);
        }
        else if (condition instanceof BooleanExpression)
            acceptCondition(((BooleanExpression) condition).getExpression(), visitor);
    }

    /**
     * Copies the state of another statement into this copy.
     */
    protected void copyFrom(Node node)
    {
        super.copyFrom(node);
    }
}
