package LorbeVel;

/**
 * XML_ESCAPE(text): the text with XML's special characters escaped.
 */
public class XmlEscapeFunction extends AbstractFunction {
  public XmlEscapeFunction() {
    super("XML_ESCAPE", 12, 1, 1);
  }

  @Override
  public Object evaluate(AbstractContext context, Object[] args) throws Exception {
    checkArgs(args);
    if (isNullValue(args[0])) {
      return null;
    }
    return StringUtils.escapeXml(FormatUtil.asString(args[0], ""));
  }
}
