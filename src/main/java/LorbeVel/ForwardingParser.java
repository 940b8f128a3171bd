package LorbeVel;

/**
 * Wraps a KeyringSettings instance and passes its report callbacks to an optional listener.
 */
public class ForwardingParser
  implements ReportListener2
{
  private KeyringSettings parser = null;
  private ReportListener listener = null;

  public ForwardingParser()
  {
    this(null);
  }

  public ForwardingParser(ReportListener listener) {
    this(listener, null);
  }

  /**
   * With no context, this object also serves as the context.
   */
  public ForwardingParser(ReportListener listener, Object context) {
    this.listener = listener;
    try {
      this.parser = new KeyringSettings(this, context == null ? this : context);

      this.parser.initializing = true;
    }
    catch (SshException ignored) {
    }
    // parser stays null if the KeyringSettings constructor throws, and this line would then fail.
    this.parser.initializing = false;
  }

  public String translate(String text) {
    try {
      return this.parser.config(text);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  @Override
  public void onProgress(int value, String text) {
    if (this.listener != null)
      this.listener.onStatus(value, text);
  }

  @Override
  public void onEvent(String first, String second, String third, String[] details) {
    if (this.listener != null)
      this.listener.onEvent(first, second, third, details);
  }

  @Override
  public void onMessage(String message) {
    if (this.listener != null)
      this.listener.onMessage(message);
  }
}
