package LorbeVel;

import java.sql.Types;

/**
 * MAKEDATE(year, dayofyear): the date of that day of the year; null for a day below 1.
 */
public class MakeDateFunction extends AbstractFunction {
  public MakeDateFunction() {
    super("MAKEDATE", Types.DATE, 2, 2);
  }

  @Override
  public Object evaluate(AbstractContext context, Object[] args) throws Exception {
    checkArgs(args);
    if (!checkArgsAndNulls(args, true)) {
      return null;
    }
    int day = FormatUtil.toInt(args[1], 0);
    if (day < 1) {
      return null;
    }
    DateTimeValue date = new DateTimeValue(FormatUtil.toInt(args[0], 0), 1, 1);
    date.addDays(day - 1);
    return date;
  }
}
