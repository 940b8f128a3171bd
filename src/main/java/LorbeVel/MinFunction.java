package LorbeVel;

/**
 * Registered as MIN with -99 passed as the arity code. It returns the first argument as it is, or
 * null when there are none.
 */
class MinFunction extends BuiltinFunction {
    public MinFunction(boolean agg) {
        super("MIN", -99, agg);
    }

    @Override
    public Object evaluate(AbstractContext context, Object[] arguments)
            throws Exception {
        return (arguments == null || arguments.length <= 0) ? null
                : arguments[0];
    }
}
