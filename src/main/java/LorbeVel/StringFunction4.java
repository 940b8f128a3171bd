package LorbeVel;

public class StringFunction4
    extends AttributeFormatter2
    implements Formatter {

  @Override
  public String formatValue(String value, String[] arguments)
      throws ODataException {

    // Null and empty input both give an empty string instead of reaching the conversion.
    if (StringUtils.isNullOrEmpty(value)) {
      return "";
    }

    return StringUtils.convert(value);
  }
} // END StringFunction4
