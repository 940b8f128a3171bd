package LorbeVel;

/**
 * YEAR: the year of a date.
 */
public class YearFunction extends AbstractFunction {
  public YearFunction() {
    super("YEAR", 4, 1, 1);
  }

  @Override
  public Object evaluate(AbstractContext context, Object[] args) throws Exception {
    checkArgs(args);
    if (isNullValue(args[0])) {
      return null;
    }
    return cloneOrConvert(context, args[0], null).getYear();
  }
}
