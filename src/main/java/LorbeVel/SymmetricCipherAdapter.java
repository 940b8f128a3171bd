package LorbeVel;

/**
 * Wraps a CipherEngine, turns its SshException into RuntimeCryptoException, and passes messages,
 * warnings and errors on to an optional listener.
 */
public class SymmetricCipherAdapter implements ProgressListener6 {
  private CipherEngine engine = null;
  private MessageListener listener = null;

  public SymmetricCipherAdapter() {
    this(null);
  }

  public SymmetricCipherAdapter(MessageListener listener) {
    this(listener, null);
  }

  public SymmetricCipherAdapter(MessageListener listener, Object parent) {
    this.listener = listener;

    try {
      // With no parent given, this adapter is also passed as the parent.
      this.engine = new CipherEngine(this, (parent == null ? this : parent));

      // The engine is marked busy while its defaults are set.
      this.engine.busy = true;

      this.engine.setUseNonce(false);
      this.engine.setPassword("");
      this.engine.setOutputLength(88);
      this.engine.setNonce("");
      this.engine.setLabel("");
      this.engine.setInfo("");
      this.engine.setMaxLength(60);
      this.engine.setAlgorithm("");
      // Starts disabled.
      this.engine.setEnabled(false);
    } catch (SshException e) {
    }

    this.engine.busy = false;
  }

  public String process(String x) {
    try {
      return this.engine.process(x);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  //########################################################################
  // ProgressListener6 implementation
  //########################################################################

  @Override
  public void onProgress(int level, String message) {
    // Events are dropped when no listener was given.
    if (this.listener != null)
      this.listener.onMessage(message);
  }

  @Override
  public void onDetail(int level, String message, String title) {
    if (this.listener != null)
      this.listener.onMessage(message);
  }

  @Override
  public void onStatus(int level, String message) {
    if (this.listener != null)
      this.listener.onMessage(message);
  }

  //########################################################################
}
