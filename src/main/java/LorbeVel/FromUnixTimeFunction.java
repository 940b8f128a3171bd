package LorbeVel;

/**
 * FROM_UNIXTIME(seconds): the UTC date and time that many seconds after 1970-01-01.
 */
public class FromUnixTimeFunction extends AbstractFunction {
  public FromUnixTimeFunction() {
    super("FROM_UNIXTIME", 93, 1, 1);
  }

  @Override
  public Object evaluate(AbstractContext context, Object[] args) throws Exception {
    checkArgs(args);
    if (isNullValue(args[0])) {
      return null;
    }
    return DateTimeValue.fromEpoch(FormatUtil.toLong(args[0], 0L), true);
  }
}
