package LorbeVel;

/**
 * Signals that an internal modification of a query could not be applied.
 */
public class QueryModificationException extends Exception {

  /**
   * Kind of query change that failed. The matching value travels separately in getValue.
   */
  public enum ModificationError {
    JOIN_INVERSION,
    JOIN_SUBQUERY_FILTER_EXECUTION,
    MERGE_JOIN_IMPOSSIBLE,
    JOIN_TYPE_CONVERSION,
    CUSTOM_MODIFICATION
  }

  private ModificationError type;
  private Object value;

  public QueryModificationException(ModificationError type, Object value) {
    this.type = type;
    this.value = value;
  }

  public ModificationError getType() {
    return type;
  }

  public Object getValue() {
    return value;
  }

  @Override
  public String toString() {
    // Message shows only the error kind, never the attached value.
    return "Internal query modification error: " + type;
  }
  
}
