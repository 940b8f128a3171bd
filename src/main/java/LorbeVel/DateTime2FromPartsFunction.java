package LorbeVel;

/**
 * DATETIME2FROMPARTS(year, month, day, hour, minute, seconds, fractions, precision): that date and
 * time, fractions counted in units of 10^-precision seconds (precision 0 to 7).
 */
public class DateTime2FromPartsFunction extends AbstractFunction {
  public DateTime2FromPartsFunction() {
    super("DATETIME2FROMPARTS", 93, 8, 8);
  }

  @Override
  public Object evaluate(AbstractContext context, Object[] args) throws Exception {
    checkArgs(args);
    if (!checkArgsAndNulls(args, true)) {
      return null;
    }
    int precision = FormatUtil.toInt(args[7], 0);
    if (precision < 0 || precision > 7) {
      throw ErrorMessages4.createError("Function", ErrorMessages4.format("Precision parameter is not valid."));
    }
    long fractions = FormatUtil.toLong(args[6], 0L);
    if (fractions < 0 || fractions >= (long) Math.pow(10, precision)) {
      throw ErrorMessages4.createError("Function", ErrorMessages4.format("Fraction is not valid."));
    }
    int[] p = new int[7];
    for (int i = 0; i < 6; i++) {
      p[i] = FormatUtil.toInt(args[i], 0);
    }
    DateTimeFromPartsFunction.checkParts(p);
    DateTimeValue value = new DateTimeValue(p[0], p[1], p[2], p[3], p[4], p[5]);
    value.setNanos((int) (fractions * (long) Math.pow(10, 9 - precision)));
    return value;
  }
}
