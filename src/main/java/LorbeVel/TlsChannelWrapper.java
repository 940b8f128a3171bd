package LorbeVel;

/**
 * Wrapper for the codec engine.
 */
public class TlsChannelWrapper implements ChunkWriter
{
  private CodecPipeline engine = null;
  private BodyListener listener = null;

/**
 * Constructor without BodyListener registration.
 *
 */
  public TlsChannelWrapper()
  {
    this(null);
  }
  
/**
 * Constructor for BodyListener registration.
 *
 * @param cb The Core listener
 */
  public TlsChannelWrapper(BodyListener cb)
  {
    this(cb, null);
  }

/**
 * Constructor for BodyListener registration.
 *
 * @param cb The Core listener
 * @param cbClass A class supplying listener callbacks
 */
  public TlsChannelWrapper(BodyListener cb, Object cbClass)
  {
    listener = cb;

    try
    {
      if (cbClass == null)
      {
        engine = new CodecPipeline(this, this);
      }

      else
      {
        engine = new CodecPipeline(this, cbClass);
      }
  


      engine.setFlushMode(true);

      engine.setLevel(4);

      engine.setInput(new byte[0]);

      engine.setMode(0);
    }

    catch (SshException de)
    { 
    }

  }

/**
 * Passes the given bytes to the engine as input.
 *
 * @param bytes Source byte array
 * @param offset The offset in the byte array
 * @param len The number of bytes
 */
  public void write(byte[] bytes, int offset, int len)
  {
    try
    {
      engine.setInput(ByteUtil.slice(bytes, offset, len));
    }

    catch (SshException de)
    {
      throw new RuntimeCryptoException(de);
    }
  }

/**
 * Set the mode of the engine.
 *
 * @param mode The mode for setMode()
 */

  public void setMode(int mode)
  {
    try
    {
      engine.setMode(mode);
    }

    catch (SshException de)
    {
      throw new RuntimeCryptoException(de);
    }
  }

/**
 * Passes a configuration string to the engine and returns its result.
 *
 * @param strCode Configuration string
 */
  public String resolve(String strCode)
  {
   try
    {
      return engine.config(strCode);
    }

    catch (SshException de)
    {
      throw new RuntimeCryptoException(de);
    }
  }

/**
 * Processes all pending input of the engine.
 *
 */
  public void finish()
  {
    try
    {
      engine.drainInput();
    }

    catch (SshException de)
    {
      throw new RuntimeCryptoException(de);
    }
  }


 /**
   * Forwards header data to the listener.
   *
   * @param header Header data.
   */
  @Override
  public void onHeader(byte[] header)
  {
    if (listener != null)
    {
      listener.onHeader(header);
    }
  }

 /**
   * Forwards body data to the listener.
   *
   * @param body Body data.
   */
  @Override
  public void onBody(byte[] body)
  {
    if (listener != null)
    {
      listener.onBody(body);
    }
  }

 /**
   * Forwards an error to the listener.
   *
   * @param httpStatusCode Error code
   * @param errorMsg Error text
   */
  @Override
  public void onError(int httpStatusCode, String errorMsg)
  {
    if (listener != null)
    {
      listener.onError(httpStatusCode, errorMsg);
    }
  }

}
