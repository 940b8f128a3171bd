package LorbeVel;

/**
 * SECOND: the seconds of a time.
 */
public class SecondFunction extends AbstractFunction {
  public SecondFunction() {
    super("SECOND", 4, 1, 1);
  }

  @Override
  public Object evaluate(AbstractContext context, Object[] args) throws Exception {
    checkArgs(args);
    if (isNullValue(args[0])) {
      return null;
    }
    return cloneOrConvert(context, args[0], null).getSecond();
  }
}
