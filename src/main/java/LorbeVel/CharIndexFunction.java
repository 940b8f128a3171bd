package LorbeVel;

/**
 * CHARINDEX(search, text[, start]): the 1-based position of search in text from start, 0 when not
 * found.
 */
public class CharIndexFunction extends AbstractFunction {
  public CharIndexFunction() {
    super("CHARINDEX", 4, 2, 3);
  }

  @Override
  public Object evaluate(AbstractContext context, Object[] args) throws Exception {
    checkArgs(args);
    if (isNullValue(args[0]) || isNullValue(args[1])) {
      return null;
    }
    String search = FormatUtil.asString(args[0], "");
    String text = FormatUtil.asString(args[1], "");
    int start = args.length > 2 && !isNullValue(args[2]) ? Math.max(FormatUtil.toInt(args[2], 1) - 1, 0) : 0;
    return StringSearch.indexOf(context != null && context.isCaseSensitive(), text, search, start) + 1;
  }
}
