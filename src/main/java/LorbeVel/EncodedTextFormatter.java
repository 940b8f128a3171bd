package LorbeVel;

public class EncodedTextFormatter
  extends BaseFormatter
  implements Formatter {
  /**
   * Ignores fmtArgs and returns only the encoded form of fmtValue.
   */
  @Override
  public String formatValue(String fmtValue, String[] fmtArgs) throws ODataException { return StringUtils.encode(fmtValue); }

}
