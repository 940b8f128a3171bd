package LorbeVel;

import java.sql.Types;

public class MonthFunction
  extends AbstractFunction
{
  public MonthFunction()
  {
    super("MONTH", Types.INTEGER, 1, 1);
  }
  
  @Override
  public Object evaluate(AbstractContext context, Object[] args)
    throws Exception
  {
    checkArgs(args);
    // A null argument yields null rather than a month.
    if (isNullValue(args[0])) {
      return null;
    }
    // The current time is the fallback when the argument cannot be read as a date.
    return FormatUtil.asDateTime(args[0], new DateTimeValue()).getMonth();
  }
}
