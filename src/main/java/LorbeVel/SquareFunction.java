package LorbeVel;

/**
 * SQUARE: the argument times itself.
 */
public class SquareFunction extends AbstractFunction {
  public SquareFunction() {
    super("SQUARE", 8, 1, 1);
  }

  @Override
  public Object evaluate(AbstractContext context, Object[] args) throws Exception {
    checkArgs(args);
    if (isNullValue(args[0])) {
      return null;
    }
    double x = FormatUtil.toDouble(args[0], 0.0);
    return finiteOrNull(x * x);
  }
}
