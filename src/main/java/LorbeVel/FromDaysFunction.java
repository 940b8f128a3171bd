package LorbeVel;

/**
 * FROM_DAYS(n): the date of a day number, the counterpart of TO_DAYS (day 578101 is 1582-10-15).
 */
public class FromDaysFunction extends AbstractFunction {
  public FromDaysFunction() {
    super("FROM_DAYS", 91, 1, 1);
  }

  @Override
  public Object evaluate(AbstractContext context, Object[] args) throws Exception {
    checkArgs(args);
    if (isNullValue(args[0])) {
      return null;
    }
    DateTimeValue date = new DateTimeValue(1582, 10, 15);
    date.addDays(FormatUtil.toInt(args[0], 0) - 578101);
    return date;
  }
}
