package LorbeVel;

public class ConcatFunction3 implements Formatter {
  public ConcatFunction3() {
  }

  @Override
  public String format(String[] attrValues, String[] params) throws ConnectorException {
    // Null elements are joined as the text "null", and the default delimiter is ",".
    if(attrValues != null && attrValues.length >= 1) {
      String delimiter = ",";
      if(params != null && params.length > 0) {
        delimiter = params[0];
      }

      String mergedString = "";

      for(int i = 0; i < attrValues.length; ++i) {
        // With values {a,b} and delimiter ";" this gives "a;b", with no trailing delimiter.
        mergedString = mergedString + attrValues[i] + (i == attrValues.length - 1?"":delimiter);
      }

      return mergedString;
    }
    else {
      throw new ConnectorException(StringUtils.getClassName(this)
          , "Attribute value is required.");
    }
  }
}
