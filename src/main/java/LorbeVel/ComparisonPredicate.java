package LorbeVel;

/**
 * A comparison in a SQL condition: left operand, operator and right operand, with an optional
 * quantifier (ANY, ALL, SOME) and a third operand (the ESCAPE of LIKE, the lower bound of BETWEEN).
 */
public class ComparisonPredicate extends Expression2
{
    /** A condition that is never satisfied. */
    public static final ComparisonPredicate FALSE = new ComparisonPredicate(null, ComparisonOperator.FALSE, null);
    public static final ComparisonPredicate FALSE_PREDICATE = FALSE;
    public static final ComparisonPredicate ALWAYS_FALSE = FALSE;
    /** A condition that is always satisfied. */
    public static final ComparisonPredicate DEFAULT_CONDITION = new ComparisonPredicate(null, ComparisonOperator.TRUE, null);

    private final Expression2 left;
    private final ComparisonOperator operator;
    private final String quantifier;
    private final boolean negated;
    private final Expression2 right;
    private final Expression2 extra;

    public ComparisonPredicate(Expression2 left, ComparisonOperator operator, Expression2 right)
    {
        this(left, operator, null, false, right, null);
    }

    public ComparisonPredicate(Expression2 left, ComparisonOperator operator, String quantifier, Expression2 right)
    {
        this(left, operator, quantifier, false, right, null);
    }

    public ComparisonPredicate(Expression2 left, ComparisonOperator operator, String quantifier, Expression2 right,
            Expression2 extra)
    {
        this(left, operator, quantifier, false, right, extra);
    }

    /**
     * A negatable predicate with a middle operand, e.g. {@code left [NOT] BETWEEN middle AND right}.
     */
    public ComparisonPredicate(Expression2 left, ComparisonOperator operator, boolean negated, Expression2 middle,
            Expression2 right)
    {
        this(left, operator, null, negated, right, middle);
    }

    private ComparisonPredicate(Expression2 left, ComparisonOperator operator, String quantifier, boolean negated,
            Expression2 right, Expression2 extra)
    {
        super(toSql(operator), null, false);
        this.left = left;
        this.operator = operator;
        this.quantifier = quantifier;
        this.negated = negated;
        this.right = right;
        this.extra = extra;
    }

    public Expression2 getLeft()
    {
        return this.left;
    }

    public Expression2 getRight()
    {
        return this.right;
    }

    public Expression2 getLeftOperand()
    {
        return this.left;
    }

    public Expression2 getRightOperand()
    {
        return this.right;
    }

    /**
     * The single operand of a predicate that tests one value (IS NULL, a quantified comparison).
     */
    public Expression2 getOperand()
    {
        return this.left;
    }

    /**
     * The compared value: the right operand.
     */
    public Expression2 getValue()
    {
        return this.right;
    }

    public Expression2 getMiddle()
    {
        return this.extra;
    }

    public Expression2 getExtraOperand()
    {
        return this.extra;
    }

    public Expression2 getOptions()
    {
        return this.extra;
    }

    /**
     * The ESCAPE character of a LIKE predicate, or null.
     */
    public ColumnExpression getEscape()
    {
        return this.extra instanceof ColumnExpression ? (ColumnExpression) this.extra : null;
    }

    public ComparisonOperator getOperator()
    {
        return this.operator;
    }

    public ComparisonOperator getComparisonOperator()
    {
        return this.operator;
    }

    public ComparisonOperator getComparison()
    {
        return this.operator;
    }

    /**
     * The operator that gives the opposite result, used when a NOT is pushed into the predicate.
     */
    public ComparisonOperator getCustomOperator()
    {
        if (this.operator == null)
            return null;
        switch (this.operator)
        {
            case EQUAL: return ComparisonOperator.NOT_EQUAL;
            case NOT_EQUAL: return ComparisonOperator.EQUAL;
            case BIGGER: return ComparisonOperator.SMALLER_EQUAL;
            case BIGGER_EQUAL: return ComparisonOperator.SMALLER;
            case SMALLER: return ComparisonOperator.BIGGER_EQUAL;
            case SMALLER_EQUAL: return ComparisonOperator.BIGGER;
            case IN: return ComparisonOperator.NOT_IN;
            case NOT_IN: return ComparisonOperator.IN;
            case IS: return ComparisonOperator.IS_NOT;
            case IS_NOT: return ComparisonOperator.IS;
            case DISTINCT_FROM: return ComparisonOperator.NOT_DISTINCT_FROM;
            case NOT_DISTINCT_FROM: return ComparisonOperator.DISTINCT_FROM;
            case TRUE: return ComparisonOperator.FALSE;
            case FALSE: return ComparisonOperator.TRUE;
            default: return this.operator;
        }
    }

    public String getQuantifier()
    {
        return this.quantifier;
    }

    public String getQualifier()
    {
        return this.quantifier;
    }

    public boolean isNegated()
    {
        return this.negated;
    }

    public String getOperatorText()
    {
        return toSql(this.operator);
    }

    /**
     * Name of the column on the left, or null when the left operand is not a column.
     */
    public String getColumnName()
    {
        return this.left instanceof ColumnRef ? ((ColumnRef) this.left).getColumnName() : null;
    }

    @Override
    public boolean isConstant()
    {
        return (this.left == null || this.left.isConstant()) && (this.right == null || this.right.isConstant())
                && (this.extra == null || this.extra.isConstant());
    }

    @Override
    public Object clone()
    {
        ComparisonPredicate copy = new ComparisonPredicate(this.left == null ? null : (Expression2) this.left.clone(),
                this.operator, this.quantifier, this.negated, this.right == null ? null : (Expression2) this.right.clone(),
                this.extra == null ? null : (Expression2) this.extra.clone());
        copy.copyStateFrom(this);
        return copy;
    }

    /**
     * SQL text of a comparison operator.
     */
    public static String toSql(ComparisonOperator operator)
    {
        if (operator == null)
            return null;
        switch (operator)
        {
            case EQUAL: return "=";
            case NOT_EQUAL: return "<>";
            case BIGGER: return ">";
            case BIGGER_EQUAL: return ">=";
            case SMALLER: return "<";
            case SMALLER_EQUAL: return "<=";
            case IN: return "IN";
            case NOT_IN: return "NOT IN";
            case IS: return "IS";
            case IS_NOT: return "IS NOT";
            case LIKE: return "LIKE";
            case CONTAINS: return "CONTAINS";
            case DISTINCT_FROM: return "IS DISTINCT FROM";
            case NOT_DISTINCT_FROM: return "IS NOT DISTINCT FROM";
            case TRUE: return "PREDICT TRUE";
            case FALSE: return "PREDICT FALSE";
            default: return operator.name();
        }
    }

    /**
     * SQL text of an operator.
     */
    public static String toSql(Operator operator)
    {
        if (operator == null)
            return null;
        switch (operator)
        {
            case EQUAL: return "=";
            case IN: return "IN";
            case IS_NOT: return "IS NOT";
            case PLUS: return "+";
            case MINUS: return "-";
            case MULTIPLY: return "*";
            case DIVIDE: return "/";
            case MODULUS: return "%";
            case CONCAT: return "||";
            case BitwiseAND: return "&";
            default: return operator.name();
        }
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        if (this.left != null)
            sb.append(this.left).append(' ');
        if (this.negated)
            sb.append("NOT ");
        sb.append(getOperatorText());
        if (this.quantifier != null)
            sb.append(' ').append(this.quantifier);
        if (this.right != null)
            sb.append(' ').append(this.right);
        return sb.toString();
    }
}
