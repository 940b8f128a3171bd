package LorbeVel;

/**
 * A comparison written with an {@link Operator}: {@code left = right}, {@code left IN right},
 * {@code left IS NOT right}.
 */
public class Condition2 extends ComparisonPredicate
{
    /** The condition that filters nothing. */
    public static final Condition2 EMPTY = new Condition2(null, (Operator) null, null);

    public Condition2(Expression2 left, Operator operator, Expression2 right)
    {
        super(left, toComparison(operator), right);
    }

    private Condition2(Expression2 left, ComparisonOperator operator, Expression2 right)
    {
        super(left, operator, right);
    }

    private static ComparisonOperator toComparison(Operator operator)
    {
        if (operator == null)
            return ComparisonOperator.TRUE;
        switch (operator)
        {
            case EQUAL: return ComparisonOperator.EQUAL;
            case IN: return ComparisonOperator.IN;
            case IS_NOT: return ComparisonOperator.IS_NOT;
            default: throw new IllegalArgumentException("Not a comparison operator: " + operator);
        }
    }

    @Override
    public Object clone()
    {
        Condition2 copy = new Condition2(this.getLeft() == null ? null : (Expression2) this.getLeft().clone(),
                this.getOperator(), this.getRight() == null ? null : (Expression2) this.getRight().clone());
        copy.copyStateFrom(this);
        return copy;
    }
}
