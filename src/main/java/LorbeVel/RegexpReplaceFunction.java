package LorbeVel;

/**
 * REGEXP_REPLACE(text, pattern, replacement): every match of the regular expression replaced.
 */
public class RegexpReplaceFunction extends AbstractFunction {
  public RegexpReplaceFunction() {
    super("REGEXP_REPLACE", 12, 3, 3);
  }

  @Override
  public Object evaluate(AbstractContext context, Object[] args) throws Exception {
    checkArgs(args);
    if (isNullValue(args[0])) {
      return null;
    }
    String pattern = FormatUtil.asString(args[1], "");
    String replacement = isNullValue(args[2]) ? "" : FormatUtil.asString(args[2], "");
    return FormatUtil.asString(args[0], "").replaceAll(pattern, replacement);
  }
}
