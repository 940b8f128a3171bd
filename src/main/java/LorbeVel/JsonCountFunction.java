package LorbeVel;

import java.util.Vector;

/**
 * JSON_COUNT(json, path): how many non-null values the path selects.
 */
public class JsonCountFunction extends AbstractFunction {
  public JsonCountFunction() {
    super("JSON_COUNT", 4, 2, 2);
  }

  @Override
  public Object evaluate(AbstractContext context, Object[] args) throws Exception {
    checkArgs(args);
    if (!checkArgsAndNulls(args, true)) {
      return null;
    }
    Vector values = JsonSumFunction.evaluateJsonPath(args);
    int count = 0;
    for (Object value : values) {
      if (value != null) {
        count++;
      }
    }
    return count;
  }
}
