package LorbeVel;

/**
 * FLOOR: the largest whole number not above the argument.
 */
public class FloorFunction extends AbstractFunction {
  public FloorFunction() {
    super("FLOOR", 4, 1, 1);
  }

  @Override
  public Object evaluate(AbstractContext context, Object[] args) throws Exception {
    checkArgs(args);
    if (isNullValue(args[0])) {
      return null;
    }
    double x = FormatUtil.toDouble(args[0], 0.0);
    return FormatUtil.toResult(Double.valueOf(Math.floor(x)), 0);
  }
}
