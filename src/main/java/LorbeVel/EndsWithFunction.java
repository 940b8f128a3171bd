package LorbeVel;

/**
 * ENDSWITH(text, suffix): whether text ends with suffix.
 */
public class EndsWithFunction extends AbstractFunction {
  public EndsWithFunction() {
    super("ENDSWITH", 16, 2, 2);
  }

  @Override
  public Object evaluate(AbstractContext context, Object[] args) throws Exception {
    checkArgs(args);
    if (!checkArgsAndNulls(args, true)) {
      return null;
    }
    return FormatUtil.asString(args[0], "").endsWith(FormatUtil.asString(args[1], ""));
  }
}
