package LorbeVel;

/**
 * CHAR takes one argument and returns the character for a code from 0 to 255. Codes outside that
 * range, and input that cannot be parsed (read as -1), give null.
 */
public class CharFunction extends FunctionBase {
    public CharFunction() {
        super("CHAR", 12, 1, 1);
    }

    @Override
    public Object evaluate(AbstractContext context, Object[] arguments)
            throws Exception {
        checkArgs(arguments);
        if (isNullValue(arguments[0])) {
            return null;
        }
        int val = ArgUtil.toInt(arguments[0], -1);
        return (val < 0 || val > 255) ? null : ("" + (char) val);
    }
}
