package LorbeVel;

import java.math.BigDecimal;

/**
 * Gives the second option ("true" when missing) when the value is greater than the first option,
 * else the third ("false" when missing). Two numbers compare as numbers, anything else as text.
 */
public class IfGreaterFunction extends BaseFormatter implements Formatter
{
  @Override
  public String formatValue(String value, String[] params) throws ConnectorException
  {
    if (params == null || params.length < 1)
      throw new ConnectorException(StringUtils.nameOf(this), "You must set at least one parameter.");
    String greater = params.length > 1 ? params[1] : "true";
    String other = params.length > 2 ? params[2] : "false";
    if (value == null)
      return other;
    BigDecimal left = Decimals.parse(value, null);
    BigDecimal right = Decimals.parse(params[0], null);
    int order = left != null && right != null ? left.compareTo(right) : value.compareTo(params[0]);
    return order > 0 ? greater : other;
  }
}
