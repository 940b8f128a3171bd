package LorbeVel;

/**
 * Returns the smallest integer value that is equal to or greater than the value.
 */
public class CeilingFunction extends AbstractFunction {

    /**
     * Initialize the Ceiling function.
     */
    public CeilingFunction() {
        super("CEILING", 4, 1, 255);
    }

    /**
     * Calculates the CEILING of the number.
     * @param args the values before the ceiling is applied.
     * @return the ceiling value.
     * @throws Exception if something goes wrong.
     */
    @Override
    public Object evaluate(final AbstractContext context, final Object[] args) throws Exception {
        checkArgs(args);
        // A null argument gives null; otherwise, for example, 2.1 becomes 3 and -2.1 becomes -2.
        if (this.isNullValue(args[0])) return null;
        final double x = FormatUtil.toDouble(args[0], 0.0);
        return(FormatUtil.toResult(Double.valueOf(Math.ceil(x)), 0));
    }
}
