package LorbeVel;

/**
 * SQL POSITION function: returns the 1-based location of a substring in a
 *  string.
 */
public class PositionFunction extends FunctionBase {
  public PositionFunction() {
    super("POSITION", 4, 2, 2);
  }
  @Override
  public Object evaluate(AbstractContext context, Object[] args) throws Exception {
    checkArgs(args);
    // Returns SQL NULL when either argument is null. args[0] is the substring and args[1] the
    // string searched.
    if (isNullValue(args[0]) || isNullValue(args[1])) {
      return null;
    }
    String stringVal = ArgUtil.asString(args[1], (String)null);
    String substring = ArgUtil.asString(args[0], (String)null);
    // StringSearch returns -1 when not found, so the result is 0 then, otherwise a 1-based
    // position. For example, "b" in "abc" gives 2.
    return StringSearch.indexOf(context.isCaseSensitive(), stringVal, substring, 0) + 1;
  }
}
