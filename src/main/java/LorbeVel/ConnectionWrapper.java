package LorbeVel;

/**
 * Wraps a physical connection and its session; closing resets the session instead of releasing it.
 */
public class ConnectionWrapper extends MimeBase {

  // Session
  private AbstractHeader session = null;

  // Instance config
  private Marker3 config = null;

  /**
   * Creates a connection wrapper to represent the given physical connection with an associated
   * instance config.
   *
   * @param underlyingConnection The underlying connection.
   * @param metaData Driver metadata.
   */
  public ConnectionWrapper(Object underlyingConnection, Object metaData) {
    super(metaData);

    // Set the instance config
    if (underlyingConnection instanceof Marker3) {
      config = (Marker3)underlyingConnection;
    }

    session = new AbstractHeader(null, metaData);
  }

  @Override
  public void setClosed(boolean aRefAfter) {
    if (session != null) {
      session.release();
    }
    super.setClosed(aRefAfter);
  }

  public void close() throws SshException {
    // Resets the session and restores auto-commit to true so the next user starts from the default
    // state.
    resetSession();
  }

  private void resetSession() throws SshException {
    session.reset();
    session.setAutoCommit(true);
    session.setDefaultAutoCommit(true);
  }
}
