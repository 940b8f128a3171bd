package LorbeVel;

/**
 * Implements the REVERSE function.
 */
public class ReverseFunction2 extends AbstractFunction {
  public ReverseFunction2() {
    super("REVERSE", 12, 1, 1);
  }

  @Override
  public Object evaluate(AbstractContext context, Object[] args) throws Exception {
    checkArgs(args);
    return isNullValue(args[0]) ? null : (new StringBuffer(FormatUtil.asString(args[0], (String)null))).reverse().toString();
  }
}
