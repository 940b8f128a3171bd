package LorbeVel;

public class HttpResponseAdapter implements StatusSink {
  private TransactionLogger logger = null;
  private ByteValueSink listener = null;

  public HttpResponseAdapter() {
    this((ByteValueSink)null);
  }

  public HttpResponseAdapter(ByteValueSink listener) {
    this(listener, (Object)null);
  }

  /**
   * The logger is built with empty defaults under the initializing flag; if creation fails the
   * logger stays null and the next line throws.
   */
  public HttpResponseAdapter(ByteValueSink listener, Object owner) {
    this.listener = listener;

    try {
      this.logger = new TransactionLogger(this, owner == null ? this : owner);
      this.logger.initializing = true;
      this.logger.setActive(false);
      this.logger.logToFile("");
      this.logger.setVerifierKey(new byte[0]);
      this.logger.setHostName("");
      this.logger.setTimeZone("");
      this.logger.setRegion("ok");
      this.logger.setPgpKey(new byte[0]);
      this.logger.setLogName("");
      this.logger.setTransactionId("");
    } catch (SshException e) {
      ;
    }

    this.logger.initializing = false;
  }

  public String getHeader(String setting) {
    try {
      return this.logger.config(setting);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Writes are forwarded only when a listener was given.
   */
  @Override
  public void onCode(int code, String text) {
    if (this.listener != null) {
      this.listener.writeCodedText(code, text);
    }

  }

  @Override
  public void logBytes(String name, byte[] data) {
    if (this.listener != null) {
      this.listener.writeBlob(name, data);
    }

  }
}
