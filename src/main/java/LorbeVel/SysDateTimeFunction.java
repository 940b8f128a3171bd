package LorbeVel;

/**
 * SYSDATETIME with no arguments; returns the same result as CurrentTimestampFunction after the
 * argument check.
 */
public class SysDateTimeFunction extends AbstractFunction
{
  public SysDateTimeFunction()
  {
    super("SYSDATETIME", 93, 0, 0);
  }

  @Override
  public Object evaluate(AbstractContext paramContext, Object[] paramArrayOfObject)
  throws Exception
{
  checkArgs(paramArrayOfObject);
  return new CurrentTimestampFunction().evaluate(paramContext, paramArrayOfObject);
}
}
