package LorbeVel;

public class SplitFunction
  extends AbstractFunction
{
  public SplitFunction()
  {
    super("SPLIT", 12, 3, 3);
  }
  
  @Override
  public Object evaluate(AbstractContext context, Object[] args)
    throws Exception
  {
    checkArgs(args);
    if ((isNullValue(args[0])) || (isNullValue(args[1])) || (isNullValue(args[2]))) {
      return null;
    }
    String expression = FormatUtil.asString(args[0], null);
    String delimiter = FormatUtil.asString(args[1], null);
    // Only the first character of the delimiter is used.
    if (StringUtils.isNullOrEmpty(delimiter)) {
      return null;
    }
    int pos = FormatUtil.asInt(args[2], 1);
    String[] value = StringUtils.split(expression, delimiter.charAt(0));
    // Positions count from 1; negative ones count from the end, e.g. with 3 parts -1 gives index
    // 2. Position 0 becomes -1 and so returns null.
    if (pos < 0) {
      pos += value.length;
    } else {
      pos--;
    }
    if ((pos < 0) || (pos >= value.length)) {
      return null;
    }
    return value[pos];
  }
}
