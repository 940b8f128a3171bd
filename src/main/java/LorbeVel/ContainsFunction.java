package LorbeVel;

/**
 * CONTAINS(text, search): whether text contains search.
 */
public class ContainsFunction extends AbstractFunction {
  public ContainsFunction() {
    super("CONTAINS", 16, 2, 2);
  }

  @Override
  public Object evaluate(AbstractContext context, Object[] args) throws Exception {
    checkArgs(args);
    if (!checkArgsAndNulls(args, true)) {
      return null;
    }
    return StringSearch.indexOf(context != null && context.isCaseSensitive(), FormatUtil.asString(args[0], ""), FormatUtil.asString(args[1], ""), 0) >= 0;
  }
}
