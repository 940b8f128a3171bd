package LorbeVel;

/**
 * Represents a comparison of two expressions that treats two nulls as equal.
 */
public final class BinaryExpression extends Expression2 {


    // - Fields -

    private final Expression2 left;
    private final Expression2 right;
    private final boolean negated;


    // - Properties -
    public Expression2 getLeft() {
        return this.left;
    }

    public Expression2 getRight() {
        return this.right;
    }

    public boolean isNegated() {
        return this.negated;
    }


    // - I/O Methods -

    public Expression2 getExpression() {
        return this;
    }

    // returns true if both operands can be computed
    @Override
    public boolean isComputable() {
        if (this.left == null || this.right == null) {
            return false;
        }
        return this.left.isComputable() && this.right.isComputable();
    }

    // evaluate the expression and return the result
    @Override
    public SqlValue evaluate() {
        // A missing or non-computable operand yields SQL null, and negation is not applied to it.
        if (!this.isComputable()) {
            return SqlValue.nullValue();
        }
        SqlValue lhs = this.left.evaluate();
        SqlValue rhs = this.right.evaluate();
        boolean boolean_value;
        // A null reference and a NULL-typed value both count as null.
        boolean left_is_null = lhs == null || ValueType.NULL == lhs.getValueType();
        boolean right_is_null = rhs == null || ValueType.NULL == rhs.getValueType();
        // Unnegated, the result means "distinct": null vs null gives false, null vs 5 gives true,
        // 5 vs 5 gives false. Negated, two nulls give true.
        if (left_is_null && right_is_null) {
            boolean_value = false;

        } else if (left_is_null != right_is_null) {
            boolean_value = true;

        } else {
            boolean_value = !lhs.equals(rhs);
        }
        if (this.negated) {
            boolean_value = !boolean_value;
        }

        return boolean_value ? SqlValue.trueValue() : SqlValue.falseValue();
    }

    @Override
    public Object clone() {
        // The copy shares the same operand objects.
        BinaryExpression copy = new BinaryExpression(
                this.getName(), this.getAlias(), this.left, this.right, this.negated);
        copy.copyStateFrom(this);

        return copy;
    }

    @Override
    public boolean matchesName(String table) {
        // Case-insensitive, and a null table never matches.
        return table != null && table.equalsIgnoreCase(this.getName());
    }


    // - Constructors -

    /*
     * Creates a new instance of the {@link BinaryExpression} class with the given name and alias.
     */
    public BinaryExpression(String name, String alias, Expression2 left, Expression2 right, boolean negated) {
        super(name, alias, (alias != null));
        this.left = left;
        this.right = right;
        this.negated = negated;
    }

    /*
     * Creates a new instance of the {@link BinaryExpression}
     * class using the name as the alias.
     */
    public BinaryExpression(String name, Expression2 left, Expression2 right, boolean negated) {
        // Since alias equals name, the alias flag is true whenever name is non-null.
        this(name, name, left, right, negated);
    }
}
