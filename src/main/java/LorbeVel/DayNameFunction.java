package LorbeVel;

// --------------------------------------------------
// DAYNAME
// --------------------------------------------------
public class DayNameFunction extends AbstractFunction {
  private static String[] dayNames = {
    "Monday",
    "Tuesday",
    "Wednesday",
    "Thursday",
    "Friday",
    "Saturday",
    "Sunday"
  };

  public DayNameFunction() {
    super("DAYNAME", 12, 1, 1);
  }

  @Override
  public Object evaluate(AbstractContext context, Object[] args) throws Exception {
    // Null and empty-string arguments both give null.
    if(isNullValue(args[0])) {
      return null;
    }
    if(ArgUtil.asString(args[0], null).isEmpty()){
          return null;
      }
    DateTimeValue v = null;

    if(args[0] instanceof DateTimeValue) {
      v = (DateTimeValue)args[0];
    }
    else {
      v = ArgUtil.asDateTime(args[0], null);
    }
    if (v == null) {
      return null;
    }
    // Day numbers 1 to 7 give Monday to Sunday. 0 also gives Sunday, since 6 - 0 = 6.
    int DOW_OFFSET = 1;
    int dow = v.getDayOfWeek();
    if ( dow >= DOW_OFFSET) {
      return dayNames[dow - DOW_OFFSET];
    }
    return dayNames[6 - dow];
  }
}
