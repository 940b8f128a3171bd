package LorbeVel;

/**
 * DATETIMEFROMPARTS(year, month, day, hour, minute, seconds, milliseconds): that date and time;
 * null when any part is null.
 */
public class DateTimeFromPartsFunction extends AbstractFunction {
  public DateTimeFromPartsFunction() {
    super("DATETIMEFROMPARTS", 93, 7, 7);
  }

  @Override
  public Object evaluate(AbstractContext context, Object[] args) throws Exception {
    checkArgs(args);
    if (!checkArgsAndNulls(args, true)) {
      return null;
    }
    int[] p = new int[7];
    for (int i = 0; i < 7; i++) {
      p[i] = FormatUtil.toInt(args[i], 0);
    }
    checkParts(p);
    return new DateTimeValue(p[0], p[1], p[2], p[3], p[4], p[5], p[6]);
  }

  /** Refuses a part outside its range, with the part's own message. */
  static void checkParts(int[] p) throws Exception {
    if (p[0] < 1 || p[0] > 9999) {
      throw ErrorMessages4.createError("Function", ErrorMessages4.format("Year is not a valid value."));
    }
    if (p[1] < 1 || p[1] > 12) {
      throw ErrorMessages4.createError("Function", ErrorMessages4.format("Month is not a valid value."));
    }
    if (p[2] < 1 || p[2] > new DateTimeValue(p[0], p[1], 1).getDaysInMonth()) {
      throw ErrorMessages4.createError("Function", ErrorMessages4.format("Day is not a valid value."));
    }
    if (p[3] < 0 || p[3] > 23) {
      throw ErrorMessages4.createError("Function", ErrorMessages4.format("Hour is not a valid value."));
    }
    if (p[4] < 0 || p[4] > 59) {
      throw ErrorMessages4.createError("Function", ErrorMessages4.format("Minutes is not a valid value."));
    }
    if (p[5] < 0 || p[5] > 59) {
      throw ErrorMessages4.createError("Function", ErrorMessages4.format("Seconds is not a valid value."));
    }
    if (p[6] < 0 || p[6] > 999) {
      throw ErrorMessages4.createError("Function", ErrorMessages4.format("Fraction is not valid."));
    }
  }
}
