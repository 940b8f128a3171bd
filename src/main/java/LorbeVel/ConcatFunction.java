package LorbeVel;

public class ConcatFunction extends FunctionBase implements Formatter {

  /**
   * Joins with no separator, so each element is placed directly after the one before.
   */
  @Override
  public String evaluate(String[] strings) throws ODataException {
    return StringUtils.join("", strings);
  }

}
