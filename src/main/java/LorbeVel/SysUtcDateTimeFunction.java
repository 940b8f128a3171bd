package LorbeVel;

/**
 * SYSUTCDATETIME: the current date and time in UTC, as GETUTCDATE.
 */
public class SysUtcDateTimeFunction extends AbstractFunction {
  public SysUtcDateTimeFunction() {
    super("SYSUTCDATETIME", 93, 0, 0);
  }

  @Override
  public Object evaluate(AbstractContext context, Object[] args) throws Exception {
    checkArgs(args);
    return new GetUtcDateFunction().evaluate(context, args);
  }
}
