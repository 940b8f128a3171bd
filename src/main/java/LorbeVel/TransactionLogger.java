package LorbeVel;

import java.util.Vector;

/**
 * Logger that forwards events to an optional parent sink and parent logger and writes status lines
 * to a file when its log options allow it.
 */
public class TransactionLogger
  extends MimeBase
  implements ReportSink2, StatusSink, TextSink
{
  public String prefix = "";
  public String suffix = "";
  public String name = "";
  public String logName = "";
  public String tag = "";
  public String source = "";
  public String hostName = "";
  public String destination = "";
  public String region = "";
  private String separator = "";
  public String transactionId = "";
  private Vector entries = new Vector();
  private byte[] rawPayload = EMPTY_BYTES;
  public byte[] payload = EMPTY_BYTES;
  public String contentType = "";
  /**
   * Set again whenever the time zone changes.
   */
  private boolean needsReset = true;
  private boolean enabled = true;
  /**
   * True while the owner applies its default settings.
   */
  public boolean initializing = false;
  public String mode = "";
  protected FileLogger logWriter = null;
  private byte[] emptyBytes = EMPTY_BYTES;
  private String keyId = "";
  private String secretKey = "";
  private String sessionToken = "";
  private TextBuffer3 buffer = new TextBuffer3();
  private String sessionName = "";
  protected String timeZone = "";
  protected byte[] defaultPayload = EMPTY_BYTES;
  private StatusSink parentSink = null;
  private ReportSink2 parentLogger = null;
  private HeaderVerifier headerVerifier = null;
  private String timeFormat = "yyyyMMddHHmmss";
  private String timeQualifier = "";
  private boolean contentTypeInPayload = false;
  private boolean requireEncryption = false;
  private boolean requireSignature = false;
  private boolean loggedWithDetail = false;
  private boolean loggedWithValues = false;
  
  private static String OPTION_ALL = "all";
  private static String OPTION_STATUS = "status";
  private static String OPTION_ERRORS = "errors";
  private static String OPTION_REQUEST = "request";
  private static String OPTION_PAYLOAD = "payload";
  private static String OPTION_RECEIPT = "receipt";
  
  /**
   * Comma-separated option names; status and errors are on by default.
   */
  private String logOptions = OPTION_STATUS + "," + OPTION_ERRORS;

  public TransactionLogger(Object owner, Object node)
  {
    super(node);
    if (owner instanceof StatusSink)
      parentSink = (StatusSink)owner;
    
    if (owner instanceof ReportSink2)
      parentLogger = (ReportSink2)owner;
    
    logWriter = new FileLogger(this);
    headerVerifier = new HeaderVerifier(this, node);
  }
  
  public String getLogOptions()
  {
    return logOptions;
  }
  
  public void setLogOptions(String val)
  {
    this.logOptions = val;
  }
  
  protected boolean isOptionEnabled(String option)
  {
    // Plain substring test on the whole option string, so "all" anywhere turns every option on and
    // a name is found even inside a longer word.
    return logOptions.indexOf(OPTION_ALL) != -1 || logOptions.indexOf(option) != -1;
  }
  
  /**
   * Sets the directory the log files are written in (a template like the file name); "" by
   * default.
   */
  public void logToFile(String val)
    throws ParseException
  {
    logWriter.setDirectoryTemplate(val);
  }
  
  public void setHostName(String val)
    throws ParseException
  {
    this.hostName = val;
  }
  
  public void setLogName(String val)
  {
    this.logName = val;
  }
  
  public boolean isRequireEncryption()
  {
    return requireEncryption;
  }
  
  public void setRequireEncryption(boolean val)
  {
    this.requireEncryption = val;
  }
  
  public boolean isRequireSignature()
  {
    return requireSignature;
  }
  
  public void setRequireSignature(boolean val)
  {
    this.requireSignature = val;
  }

  public void setPgpKey(byte[] val)
  {
    this.headerVerifier.setPgpKey(val);
  }
  
  public void setVerifierKey(byte[] val)
  {
    headerVerifier.setVerifierKey(val);
  }
  
  /**
   * Marks the logger for a reset so the new time zone is applied.
   */
  public void setTimeZone(String val)
  {
    needsReset = true;
    this.timeZone = val;
  }
  
  /**
   * Turns the logger on or off.
   */
  public void setActive(boolean active)
  {
    this.enabled = active;
  }

  public void setRegion(String val)
  {
    this.region = val;
  }

  public void setTransactionId(String val)
  {
    this.transactionId = val;
  }
  
  public String getLogFile()
  {
    return logWriter.getFileNameTemplate();
  }
  
  public void setLogFile(String val)
  {
    logWriter.setFileNameTemplate(val);
  }
  
  public int getLogLevel()
  {
    return headerVerifier.getLogLevel();
  }
  
  public void setLogLevel(int val)
  {
    headerVerifier.setLogLevel(val);
  }
  
  @Override
  public boolean appendMacro(StringBuffer sb, String key)
  {
    // Only the "TransactionId" key, in any case, is answered; returning false lets the caller try
    // other keys.
    if (key.equalsIgnoreCase("TransactionId"))
    {
      sb.append(transactionId);
      return true;
    }
    
    return false;
  }
  
  @Override
  protected String handleProperty(ParameterToken arg)
    throws ParseException
  {
    // Each named property returns its current value as text when queried and is set otherwise; a
    // set returns "". Unknown names go to the base class.
    if (arg.isNamed("TimeCFormat"))
    {
      if (arg.isQuery())
        return timeFormat;
      
      timeFormat = arg.getValue();
    }
    else if (arg.isNamed("TimeCQualifier"))
    {
      if (arg.isQuery())
        return timeQualifier;
      
      timeQualifier = arg.getValue();
    }
    else if (arg.isNamed("LogFilename"))
    {
      if (arg.isQuery())
        return getLogFile();
      
      setLogFile(arg.getValue());
    }
    else if (arg.isNamed("ContentTypeInPayload"))
    {
      if (arg.isQuery())
        return contentTypeInPayload + "";
      
      contentTypeInPayload = arg.getBoolean();
    }
    else if (arg.isNamed("VerifyHeaders"))
    {
      if (arg.isQuery())
        return headerVerifier.isVerifyHeaders() + "";
      
      headerVerifier.setVerifyHeaders(arg.getBoolean());
    }
    else if (arg.isNamed("ValidatePGPParams"))
    {
      if (arg.isQuery())
        return headerVerifier.isValidatePgpParams() + "";
      
      headerVerifier.setValidatePgpParams(arg.getBoolean());
    }
    else if (arg.isNamed("LogLevel"))
    {
      if (arg.isQuery())
        return getLogLevel() + "";
      
      setLogLevel(arg.getInt());
    }
    else if (arg.isNamed("RequireEncryption"))
    {
      if (arg.isQuery())
        return isRequireEncryption() + "";
      
      setRequireEncryption(arg.getBoolean());
    }
    else if (arg.isNamed("LogOptions"))
    {
      if (arg.isQuery())
        return getLogOptions();
      
      // Lower-cased so the case-sensitive option lookup matches the lower-case option constants.
      setLogOptions(arg.getText().toLowerCase());
    }
    else if (arg.isNamed("RequireSignature"))
    {
      if (arg.isQuery())
        return isRequireSignature() + "";
      
      setRequireSignature(arg.getBoolean());
    }
    else
      return super.handleProperty(arg);
    
    return "";
  }
  
  @Override
  public void onMessage(String msg)
  {
    if (parentLogger != null)
      parentLogger.onMessage(msg);
    
    // The parent always gets the message; the file gets it only when the status option is on.
    if (isOptionEnabled(OPTION_STATUS))
      logWriter.writeText(".log", msg + ByteConstants.LINE_END);
  }
  
  @Override
  public void onListing(String path, String id, String cursor, String[] values)
  {
    // The cursor and id are passed to the parent in the order (path, id, cursor, values), the same
    // as this method's own parameters.
    if (parentLogger != null)
      parentLogger.onListing(path, id, cursor, values);
  }
  
  @Override
  public void onNamed(String svc, String method, String url)
  {
    if (parentLogger != null)
      parentLogger.onNamed(svc, method, url);

    // Records that a named event has been seen, whether or not a parent logger exists.
    loggedWithDetail = true;
  }
  
  @Override
  public void onDetail(String svc, String method, String url, String parms)
  {
    if (parentLogger != null)
      parentLogger.onDetail(svc, method, url, parms);

    loggedWithValues = true;
  }
  
  @Override
  public void onIndexed(String event, String label, int pos)
  {
    if (parentLogger != null)
      parentLogger.onIndexed(event, label, pos);
  }

  @Override
  public void onFlags(long oid, int algorithm, int keySize, boolean[] flags)
  {
    if (parentLogger != null)
      parentLogger.onFlags(oid, algorithm, keySize, flags);
  }
  

  @Override
  public void onCode(int num, String id)
  {
    if (parentSink != null)
      parentSink.onCode(num, id);
  }
  
  /**
   * The blocks the file logger writes go to the parent sink like any other named data.
   */
  @Override
  public void write(String extension, byte[] data)
  {
    logBytes(extension, data);
  }

  @Override
  public void logBytes(String id, byte[] data)
  {
    if (parentSink != null)
      parentSink.logBytes(id, data);
  }
  
}
