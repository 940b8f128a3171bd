package LorbeVel;

/**
 * The errors that text functions raise, named by the function.
 */
final class FunctionErrors {
  private FunctionErrors() {
  }

  /** The message text of a template with its arguments. */
  static String create(String template) {
    return ErrorFactory.message(template);
  }

  static ODataException create(String function, String template, Object... args) {
    return ErrorFactory.create(function, template, args);
  }

  static ODataException error(String function, String template, Object... args) {
    return create(function, template, args);
  }
}
