package LorbeVel;

/**
 * DATE_TRUNC(part, date): the date cut down to the start of its year, quarter, month, week (Sunday),
 * day, hour, minute or second.
 */
public class DateTruncFunction extends AbstractFunction {
  public DateTruncFunction() {
    super("DATE_TRUNC", 93, 2, 2);
  }

  @Override
  public Object evaluate(AbstractContext context, Object[] args) throws Exception {
    checkArgs(args);
    if (!checkArgsAndNulls(args, true)) {
      return null;
    }
    return truncate(FormatUtil.asString(args[0], ""), cloneOrConvert(context, args[1], null));
  }

  static DateTimeValue truncate(String part, DateTimeValue d) throws Exception {
    switch (part.toLowerCase()) {
      case "year": case "yy": case "yyyy":
        return new DateTimeValue(d.getYear(), 1, 1);
      case "quarter": case "qq": case "q":
        return new DateTimeValue(d.getYear(), (d.getMonth() - 1) / 3 * 3 + 1, 1);
      case "month": case "mm": case "m":
        return new DateTimeValue(d.getYear(), d.getMonth(), 1);
      case "week": case "wk": case "ww": {
        DateTimeValue start = new DateTimeValue(d.getYear(), d.getMonth(), d.getDay());
        start.addDays(-start.getDayOfWeek());
        return start;
      }
      case "day": case "dd": case "d":
        return new DateTimeValue(d.getYear(), d.getMonth(), d.getDay());
      case "hour": case "hh":
        return new DateTimeValue(d.getYear(), d.getMonth(), d.getDay(), d.getHour(), 0, 0);
      case "minute": case "mi": case "n":
        return new DateTimeValue(d.getYear(), d.getMonth(), d.getDay(), d.getHour(), d.getMinute(), 0);
      case "second": case "ss": case "s":
        return new DateTimeValue(d.getYear(), d.getMonth(), d.getDay(), d.getHour(), d.getMinute(), d.getSecond());
      default:
        throw ErrorMessages4.createError("Function", ErrorMessages4.format("Invalid date part string [{0}].", new Object[] { part }), new Object[0]);
    }
  }
}
