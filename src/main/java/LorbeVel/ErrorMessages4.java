package LorbeVel;

/**
 * The errors that SQL functions raise, with their translated message templates ("{0}", "{1}"...).
 */
final class ErrorMessages4 {
  private ErrorMessages4() {
  }

  static String format(String template, Object... args) {
    return ErrorMessage.format(template, args);
  }

  static String message(String template) {
    return format(template);
  }

  static String getMessage(String template) {
    return format(template);
  }

  static ODataException createError(String errorCode, String template, Object... args) {
    return ErrorMessage.createError(errorCode, template, args);
  }

  static ODataException createException(String errorCode, String template, Object... args) {
    return createError(errorCode, template, args);
  }
}
