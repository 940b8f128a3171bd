package LorbeVel;

/**
 * DATENAME(part, date): the named part of a date as text; month and weekday give their names, the
 * other parts their number as DATEPART gives it.
 */
public class DateNameFunction extends AbstractFunction {
  public DateNameFunction() {
    super("DATENAME", 12, 2, 2);
  }

  @Override
  public Object evaluate(AbstractContext context, Object[] args) throws Exception {
    checkArgs(args);
    if (!checkArgsAndNulls(args, true)) {
      return null;
    }
    String part = FormatUtil.asString(args[0], "").toLowerCase();
    Object[] date = new Object[] { args[1] };
    if (part.equals("month") || part.equals("mm") || part.equals("m")) {
      return new MonthNameFunction().evaluate(context, date);
    }
    if (part.equals("weekday") || part.equals("dw")) {
      return new DayNameFunction().evaluate(context, date);
    }
    return new DatePartFunction().evaluate(context, args);
  }
}
