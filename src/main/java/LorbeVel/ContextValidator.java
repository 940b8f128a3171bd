package LorbeVel;

/**
 * Checks that a request context can be worked on: it is there and carries the connection that
 * the commands read their settings from.
 */
final class ContextValidator {
  private ContextValidator() {
  }

  static boolean isValid(ConfigSession context) throws ODataException {
    return context != null && context.getObject("connection") != null;
  }
}
