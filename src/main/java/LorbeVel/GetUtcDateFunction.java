package LorbeVel;

/**
 * GETUTCDATE: the current date and time in UTC.
 */
public class GetUtcDateFunction extends AbstractFunction {
  public GetUtcDateFunction() {
    super("GETUTCDATE", 93, 0, 0);
  }

  @Override
  public Object evaluate(AbstractContext context, Object[] args) throws Exception {
    checkArgs(args);
    return DateTimeValue.now().toUtc();
  }
}
