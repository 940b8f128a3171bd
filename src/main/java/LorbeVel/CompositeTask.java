package LorbeVel;

/**
 * Groups several expressions into one step. It always runs synchronously and has no command type.
 */
public final class CompositeTask extends Expression2 {
    private final Expression2[] steps;

    public CompositeTask(Expression2[] exprs) {
        this.steps = exprs;
    }

    public Expression2[] getSteps() {
        return steps;
    }

    @Override
    public boolean isConstant() {
        return false;
    }

    public ValueType getType() {
        return ValueType.nullValue();
    }

    @Override
    public Object clone() {
        // Shares the same steps array with the original rather than copying it.
        CompositeTask copy = new CompositeTask(steps);
        copy.copyFrom(this);
        return copy;
    }

    @Override
    protected void copyFrom(Expression2 other) {
        // No additional state to copy.
    }
}
