package LorbeVel;

/**
 * SIN with exactly one argument; a null argument gives null, and a value that cannot be converted
 * is read as 0.0.
 */
public class SinFunction extends AbstractFunction {
    public SinFunction() {
        super("SIN", 8, 1, 1);
    }

    @Override
    public Object evaluate(AbstractContext ctx, Object[] args) throws Exception {
        this.checkArgs(args);
        // Math.sin takes radians, so SIN(0) is 0.0.
        return this.isNullValue(args[0]) ? null : Math.sin(FormatUtil.toDouble(args[0], 0.0D));
    }
}
