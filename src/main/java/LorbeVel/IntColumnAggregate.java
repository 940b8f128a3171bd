package LorbeVel;

/**
 * An aggregate row handler for int columns
 */
public class IntColumnAggregate extends
        WindowFunctionBase {

    /**
     * Set by valueAt and read by the next finish, so the two calls must stay paired.
     */
    private boolean passThrough;

    /**
     * Constructor.
     *
     * @param input Input.
     * @param hints Hints.
     */
    public IntColumnAggregate(
            final FunctionCall input,
            final QueryContext3 hints) {
        super(input, null, hints);
    }

    /**
     * Casts the held value to int. The value must already be an Integer, or the cast throws.
     */
    protected Object extractValue(final ValueBase output) {
        // int value extraction
        //
        return (int) output.getValue();
    }

    @Override
    protected ValueBase valueAt(final Target input,
                                                final int col, final boolean passThrough) {
        // save the condition indicating whether we should
        // merely float the operand up or not
        //
        this.passThrough = passThrough;

        // extract functional operand
        //
        if (input.size() <= col) {
            // missing column yields 0
            //
            return new ObjectWrapper(Integer.valueOf(0));
        } else {
            return (ValueBase) input.getValue(col);
        }
    }

    @Override
    protected Row finish(final ValueBase output,
                                                  final Row tuple)
            throws Exception {

        // pass-through operands are returned unchanged
        //
        if (passThrough) {
            // Pass-through operands are returned as they are, with no reset.
            return output;
        }

        // group by or aggregate case
        //
        final Object value = extractValue(output);
        output.reset();
        output.setValue(value);
        return output;
    }

    public boolean isDeterministic() {
        return true;
    }

    @Override
    public int getKind() {
        // int result type
        return 4;
    }
}
