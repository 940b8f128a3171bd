package LorbeVel;

/**
 * INDEXOF(text, search[, start]): the 0-based position of search in text from start, -1 when not found;
 * its search also serves CHARINDEX, LOCATE, POSITION and CONTAINS.
 */
public class StringSearch extends AbstractFunction {
  public StringSearch() {
    super("INDEXOF", 4, 2, 3);
  }

  @Override
  public Object evaluate(AbstractContext context, Object[] args) throws Exception {
    checkArgs(args);
    if (isNullValue(args[0]) || isNullValue(args[1])) {
      return null;
    }
    int start = args.length > 2 && !isNullValue(args[2]) ? FormatUtil.toInt(args[2], 0) : 0;
    return indexOf(context != null && context.isCaseSensitive(), FormatUtil.asString(args[0], ""), FormatUtil.asString(args[1], ""), start);
  }

  /**
   * The position of search in text from start (0-based), -1 when not found; case is ignored unless
   * caseSensitive.
   */
  static int indexOf(boolean caseSensitive, String text, String search, int start) {
    if (text == null || search == null) {
      return -1;
    }
    start = Math.max(start, 0);
    if (caseSensitive) {
      return text.indexOf(search, start);
    }
    for (int i = start; i + search.length() <= text.length(); i++) {
      if (text.regionMatches(true, i, search, 0, search.length())) {
        return i;
      }
    }
    return -1;
  }
}
