package LorbeVel;

/**
 * AS4MessageSender wraps an AS4 engine (ResponseCapture): it applies the engine's defaults, reads
 * and sets its settings by name, and passes its events on to a listener.
 */
public class As4MessageSender implements ResponseListener2 {

  private ResponseCapture engine = null;
  private ResponseListener2 listener = null;

  /**
   * Constructs an AS4MessageSender instance. 
   */
  public As4MessageSender()
  {
    this(null);
  }
  
  /**
   * Constructs an AS4MessageSender instance, attaching the specified
   * <code>ResponseListener2</code> to it.
   * @param listener a <code>ResponseListener2</code> instance that will be notified of 
   * events
   */ 
  public As4MessageSender(ResponseListener2 listener) {
    this(listener, null);
  }

  /**
   * Constructs an AS4MessageSender instance with the specified listener attached
   * to it, passing the specified object to the internal engine.
   * @param listener a <code>ResponseListener2</code> instance that will be notified of 
   * events
   * @param pool an object passed to the engine; this instance is used when null
   */ 
  public As4MessageSender(ResponseListener2 listener, Object pool)
  {
    this.listener = listener;
    try
    {
      // With no pool given, this instance serves as the pool object handed to the engine.
      engine = new ResponseCapture(this, pool == null ? this : pool);
      // The flag is raised while the defaults below are applied and cleared afterwards, even if
      // one of them throws.
      engine.initializing = true;
      engine.setFailed(false);
      engine.setMessageId("");
      engine.setPinnedKey("");
      engine.setAgreementName("");
      // Every setting gets an explicit value, mostly empty strings or zeros; only the encryption,
      // service, action and digest are given real defaults.
      engine.setEncryptionAlgorithm("AES128GCM");
      
      engine.setReceiverMode(""); 
      engine.setReceiverModeSupport("");
      
      engine.setMdnOptions("");
      engine.setMdnSendMode(0);
      engine.setMdnFlags(0);
      
      engine.setKeyWrapAlgorithm("");
      engine.setAllowNoKeyWrap("");
      
      engine.setService("http://docs.oasis-open.org/ebxml-msg/as4/200902/service");
      engine.setAction("http://docs.oasis-open.org/ebxml-msg/as4/200902/action"); 
      engine.setServiceType("");
      engine.setDigestAlgorithm("sha-256");
    }
    catch(SshException z)
    {
    }
    engine.initializing = false;
  }
  
  /**
   * Passes a setting to the engine: "Name=Value" sets it, "Name" returns its value.
   * @param edi the setting
   * @return the value read, or an empty string after a set
   */
  public String transform(String edi)
  { 
    try
    {
      return engine.transformMessage( edi );
    }
    catch (SshException ex)
    {
      // Checked engine errors are rethrown unchecked, so callers of transform declare nothing.
      throw new RuntimeCryptoException(ex);
    }
  }
  
  // ----------------------------- ResponseListener2 methods
  
  @Override
  public void recordCode(int code, String msg)
  {
    // Every event is dropped when no listener was supplied.
    if (listener != null)
      listener.recordCode(code, msg);
  }
  
  @Override
  public void recordAttribute(String msg, String details)
  {
    if (listener != null)
      listener.recordAttribute(msg, details);
  }
  
  @Override
  public void recordEntry(String msg, String details, String details2, String details3)
  {
    if (listener != null)
      listener.recordEntry(msg, details, details2, details3);
  }
  
  @Override
  public void recordBytes(String msg, String details, String details2, byte[] details3)
  {
    if (listener != null)
      listener.recordBytes(msg, details, details2, details3);
  }
  
  @Override
  public void recordArray(String msg, String[] details2, String details, boolean [] details3)
  {
    if (listener != null)
      listener.recordArray(msg, details2, details, details3);
  }

}
