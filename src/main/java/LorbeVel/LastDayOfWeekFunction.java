package LorbeVel;

/**
 * LDWEEK(date[, weeks]): the last day (Saturday) of the date's week, moved by weeks first; the
 * current date when left out.
 */
public class LastDayOfWeekFunction extends AbstractFunction {
  public LastDayOfWeekFunction() {
    super("LDWEEK", 91, 1, 2);
  }

  @Override
  public Object evaluate(AbstractContext context, Object[] args) throws Exception {
    checkArgs(args);
    DateTimeValue date = cloneOrConvert(context, args[0], DateTimeValue.now());
    date.addDays(6 - date.getDayOfWeek());
    if (args.length >= 2) {
      date.addDays(7 * FormatUtil.toInt(args[1], 0));
    }
    return new DateTimeValue(date.getYear(), date.getMonth(), date.getDay());
  }
}
