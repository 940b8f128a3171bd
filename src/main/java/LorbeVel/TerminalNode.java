package LorbeVel;

/**
 * A column that wraps an expression. It never matches an alias and takes its value from the
 * expression.
 */
public final class TerminalNode extends Column implements Visitable {

    private final ColumnExpression expression;

    public TerminalNode(ColumnExpression expression) {
        super(null, null, false);
        this.expression = expression;
    }

    public TerminalNode(String name, ColumnExpression expression) {
        // A name makes the node a column alias.
        super(name, name, name != null);
        this.expression = expression;
    }

    public TerminalNode(String name, ColumnExpression expression, boolean isColumnAlias) {
        super(name, name, isColumnAlias);
        this.expression = expression;
    }

    @Override
    public Expression2 getExpression() {
        return expression;
    }

    @Override
    public Object clone() {
        TerminalNode n = new TerminalNode(getAlias(), expression, isColumnAlias());
        // The expression is shared with the clone, not copied.
        n.copyFrom(this);

        return n;
    }

    @Override
    public boolean matchesAlias(String toAlias) {
        return false;
    }

    @Override
    public boolean hasExpression() {
        return expression != null;
    }

    @Override
    public Value getValue() {
        if (expression != null) {
            return expression.getValue();
        }
        // Without an expression the value is the null value, not Java null.
        return Value.nullValue();
    }
}
