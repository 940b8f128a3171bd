package LorbeVel;

/**
 * UNICODE(text): the code point of the first character; null for empty text.
 */
public class UnicodeFunction extends AbstractFunction {
  public UnicodeFunction() {
    super("UNICODE", 4, 1, 1);
  }

  @Override
  public Object evaluate(AbstractContext context, Object[] args) throws Exception {
    checkArgs(args);
    if (isNullValue(args[0])) {
      return null;
    }
    String text = FormatUtil.asString(args[0], "");
    return text.isEmpty() ? null : Integer.valueOf(text.codePointAt(0));
  }
}
