package LorbeVel;

/**
 * TOSTRING: the value as text.
 */
public class ToStringFunction extends AbstractFunction {
  public ToStringFunction() {
    super("TOSTRING", 12, 1, 1);
  }

  @Override
  public Object evaluate(AbstractContext context, Object[] args) throws Exception {
    checkArgs(args);
    if (isNullValue(args[0])) {
      return null;
    }
    return sharedContext.asString(args[0], null);
  }
}
