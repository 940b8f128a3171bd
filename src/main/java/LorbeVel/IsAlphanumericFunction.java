package LorbeVel;

/**
 * ISALPHANUMERIC(text): whether every character is a letter or digit; false for empty text.
 */
public class IsAlphanumericFunction extends AbstractFunction {
  public IsAlphanumericFunction() {
    super("ISALPHANUMERIC", 16, 1, 1);
  }

  @Override
  public Object evaluate(AbstractContext context, Object[] args) throws Exception {
    checkArgs(args);
    if (isNullValue(args[0])) {
      return null;
    }
    String text = FormatUtil.asString(args[0], "");
    return !text.isEmpty() && text.codePoints().allMatch(Character::isLetterOrDigit);
  }
}
