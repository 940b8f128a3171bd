package LorbeVel;

/**
 * DAYOFMONTH: the day of the month of a date.
 */
public class DayOfMonthFunction extends AbstractFunction {
  public DayOfMonthFunction() {
    super("DAYOFMONTH", 4, 1, 1);
  }

  @Override
  public Object evaluate(AbstractContext context, Object[] args) throws Exception {
    checkArgs(args);
    if (isNullValue(args[0])) {
      return null;
    }
    return cloneOrConvert(context, args[0], null).getDay();
  }
}
