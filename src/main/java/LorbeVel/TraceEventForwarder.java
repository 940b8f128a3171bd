package LorbeVel;

public class TraceEventForwarder implements TraceSink {
  private TraceSession session = null;
  private TraceListener listener = null;

  public TraceEventForwarder() {
    this((TraceListener)null);
  }

  public TraceEventForwarder(TraceListener listener) {
    this(listener, (Object)null);
  }

  /**
   * The session is built with listener-level defaults under the initializing flag; a failure there
   * is swallowed, and the session is left null.
   */
  public TraceEventForwarder(TraceListener listener, Object owner) {
    this.listener = listener;

    try {
      this.session = new TraceSession(this, owner == null ? this : owner);
      this.session.initializing = true;
      this.session.setActive(false);
      this.session.setName("");
      this.session.setDescription("");
      this.session.setLabel("");
      this.session.setNote("");
      this.session.setVerbose(false);
    } catch (SshException e) {
      ;
    }

    // Cleared outside the try, so a failed session creation makes this line throw.
    this.session.initializing = false;
  }

  /**
   * Session errors are rethrown unchecked so callers need not handle them.
   */
  public void addMessage(String message) {
    try {
      this.session.add(new TraceEntry(message));
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  public void addBlock(int code, String first, String second, String third) {
    try {
      this.session.add(new TraceEntry(code, first, second, third));
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  public String getValue(String setting) {
    try {
      return this.session.config(setting);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Events are forwarded only when a listener was given; otherwise they are dropped.
   */
  @Override
  public void onNamedFlags(String name, String value, boolean[] flags) {
    if (this.listener != null) {
      this.listener.onNamedFlags(name, value, flags);
    }

  }

  @Override
  public void onCode(int code, String text) {
    if (this.listener != null) {
      this.listener.onCode(code, text);
    }

  }

  @Override
  public void onBytes(String name, byte[] data) {
    if (this.listener != null) {
      this.listener.onBytes(name, data);
    }

  }

  @Override
  public void onDetail(String first, String second, String third, String fourth) {
    if (this.listener != null) {
      this.listener.onDetail(first, second, third, fourth);
    }

  }

  @Override
  public void onDetailBytes(String first, String second, String third, byte[] data) {
    if (this.listener != null) {
      this.listener.onDetailBytes(first, second, third, data);
    }

  }

  @Override
  public void onBlockFlags(byte[] data, String first, String second, String third, boolean[] flags) {
    if (this.listener != null) {
      this.listener.onBlockFlags(data, first, second, third, flags);
    }

  }

  @Override
  public void onMessage(String message) {
    if (this.listener != null) {
      this.listener.onMessage(message);
    }

  }
}
