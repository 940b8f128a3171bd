package LorbeVel;

import java.util.Hashtable;

public class ExprFunction extends FunctionBase implements Formatter {
  private Hashtable<String, ExpressionParser> cache;

  public ExprFunction() {
    cache = new Hashtable<String, ExpressionParser>();
  }

  @Override
  public String evaluate(String[] paramValues)
      throws ODataException {
    if (paramValues.length < 1) {
      throw ErrorFactory.create("EXPR", "You must set one parameter.",
          new Object[0]);
    }

    String strExpression = paramValues[0];
    ExpressionParser ep = null;
    // Parsed expressions are cached by their text for the object's lifetime; the Hashtable makes
    // each single get and put synchronized.
    if (cache.containsKey(strExpression)) {
      ep = cache.get(strExpression);
    } else {
      try {
        ep = ExpressionParser.parse(strExpression);
        cache.put(strExpression, ep);
      } catch (Exception e) {
        throw new ODataException("EXPR",
            StringUtils.getErrorMessage(e));
      }
    }

    // Everything after the expression text is passed on as its parameters, so a single argument
    // gives an empty array.
    String[] parameters = new String[paramValues.length - 1];
    System.arraycopy(paramValues, 1, parameters, 0,
        paramValues.length - 1);

    try {
      return ExpressionParser.text(ep.evaluate(parameters));
    } catch (ParseError pe) {
      throw new ODataException("EXPR",
          StringUtils.getErrorMessage(pe));
    }
  }
}
