package LorbeVel;

/**
 * LOG10: the base-10 logarithm; null for zero or a negative number.
 */
public class Log10Function extends AbstractFunction {
  public Log10Function() {
    super("LOG10", 8, 1, 1);
  }

  @Override
  public Object evaluate(AbstractContext context, Object[] args) throws Exception {
    checkArgs(args);
    if (isNullValue(args[0])) {
      return null;
    }
    double x = FormatUtil.toDouble(args[0], 0.0);
    return finiteOrNull(Math.log10(x));
  }
}
