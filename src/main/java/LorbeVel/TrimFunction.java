package LorbeVel;

public class TrimFunction extends BaseFormatter implements Formatter {
  @Override
  public String formatValue(String field, String[] params) throws ODataException {
    return field.trim();
  }
}
