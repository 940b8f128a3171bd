package LorbeVel;

import java.math.BigDecimal;

/**
 * Reads and writes the decimal numbers of the aggregate and rounding formatters.
 */
final class Numbers {
  private Numbers() {
  }

  static BigDecimal parseDecimal(String text, BigDecimal defaultValue) {
    return Decimals.parse(text, defaultValue);
  }

  static BigDecimal toBigDecimal(String text, BigDecimal defaultValue) {
    return Decimals.parse(text, defaultValue);
  }

  static String format(BigDecimal value) {
    return Decimals.format(value);
  }

  static String formatDecimal(BigDecimal value) {
    return Decimals.format(value);
  }
}
