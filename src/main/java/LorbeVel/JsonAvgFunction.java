package LorbeVel;

import java.util.Vector;

/**
 * JSON_AVG(json, path): the average of the numbers the path selects; null when there are none.
 */
public class JsonAvgFunction extends AbstractFunction {
  public JsonAvgFunction() {
    super("JSON_AVG", 8, 2, 2);
  }

  @Override
  public Object evaluate(AbstractContext context, Object[] args) throws Exception {
    checkArgs(args);
    if (!checkArgsAndNulls(args, true)) {
      return null;
    }
    Vector values = JsonSumFunction.evaluateJsonPath(args);
    double sum = 0;
    int count = 0;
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
      sum += number;
      count++;
    }
    return count == 0 ? null : Double.valueOf(sum / count);
  }
}
