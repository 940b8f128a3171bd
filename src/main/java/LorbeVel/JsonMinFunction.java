package LorbeVel;

import java.util.Vector;

/**
 * JSON_MIN(json, path): the smallest of the numbers the path selects; null when there are none.
 */
public class JsonMinFunction extends AbstractFunction {
  public JsonMinFunction() {
    super("JSON_MIN", 8, 2, 2);
  }

  @Override
  public Object evaluate(AbstractContext context, Object[] args) throws Exception {
    checkArgs(args);
    if (!checkArgsAndNulls(args, true)) {
      return null;
    }
    Vector values = JsonSumFunction.evaluateJsonPath(args);
    Double min = null;
    for (Object value : values) {
      if (value == null) {
        continue;
      }
      double number;
      try {
        number = Double.parseDouble((String) value);
      } catch (Exception ex) {
        throw ErrorMessages4.createError("Function", ErrorMessages4.format("The value {0} is not a numeric.", new Object[]{value}), new Object[0]);
      }
      if (min == null || number < min) {
        min = number;
      }
    }
    return min;
  }
}
