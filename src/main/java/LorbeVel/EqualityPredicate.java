package LorbeVel;

import java.math.BigDecimal;

/**
 * A select-list item {@code left = right} (or {@code left <> right} when negated) whose value is
 * the boolean result of the comparison; NULL when either side is NULL.
 */
public class EqualityPredicate extends Column
{
    private final Expression2 left;
    private final Expression2 right;
    private final boolean negated;

    public EqualityPredicate(String name, String alias, Expression2 left, Expression2 right, boolean negated)
    {
        super(name, alias, alias != null);
        this.left = left;
        this.right = right;
        this.negated = negated;
    }

    public Expression2 getLeft()
    {
        return this.left;
    }

    public Expression2 getRight()
    {
        return this.right;
    }

    /** True for {@code <>}. */
    public boolean isNegated()
    {
        return this.negated;
    }

    @Override
    public boolean isConstant()
    {
        return this.left != null && this.right != null && this.left.isConstant() && this.right.isConstant();
    }

    @Override
    public SqlValue evaluate()
    {
        SqlValue l = this.left == null ? null : this.left.evaluate();
        SqlValue r = this.right == null ? null : this.right.evaluate();
        if (l == null || r == null || l.isNull() || r.isNull())
            return Value.nullValue();
        boolean equal;
        try
        {
            if (l.getValueType() == ValueType.NUMBER && r.getValueType() == ValueType.NUMBER)
                equal = l.getDecimal(null).compareTo(r.getDecimal(BigDecimal.ZERO)) == 0;
            else
                equal = l.getString(null).equals(r.getString(null));
        }
        catch (Exception e)
        {
            // Values that cannot be read as numbers are compared as text.
            equal = String.valueOf(l.getValue()).equals(String.valueOf(r.getValue()));
        }
        return equal != this.negated ? Value.trueValue() : Value.falseValue();
    }

    @Override
    public Object clone()
    {
        EqualityPredicate copy = new EqualityPredicate(this.getName(), this.getAlias(),
                this.left == null ? null : (Expression2) this.left.clone(),
                this.right == null ? null : (Expression2) this.right.clone(), this.negated);
        copy.copyStateFrom(this);
        return copy;
    }
}
