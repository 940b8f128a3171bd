package LorbeVel;

/**
 * Contains information about a trace.
 */
class TraceSpan {
  /**
   * Code of the trace.
   */
  private int code;
  /**
   * Description of the trace.
   */
  private String message;
  /**
   * The query that raised the trace.
   */
  private Node query;
  /**
   * Parent trace.
   */
  private TraceSpan parent;

  /**
   * Creates a root TraceSpan.
   */
  public TraceSpan(Node query, String message, int code) {
    this(query, message, null, code);
  }

  /**
   * Creates a TraceSpan.
   */
  private TraceSpan(Node query, String message, TraceSpan parent, int code) {
    this.query = query;
    this.message = message;
    this.parent = parent;
    this.code = code;
  }

  /**
   * Gets the code of the trace.
   */
  public int getCode() {
    return code;
  }

  /**
   * Gets the text that belongs to the code of the trace.
   */
  public String getMessage() {
    // Returns the standard text for the code, not the stored message; toString appends the stored
    // message after it.
    return StringUtils.messageFor(code);
  }


  /**
   * Creates a child trace.
   */
  public TraceSpan newChild(Node query, String message, int code) {
    return new TraceSpan(query, message, this, code);
  }

  /**
   * Gets the parent.
   */
  public TraceSpan getParent() {
    return parent;
  }


  /**
   * Returns this trace in string format.
   */
  @Override
  public String toString() {
    // The result is the code text, then ": [message]" if a message is set, then a CRLF-tab line
    // with the query if the query is not empty.
    String query_ = query != null ? query.toString() : "";
    String message_ = getMessage();

    if (!StringUtils.isEmpty(message)) {
      message_ += ": [" + message + "]";
    }

    if (!StringUtils.isEmpty(query_)) {
      message_ += "\r\n\t(query): " + query_;
    }

    return message_;
  }
}
