package LorbeVel;

/**
 * DATE_TRUNC2(date, part): DATE_TRUNC with the date first.
 */
public class DateTruncFunction2 extends AbstractFunction {
  public DateTruncFunction2() {
    super("DATE_TRUNC2", 93, 2, 2);
  }

  @Override
  public Object evaluate(AbstractContext context, Object[] args) throws Exception {
    checkArgs(args);
    if (!checkArgsAndNulls(args, true)) {
      return null;
    }
    return DateTruncFunction.truncate(FormatUtil.asString(args[1], ""), cloneOrConvert(context, args[0], null));
  }
}
