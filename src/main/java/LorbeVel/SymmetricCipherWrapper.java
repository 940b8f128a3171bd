package LorbeVel;

/**
 * Wraps a ConcatKdf engine, turns its SshException into RuntimeCryptoException, and passes engine
 * messages and progress on to an optional listener.
 */
public class SymmetricCipherWrapper implements ProgressListener7 {
  private ConcatKdf engine = null;
  private ProgressListener7 listener = null;

  public SymmetricCipherWrapper() {
    this(null);
  }

  public SymmetricCipherWrapper(ProgressListener7 listener) {
    this(listener, null);
  }

  public SymmetricCipherWrapper(ProgressListener7 listener, Object parent) {
    this.listener = listener;

    try {
      // With no parent given, this wrapper is passed as the parent as well as the sink.
      this.engine = new ConcatKdf(this, (parent == null ? this : parent));

      // The engine is marked busy while its defaults are set.
      this.engine.busy = true;

      this.engine.setUseNonce(false);
      this.engine.setBlockSize(1);
      this.engine.setSaltLength(0);
      this.engine.setOutputLength(2);
      this.engine.setDebug(false);
      this.engine.setFixedInfo(new byte[]{});

      this.engine.setSalt(new byte[]{});
      this.engine.setIterations(2);
      this.engine.setLabel("");
      this.engine.setKey(new byte[]{});
      this.engine.setInfo(new byte[]{});
      this.engine.setKdfName("KDF2");
      this.engine.setKeyLength(2);
      this.engine.setPassword("");
      this.engine.setStrict(false);
      // The engine starts disabled until setEnabled(true) is called.
      this.engine.setEnabled(false);
    } catch (SshException e) {
    }

    // Reached even after a failed setup; if the engine could not be built, this line throws.
    this.engine.busy = false;
  }

  public void setOutputLength(int x) {
    try {
      this.engine.setOutputLength(x);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  public byte[] getOutput() {
    return this.engine.getOutput();
  }

  public void setKeyText(String x) {
    try {
      // The key text is turned into bytes with the engine's own charset.
      this.engine.setKey(StringUtil.toBytes(x, this.engine.getCharset()));
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  public void setHashAlgorithm(String x) {
    try {
      this.engine.getHashEngine().setAlgorithm(x);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  public void setEnabled(boolean x) {
    try {
      this.engine.setEnabled(x);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  public String process(String x) {
    try {
      return this.engine.process(x);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  public void finish() {
    try {
      this.engine.finish();
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  //########################################################################
  // ProgressSink implementation
  //########################################################################
  @Override
  public void onMessage(int level, String message) {
    // Messages are dropped when no listener was given.
    if (this.listener != null)
      this.listener.onMessage(level, message);
  }

  @Override
  public void onProgress(long position, int length) {
    if (this.listener != null)
      this.listener.onProgress(position, length);
  }

  //########################################################################
}
