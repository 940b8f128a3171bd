package LorbeVel;

/**
 * ASIN: the angle in radians whose sine is the argument; null outside -1..1.
 */
public class AsinFunction extends AbstractFunction {
  public AsinFunction() {
    super("ASIN", 8, 1, 1);
  }

  @Override
  public Object evaluate(AbstractContext context, Object[] args) throws Exception {
    checkArgs(args);
    if (isNullValue(args[0])) {
      return null;
    }
    double x = FormatUtil.toDouble(args[0], 0.0);
    return finiteOrNull(Math.asin(x));
  }
}
