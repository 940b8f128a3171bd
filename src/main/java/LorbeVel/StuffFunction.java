package LorbeVel;

/**
 * STUFF(text, start, length, insert): deletes length characters at the 1-based start and puts insert
 * there; null when start is outside the text or length is negative.
 */
public class StuffFunction extends AbstractFunction {
  public StuffFunction() {
    super("STUFF", 12, 4, 4);
  }

  @Override
  public Object evaluate(AbstractContext context, Object[] args) throws Exception {
    checkArgs(args);
    if (isNullValue(args[0]) || isNullValue(args[1]) || isNullValue(args[2])) {
      return null;
    }
    String text = FormatUtil.asString(args[0], "");
    int start = FormatUtil.toInt(args[1], 0);
    int length = FormatUtil.toInt(args[2], 0);
    if (start < 1 || start > text.length() || length < 0) {
      return null;
    }
    String insert = isNullValue(args[3]) ? "" : FormatUtil.asString(args[3], "");
    int end = Math.min(start - 1 + length, text.length());
    return text.substring(0, start - 1) + insert + text.substring(end);
  }
}
