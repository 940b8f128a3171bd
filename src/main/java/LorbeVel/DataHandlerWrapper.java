package LorbeVel;

/**
 * Wraps a ProxyPair and forwards its events to an optional listener.
 *
 */
public class DataHandlerWrapper implements DataHandler
{
  
  private ProxyPair session = null;
  private ValueListener listener = null;
  
  /**
   * Creates a new instance.
   */
  public DataHandlerWrapper() 
  {
    this(null);
  }
  
  /**
   * Creates a new instance.
   * 
   * @param listener an optional data listener
   */
  public DataHandlerWrapper(ValueListener listener) 
  {
    this(listener, null);
  }
  
  /**
   * Creates a new instance.
   * 
   * @param listener an optional data listener
   * @param source caller
   */
  public DataHandlerWrapper(ValueListener listener, Object source) 
  {
    this.listener = listener;

    try {
                
      // Initialize new session
      this.session = new ProxyPair(this, source==null ? this : source);
      // configuring stays true while the defaults are applied. An SshException from a setter is
      // swallowed, so the later defaults are skipped, but configuring is still cleared below.
      this.session.configuring = true;
      this.session.setActive(false);
      this.session.setMode(0);
      
      // Reset internal buffers
      this.session.setInputText("");
      this.session.setKeyBytes(new byte[0]);
      this.session.setInputBytes(new byte[0]);
      this.session.setOutputBytes(new byte[0]);
      
      // Reset parameters
      this.session.setKeyText("");
      this.session.setOutputText("");
      this.session.setEncoded(false);
      this.session.setFormat(0);
      this.session.setTrim(false);
    } catch (SshException ex) {
      // ignore
    }
    
    // Done
    this.session.configuring = false;
  }

  /**
   * Processes the given text with the session.
   */
  public String translate(String src) 
  {
    try {
      return this.session.process(src);
    } catch (SshException ex) {
      // Turns the checked SshException into an unchecked one, so translate declares no exception.
      throw new RuntimeCryptoException(ex);
    }
  }
   
  /**
   * {@inheritDoc}
   */
  @Override
  public void onMessage(int code, String count) 
  {
    // Events are dropped when no listener was given.
    if (this.listener != null)
      this.listener.onMessage(code, count);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void onProgress(long total, int count)
  {
    if (this.listener != null)
      this.listener.onProgress(total, count);
  }
  
}
