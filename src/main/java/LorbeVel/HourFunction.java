package LorbeVel;

public class HourFunction extends AbstractFunction {
  public HourFunction() {
    super("HOUR", 4, 1, 1);
  }

  @Override
  public Object evaluate(AbstractContext actx, Object[] args) throws Exception {
    // A null argument yields SQL NULL rather than an error.
    checkArgs(args);

    if (isNullValue(args[0]))
      return null;

    // Returns the hour of the converted date-time value.
    return sharedContext.getDateTimeValue(args[0], new DateTimeValue()).getHour();
  }
}
