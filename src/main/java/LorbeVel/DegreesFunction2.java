package LorbeVel;

/**
 * DEGREES takes one argument. Null gives null, and a value that cannot be parsed counts as 0.
 */
public class DegreesFunction2 extends FunctionBase {
    public DegreesFunction2() {
        super("DEGREES", 8, 1, 1);
    }
    @Override
    public Object evaluate(AbstractContext context, Object[] arguments) throws Exception {
        checkArgs(arguments);
        if (isNullValue(arguments[0])) {
            return null;
        }
        return (ArgUtil.toDouble(arguments[0], 0.0) * (180.0 / Math.PI));
    }

}
