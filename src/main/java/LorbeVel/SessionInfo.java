package LorbeVel;

/**
 * The session a function context belongs to: the connection's settings, as a function may read
 * them for the session rather than for one query.
 */
public final class SessionInfo {
  private final SchemaAccess settings;

  public SessionInfo(SchemaAccess settings) {
    this.settings = settings;
  }
}
