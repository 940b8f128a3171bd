package LorbeVel;

/**
 * Base of the formatters that change one value, steered by their options; called as a function,
 * the first argument is the value and the others are the options.
 */
public abstract class BaseFormatter extends FunctionBase {

  /**
   * Formats one value with the given options.
   */
  public abstract String formatValue(String value, String[] options) throws ConnectorException;

  @Override
  public String evaluate(String[] args) throws Exception {
    if (args == null || args.length == 0) {
      return formatValue(null, new String[0]);
    }
    String[] options = new String[args.length - 1];
    System.arraycopy(args, 1, options, 0, options.length);
    return formatValue(args[0], options);
  }
}
