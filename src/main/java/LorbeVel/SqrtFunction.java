package LorbeVel;

public class SqrtFunction extends BaseFormatter implements Formatter {
   @Override
   public String formatValue(String input, String[] args) throws ConnectorException {
      // Text that cannot be parsed counts as 0.0, giving "0"; a negative input gives NaN.
      double value = StringUtils.parseDouble(input, 0.0D);
      value = Math.sqrt(value);
      return StringUtils.formatDouble(value);
   }
}
