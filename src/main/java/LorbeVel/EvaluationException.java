package LorbeVel;

/**
 * An expression given to a function could not be evaluated, e.g. for its syntax; the message
 * shows where.
 */
public class EvaluationException extends ConnectorException {

  public EvaluationException(String message) {
    super("EXPR", message);
  }
}
