package LorbeVel;

/**
 * A formatter of single values whose options were fixed when it was made.
 */
abstract class ValueFormatterBase {
  public abstract String format(String value) throws ConnectorException;
}
