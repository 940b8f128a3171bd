package LorbeVel;

public class CharLengthFunction extends AbstractFunction {
  public CharLengthFunction() {
    super("CHAR_LENGTH", 4, 1, 1);
  }

  @Override
  public Object evaluate(AbstractContext context, Object[] parameters) throws Exception {
    checkArgs(parameters);
    if (parameters[0] instanceof String) {
      String source = (String)parameters[0];
      return Integer.valueOf(source.codePointCount(0, source.length()));
    }
    OctetLengthFunction o = new OctetLengthFunction();
    return o.evaluate(context, parameters);
  }
}
