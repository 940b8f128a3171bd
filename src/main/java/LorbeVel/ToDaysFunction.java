package LorbeVel;

/**
 * Implements the TO_DAYS function.
 */
public class ToDaysFunction extends AbstractFunction {
  private static DateTimeValue cutoverDate = new DateTimeValue(1582, 10, 15, 0, 0, 0);
  private static int cutoverDayOffset = 578101;

  public ToDaysFunction() {
    super("TO_DAYS", 4, 1, 1);
  }

  /**
   * Returns the day number of the given date.
   * Dates earlier than 1582-10-15 are rejected with an error.
   * The result is the difference between the date and 1582-10-15 plus the day number of 1582-10-15.
   */
  @Override
  public Object evaluate(AbstractContext context, Object[] args) throws Exception {
    this.checkArgs(args);
    DateTimeValue date = FormatUtil.asDateTime(args[0], (DateTimeValue)null);
    if (date == null) {
      return null;
    } else if (date.getTicks() >= cutoverDate.getTicks()) {
      // The day difference is cast to int before the offset is added.
      return (int)date.difference(cutoverDate, 0) + cutoverDayOffset;
    } else {
      throw ErrorMessages4.createError("Function", "The parameter '{0}' shouldn't be earlier than 1582-10-15, since for date earlier than 1582-10-15, the TO_DAYS function is not reliable.", new Object[]{date.toString()});
    }
  }
}
