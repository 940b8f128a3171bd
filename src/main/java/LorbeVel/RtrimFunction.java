package LorbeVel;

/**
 * RTRIM: the text without trailing blanks.
 */
public class RtrimFunction extends AbstractFunction {
  public RtrimFunction() {
    super("RTRIM", 12, 1, 1);
  }

  @Override
  public Object evaluate(AbstractContext context, Object[] args) throws Exception {
    checkArgs(args);
    String text = FormatUtil.asString(args[0], (String) null);
    if (text == null) {
      return null;
    }
    int end = text.length();
    while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
      end--;
    }
    return text.substring(0, end);
  }
}
