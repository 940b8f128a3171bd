package LorbeVel;

/**
 * LDMONTH(date[, months]): the last day of the date's month, moved by months first; the current date
 * when left out.
 */
public class LdMonthFunction extends AbstractFunction {
  public LdMonthFunction() {
    super("LDMONTH", 91, 1, 2);
  }

  @Override
  public Object evaluate(AbstractContext context, Object[] args) throws Exception {
    checkArgs(args);
    DateTimeValue resolved = cloneOrConvert(context, args[0], DateTimeValue.now());
    if (args.length >= 2) {
      resolved.addMonths(ArgUtil.toInt(args[1], 0));
    }
    return new DateTimeValue(resolved.getYear(), resolved.getMonth(), resolved.getDaysInMonth());
  }
}
