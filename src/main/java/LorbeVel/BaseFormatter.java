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

  /**
   * As a formatter the value is the attribute's first value; the options are the formatter's own.
   */
  @Override
  public String format(String[] values, String[] options) throws Exception {
    return formatValue(values == null || values.length == 0 ? null : values[0], options == null ? new String[0] : options);
  }
}
