package LorbeVel;

/**
 * ATAN: the angle in radians whose tangent is the argument.
 */
public class AtanFunction extends AbstractFunction {
  public AtanFunction() {
    super("ATAN", 8, 1, 1);
  }

  @Override
  public Object evaluate(AbstractContext context, Object[] args) throws Exception {
    checkArgs(args);
    if (isNullValue(args[0])) {
      return null;
    }
    double x = FormatUtil.toDouble(args[0], 0.0);
    return finiteOrNull(Math.atan(x));
  }
}
