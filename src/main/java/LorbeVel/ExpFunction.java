package LorbeVel;

/**
 * EXP: e raised to the argument.
 */
public class ExpFunction extends AbstractFunction {
  public ExpFunction() {
    super("EXP", 8, 1, 1);
  }

  @Override
  public Object evaluate(AbstractContext context, Object[] args) throws Exception {
    checkArgs(args);
    if (isNullValue(args[0])) {
      return null;
    }
    double x = FormatUtil.toDouble(args[0], 0.0);
    return finiteOrNull(Math.exp(x));
  }
}
