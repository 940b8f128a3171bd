package LorbeVel;

/**
 * EXTRACT(part, date): the numbered part of a date, as DATEPART gives it.
 */
public class ExtractFunction extends AbstractFunction {
  public ExtractFunction() {
    super("EXTRACT", -5, 2, 2);
  }

  @Override
  public Object evaluate(AbstractContext context, Object[] args) throws Exception {
    checkArgs(args);
    if (!checkArgsAndNulls(args, true)) {
      return null;
    }
    Object value = new DatePartFunction().evaluate(context, args);
    return value == null ? null : Long.valueOf(value.toString().trim());
  }
}
