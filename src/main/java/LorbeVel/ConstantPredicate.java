package LorbeVel;

/**
 * A comparison of a value with the result of a sub-query:
 * {@code operand [NOT] IN (query)}, {@code operand op ANY|ALL (query)} or {@code EXISTS (query)}.
 */
public class ConstantPredicate extends ComparisonPredicate
{
    private final AbstractLoadStatement query;

    public ConstantPredicate(Expression2 operand, AbstractLoadStatement query, ComparisonOperator operator,
            String quantifier)
    {
        this(operand, query, operator, quantifier, false);
    }

    /**
     * {@code operand [NOT] op (query)}.
     */
    public ConstantPredicate(Expression2 operand, AbstractLoadStatement query, ComparisonOperator operator,
            boolean negated)
    {
        this(operand, query, operator, null, negated);
    }

    private ConstantPredicate(Expression2 operand, AbstractLoadStatement query, ComparisonOperator operator,
            String quantifier, boolean negated)
    {
        super(operand, operator, quantifier, negated, null, null);
        this.query = query;
    }

    public AbstractLoadStatement getQuery()
    {
        return this.query;
    }

    public AbstractLoadStatement getSubQuery()
    {
        return this.query;
    }

    public AbstractLoadStatement getSubquery()
    {
        return this.query;
    }

    /** The value compared with the rows of the sub-query. */
    public Expression2 getExpression()
    {
        return this.getLeft();
    }

    /**
     * The result depends on the rows of the sub-query, so it is never known in advance.
     */
    @Override
    public boolean canHandle(boolean strict)
    {
        return false;
    }

    @Override
    public Value openSession(boolean strict)
    {
        return Value.nullValue();
    }

    @Override
    public void process(NodeVisitor2 visitor) throws Exception
    {
        super.process(visitor);
        if (this.query != null)
            visitor.visit(this.query);
    }

    @Override
    public boolean isConstant()
    {
        return false;
    }

    @Override
    public Object clone()
    {
        ConstantPredicate copy = new ConstantPredicate(
                this.getLeft() == null ? null : (Expression2) this.getLeft().clone(),
                this.query == null ? null : (AbstractLoadStatement) this.query.clone(), this.getOperator(),
                this.getQuantifier(), this.isNegated());
        copy.copyStateFrom(this);
        return copy;
    }
}
