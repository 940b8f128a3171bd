package LorbeVel;

/**
 * Logical NOT over a wrapped expression.
 */
public final class BooleanExpression extends Condition {
    private final Expression2 expression;

    public BooleanExpression(final Expression2 expression) {
        this.expression = expression;
    }

    @Override
    public boolean isSatisfied() {
        return canHandle(false);
    }

    @Override
    public boolean canHandle(final boolean context) {
        return ColumnLoader.canEvaluate(expression, context);
    }

    @Override
    public Value buildResult() {
        return openSession(false);
    }

    // yields the negated boolean, or a null value when the operand is not a boolean
    @Override
    public Value openSession(final boolean context) {
        if (ColumnLoader.canEvaluate(expression, context)) {
            Value idle = ColumnLoader.evaluate(expression, context);
            if (ValueType.BOOLEAN == idle.getValueType()) {
                boolean b = false;
                try {
                    // A failed conversion counts as false, so the result is then TRUE.
                    b = idle.getBoolean(false);
                } catch (final Exception x) {
                    // ignore
                }
                if (b)
                    return new Value(ValueType.BOOLEAN, "FALSE");
                else
                    return new Value(ValueType.BOOLEAN, "TRUE");
            }
        }
        return Value.nullValue();
    }

    @Override
    public void process(final NodeVisitor2 tree) throws Exception {
        // Only the wrapped expressions that are Condition take part in the tree visit.
        if (expression instanceof Condition) {
            ((Condition) expression).process(tree);
        }
    }

    public Expression2 getExpression() {
        return expression;
    }

    @Override
    public Object clone() {
        // Deep copy; a null expression stays null.
        Expression2 e1 = expression != null ? (Expression2) expression.clone() : null;
        return new BooleanExpression(e1);
    }
}
