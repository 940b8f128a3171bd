package LorbeVel;

import java.math.BigDecimal;

/**
 * Reads and writes the decimal numbers that the number formatters and functions work on.
 */
final class Decimals {
  private Decimals() {
  }

  /**
   * The number in the text; the default when the text is empty or not a number.
   */
  static BigDecimal parse(String text, BigDecimal defaultValue) {
    return StringUtils.parseBigDecimal(text, defaultValue);
  }

  static BigDecimal parseOrDefault(String text, BigDecimal defaultValue) {
    return parse(text, defaultValue);
  }

  static BigDecimal toBigDecimal(String text, BigDecimal defaultValue) {
    return parse(text, defaultValue);
  }

  /**
   * The number written out in full, with no exponent; null for null.
   */
  static String format(BigDecimal value) {
    return value == null ? null : value.toPlainString();
  }

  static String formatDecimal(BigDecimal value) {
    return format(value);
  }
}
