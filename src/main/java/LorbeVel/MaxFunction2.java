package LorbeVel;

import java.math.BigDecimal;

/**
 * Returns the largest value; text that does not parse counts as zero.
 */
public class MaxFunction2 implements Formatter {
  @Override
  public String format(String[] values, String[] indexes) throws ODataException {
    // With an empty array the result is zero.
    BigDecimal maxValue = BigDecimal.ZERO;
    for (int i = 0; i < values.length; i++) {
      BigDecimal curValue = Decimals.parse(values[i], BigDecimal.ZERO);
      if (i == 0) {
        // Seeding from the first value lets an all-negative input give its true maximum rather
        // than zero.
        maxValue = curValue;
      } else {
        maxValue = maxValue.max(curValue);
      }
    }
    return Decimals.format(maxValue);
  }
}
