package LorbeVel;

/**
 * TAN of an angle in radians.
 */
public class TangentFunction extends AbstractFunction {
  public TangentFunction() {
    super("TAN", 8, 1, 1);
  }

  @Override
  public Object evaluate(AbstractContext context, Object[] args) throws Exception {
    checkArgs(args);
    if (isNullValue(args[0])) {
      return null;
    }
    double x = FormatUtil.toDouble(args[0], 0.0);
    return finiteOrNull(Math.tan(x));
  }
}
