package LorbeVel;

/**
 * Implementation of the ReportSink interface that forwards calls to a
 * listener.
 */

public class ForwardingHandler implements ReportSink
{

  private FileTransferHandler handler = null;
  private ReportSink listener = null;

  /**
   * Constructs a new ForwardingHandler object without a listener.
   */
  public ForwardingHandler()
  {
    this(null);
  }

  /**
   * Constructs a new ForwardingHandler object which converts calls to
   * the ReportSink interface to corresponding calls of the listener.
   * @param listener  listener that receives the forwarded calls.
   */
  public ForwardingHandler(ReportSink listener)
  {
    this(listener, null);
  }

  /**
   * Constructs a new ForwardingHandler object which converts calls to
   * the ReportSink interface to corresponding calls of the listener.
   * @param listener  listener that receives the forwarded calls.
   * @param obj an object which owns this object
   */
  public ForwardingHandler(ReportSink listener, Object obj)
  {
    this.listener = listener;
    try
    {
    	Object ownerObj = (obj == null ? this : obj);
    	handler = new FileTransferHandler(this, ownerObj);
    	handler.initializing = true;

    	handler.setEnabled(false);
    	handler.setName("");
    	handler.setMode(0);
    	handler.setPath("");
    	handler.setVerbose(false);
    	handler.setHost("");
    	handler.setUser("");
    	handler.setPort(0);
    	handler.setTimeout(60);
    }
    catch (SshException ex)
    {}
    handler.initializing = (false);
  }


  /**
   * Applies a listener configuration given as a string.
   *
   * @param listenerRequest the listener configuration
   */
  public void setListener(String listenerRequest)
  {
    try
    {
      handler.setListener(new Certificate2( listenerRequest));
    }
    catch (SshException ex)
    {
      throw new ParseException2(ex);
    }
  }


  /**
   * Applies a listener configuration given as separate details.
   *
   * @throws ParseException2 invalid parameter
   */
  public void setListenerDetails(int levelMask, String addr, String port, String encoding)
  {
    try
    {
      handler.setListener(new Certificate2(levelMask, addr, port, encoding));
    }
    catch (SshException ex)
    {
      throw new ParseException2(ex);
    }
  }



  /**
   * Returns the value of an option of the handler.
   *
   * @param optionName String the name of the option
   *
   * @return value of the option as a String
   */
  public String getOption(String optionName)
  {

    try
    {
      return handler.config(optionName);
    }
    catch (SshException ex)
    {
      throw new ParseException2(ex);
    }

  }


  /**
   * Forwards an event to the listener.
   */
  @Override
  public void logEvent(String logLine, boolean terminate,
                                long aud, String eventType)
  {
    if (listener != null)
      listener.logEvent(
          logLine, terminate, aud, eventType);
  }


  /**
   * Forwards the severity value to the listener.
   */
  @Override
  public void setSeverity(int severityThreshold)
  {
    if (listener != null)
      listener.setSeverity(severityThreshold);
  }


  /**
   * Forwards a message to the listener.
   */
  @Override
  public void logMessage( int msgType, String msgText )
  {
    if (listener != null)
      listener.logMessage( msgType, msgText );
  }


  /**
   * Forwards a message with an id to the listener.
   */
  @Override
  public void logNamedMessage( int msgType, String msgId, String msgText )
  {
    if (listener != null)
      listener.logNamedMessage( msgType, msgId, msgText );
  }


  /**
   * Forwards progress of an operation to the listener.
   */
  @Override
  public void logRange( int operation, long complete, long outOf, int request )
  {
    if (listener != null)
      listener.logRange(
              operation, complete, outOf, request);
  }


  /**
   * Forwards a piece of data to the listener.
   */
  @Override
  public void write(byte[] data, String command, String commandText, String sessKey, boolean[] response)
  {
    if (listener != null)
      listener.write( data, command, commandText,
              sessKey, response);
  }


  /**
   * Forwards a message to the listener.
   */
  @Override
  public void onMessage(String msg)
  {
 	if (listener != null)
 		listener.onMessage( msg );
  }

  /**
   * Forwards the output limit to the listener.
   */
  @Override
  public void setLimit(int outputLimit)
  {
    if (listener != null)
      listener.setLimit( outputLimit );
  }

  /**
   * Forwards log data to the listener.
   */
  @Override
  public void logBytes(
          int msgType, long timestamp, int bytesLength, byte[] bytes)
  {
    if (listener != null)
      listener.logBytes(
              msgType, timestamp, bytesLength, bytes);
  }

}
