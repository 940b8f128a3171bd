package LorbeVel;

/**
 * A comparison in a SQL condition: left operand, operator and right operand, with an optional
 * quantifier (ANY, ALL, SOME) and a third operand (the ESCAPE of LIKE, the lower bound of BETWEEN).
 */
public class ComparisonPredicate extends Condition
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

    protected ComparisonPredicate(Expression2 left, ComparisonOperator operator, String quantifier, boolean negated,
            Expression2 right, Expression2 extra)
    {
        this.setName(toSql(operator));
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
    public boolean canHandle(boolean strict)
    {
        if (this.operator == ComparisonOperator.TRUE || this.operator == ComparisonOperator.FALSE)
            return true;
        return (this.left == null || ExpressionUtils.canEvaluate(this.left, strict))
                && (this.right == null || ExpressionUtils.canEvaluate(this.right, strict))
                && (this.extra == null || ExpressionUtils.canEvaluate(this.extra, strict));
    }

    /**
     * Tests the predicate on constant operands: TRUE or FALSE, or NULL when an operand is NULL
     * or the predicate cannot be decided.
     */
    @Override
    public Value openSession(boolean strict)
    {
        if (this.operator == ComparisonOperator.TRUE)
            return Value.trueValue();
        if (this.operator == ComparisonOperator.FALSE)
            return Value.falseValue();
        if (this.left == null || !this.canHandle(strict))
            return Value.nullValue();
        Value l = ExpressionUtils.evaluate(this.left, strict);
        if (this.operator == ComparisonOperator.IS || this.operator == ComparisonOperator.IS_NOT)
        {
            boolean same;
            if (this.right == null || isNull(ExpressionUtils.evaluate(this.right, strict)))
                same = isNull(l);
            else
                same = !isNull(l) && compare(l, ExpressionUtils.evaluate(this.right, strict)) == 0;
            return toValue(this.operator == ComparisonOperator.IS ? same : !same);
        }
        if (this.operator == ComparisonOperator.IN || this.operator == ComparisonOperator.NOT_IN)
        {
            if (isNull(l))
                return Value.nullValue();
            Expression2[] items = this.right instanceof CompositeTask ? ((CompositeTask) this.right).getSteps()
                    : new Expression2[] { this.right };
            boolean found = false;
            boolean unknown = false;
            for (Expression2 item : items)
            {
                Value v = ExpressionUtils.evaluate(item, strict);
                if (isNull(v))
                    unknown = true;
                else if (compare(l, v) == 0)
                {
                    found = true;
                    break;
                }
            }
            if (!found && unknown)
                return Value.nullValue();
            return toValue(this.operator == ComparisonOperator.IN ? found : !found);
        }
        Value r = this.right == null ? Value.nullValue() : ExpressionUtils.evaluate(this.right, strict);
        if (this.operator == ComparisonOperator.DISTINCT_FROM || this.operator == ComparisonOperator.NOT_DISTINCT_FROM)
        {
            boolean same = isNull(l) || isNull(r) ? isNull(l) && isNull(r) : compare(l, r) == 0;
            return toValue(this.operator == ComparisonOperator.NOT_DISTINCT_FROM ? same : !same);
        }
        if (isNull(l) || isNull(r))
            return Value.nullValue();
        boolean result;
        switch (this.operator)
        {
            case EQUAL: result = compare(l, r) == 0; break;
            case NOT_EQUAL: result = compare(l, r) != 0; break;
            case BIGGER: result = compare(l, r) > 0; break;
            case BIGGER_EQUAL: result = compare(l, r) >= 0; break;
            case SMALLER: result = compare(l, r) < 0; break;
            case SMALLER_EQUAL: result = compare(l, r) <= 0; break;
            case LIKE: result = like(l.getString(""), r.getString(""), escapeChar(strict)); break;
            case CONTAINS: result = l.getString("").contains(r.getString("")); break;
            default: return Value.nullValue();
        }
        return toValue(this.negated ? !result : result);
    }

    /**
     * Lets the visitor walk the columns and conditions among the operands.
     */
    @Override
    public void process(NodeVisitor2 visitor) throws Exception
    {
        for (Expression2 operand : new Expression2[] { this.left, this.extra, this.right })
        {
            if (operand instanceof Condition)
                ((Condition) operand).process(visitor);
            else if (operand instanceof Column)
                visitor.visit((Column) operand);
        }
    }

    private char escapeChar(boolean strict)
    {
        if (this.extra == null)
            return '\\';
        String text = ExpressionUtils.evaluate(this.extra, strict).getString("");
        return text.isEmpty() ? '\\' : text.charAt(0);
    }

    private static boolean isNull(SqlValue value)
    {
        return value == null || value.getValueType() == ValueType.NULL;
    }

    private static Value toValue(boolean b)
    {
        return b ? Value.trueValue() : Value.falseValue();
    }

    /**
     * Compares as numbers when both values are numbers, else as text.
     */
    private static int compare(SqlValue a, SqlValue b)
    {
        String sa = a.getString("");
        String sb = b.getString("");
        try
        {
            return Double.compare(Double.parseDouble(sa.trim()), Double.parseDouble(sb.trim()));
        }
        catch (NumberFormatException e)
        {
            return sa.compareTo(sb);
        }
    }

    /**
     * SQL LIKE: '%' matches any run of characters, '_' one character; the escape character makes
     * the next character literal.
     */
    private static boolean like(String text, String pattern, char escape)
    {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++)
        {
            char c = pattern.charAt(i);
            if (c == escape && i + 1 < pattern.length())
                regex.append(java.util.regex.Pattern.quote(String.valueOf(pattern.charAt(++i))));
            else if (c == '%')
                regex.append(".*");
            else if (c == '_')
                regex.append('.');
            else
                regex.append(java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        return java.util.regex.Pattern.compile(regex.toString(), java.util.regex.Pattern.DOTALL).matcher(text).matches();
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
