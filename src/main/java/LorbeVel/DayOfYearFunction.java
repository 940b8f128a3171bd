package LorbeVel;

public class DayOfYearFunction extends AbstractFunction {
  /**
   * One argument only, minimum and maximum both 1.
   */
  public DayOfYearFunction() { super("DAYOFYEAR", 4, 1, 1); }

  @Override
  public Object evaluate(AbstractContext context, Object[] args) throws Exception {
    checkArgs(args);
    // Null in, null out, before any conversion takes place.
    if (isNullValue(args[0])) return null;
    DateTimeValue ts= FormatUtil.convert(args[0], new DateTimeValue());
    return ts.getDayOfYear();
  }
}
