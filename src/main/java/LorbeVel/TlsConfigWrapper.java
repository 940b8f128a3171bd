package LorbeVel;

/**
 * Java wrapper for the platform TLS engine.
 */
public class TlsConfigWrapper implements ByteSink2
{
  private TlsEngine engine = null;
  private TlsListener listener = null;

/**
 * Default constructor.
 */
  public TlsConfigWrapper()
  {
    this(null);
  }

/**
 * Constructor for listener registration.
 *
 * @param cb The Core listener
 */
  public TlsConfigWrapper(TlsListener cb)
  {
    this(cb, null);
  } 


/**
 * Constructor for listener registration.
 *
 * @param cb The Core listener
 * @param cbClass A class supplying listener callbacks
 */
  public TlsConfigWrapper(TlsListener cb, Object cbClass)
  {
    listener = cb;

    try
    {
      engine = new TlsEngine(this, cbClass == null ? this : cbClass);



      engine.setEnabled(true);

      engine.setStrict(true);

      engine.setLimit(65535);

      engine.setSignatureSchemes("sha1-rsa,sha1-dsa,sha1-ecdsa,sha224-rsa,sha224-dsa,sha224-ecdsa,sha256-rsa,sha256-dsa,sha256-ecdsa,sha384-rsa,sha384-dsa,sha384-ecdsa,sha512-rsa,sha512-dsa,sha512-ecdsa");

      engine.setCertSignatureSchemes("");

      engine.setKeyShareGroups("ecdhe_secp256r1,ecdhe_secp384r1,ffdhe_2048,ffdhe_3072");

      engine.setDisabledGroups("");

      engine.setSupportedGroups("ecdhe_secp256r1,ecdhe_secp384r1,ecdhe_secp521r1,ffdhe_2048,ffdhe_3072,ffdhe_4096,ffdhe_6144,ffdhe_8192");
    }

    catch (SshException de)
    {
    }

  }


/**
 * Sets the enabled flag of the engine.
 *
 * @param strSetting Whether TLS is enabled or not
 */
  public void setEnabled(boolean strSetting)
  {
    try
    {
      engine.setEnabled(strSetting);
    }

    catch (SshException de)
    {
      throw new RuntimeCryptoException(de);
    }
  }


/**
 * Sets the strict flag of the engine.
 *
 * @param strSetting Whether TLS should be strict
 */
  public void setStrict(boolean strSetting)
  {
    try
    {
      engine.setStrict(strSetting);
    }

    catch (SshException de)
    {
      throw new RuntimeCryptoException(de);
    }
  }


/**
 * Adds a certificate entry to the engine.
 *
 * @param certType The type of certificate
 * @param caPath First entry value
 * @param exp Second entry value
 * @param mod Third entry value
 */
  public void addEntry(int certType, String caPath, String exp, String mod)
  {
    try
    {
      engine.addEntry(new Certificate2(certType, caPath, exp, mod));
    }

    catch (SshException de)
    {
      throw new RuntimeCryptoException(de);
    }
  }


/**
 * Sets the host pattern of the engine.
 *
 * @param hostPattern The host pattern
 */
  public void setHostPattern(String hostPattern)
  {
    try
    {
      engine.setHostPattern(hostPattern);
    }

    catch (SshException de)
    {
      throw new RuntimeCryptoException(de);
    }
  }


/**
 * Sets the limit of the engine.
 *
 * @param strSetting The limit
 */
  public void setLimit(int strSetting)
  {
    try
    {
      engine.setLimit(strSetting);
    }

    catch (SshException de)
    {
      throw new RuntimeCryptoException(de);
    }
  }

/**
 * Passes a configuration string to the engine and returns its result.
 *
 * @param code Configuration string
 */
  public String getText(String code)
  {
    try
    { 
      return engine.config(code);
    }

    catch (SshException de)
    {
      throw new RuntimeCryptoException(de);
    }
  }

/**
 * Writes a byte block to the engine.
 *
 * @param bytes Byte array of TLS data.
 * @param index Current position in the byte array
 * @param maxLen Length of the data to write
 * @param padding Additional value passed to the engine
 */
  public void writeBlock(byte[] bytes, int index, int maxLen, int padding)
  {
    try
    {
      engine.writeBlock(bytes, index, maxLen, padding);
    }

    catch (SshException de)
    {
      throw new RuntimeCryptoException(de);
    }
  }

/**
 * Writes a byte chunk to the engine.
 *
 * @param bytes Byte array of TLS data.
 * @param index Current position in the byte array
 * @param maxLen Length of the data to write
 */
  public void writeChunk(byte[] bytes, int index, int maxLen)
  {
    try
    {
      engine.writeChunk(bytes, index, maxLen);
    }

    catch (SshException de)
    {
      throw new RuntimeCryptoException(de);
    }
  }

/**
 * Finishes processing in the engine.
 */
  public void finishEngine()
  {
    try
    {
      engine.finish();
    }

    catch (SshException de)
    {
      throw new RuntimeCryptoException(de);
    }
  }

 /**
   * Forwards written data to the listener.
   *
   * @param bytes Byte array of TLS data.
   * @param index Current position in the byte array
   * @param errHdrStr Length of the data
   */
  @Override
  public void write(byte[] bytes, int index, int errHdrStr)
  {
    if (listener != null)
    {
      listener.onWrite(bytes, index, errHdrStr);
    }
  }


 /**
   * Forwards a status to the listener.
   *
   * @param errHdrStr Status code.
   * @param errBody Status text.
   */
  @Override
  public void onStatus(int errHdrStr, String errBody)
  {
    if (listener != null)
    {
      listener.onStatus(errHdrStr, errBody);
    }
  }


 /**
   * Forwards a frame to the listener.
   *
   * @param buffer Byte array of TLS data.
   * @param httpMethod First text value
   * @param extension Second text value
   * @param http Third text value
   * @param headerSuccess Result flags
   */
  @Override
  public void writeFrame(byte[] buffer, String httpMethod,
        String extension, String http, boolean[] headerSuccess)
  {
    if (listener != null)
    {
      listener.onFrame(buffer, httpMethod, extension, http, headerSuccess);
    }
  }


 /**
   * Forwards a flush to the listener.
   */
  @Override
  public void flush()
  {
    if (listener != null)
    {
      listener.onFlush();
    }
  }

 /**
   * Forwards body data to the listener.
   *
   * @param bytes Byte array of TLS data.
   * @param index Current position in the byte array
   * @param len Length of the data
   */
  @Override
  public void writeBody(byte[] bytes, int index, int len)
  {
    if (listener != null)
    {
      listener.onBody(bytes, index, len);
    }
  }


 /**
   * Forwards the end of processing to the listener.
   */
  @Override
  public void finish()
  {
    if (listener != null)
    {
      listener.onFinish();
    }
  }


 /**
   * Forwards a header to the listener.
   *
   * @param buffer Byte array of TLS data.
   * @param baseUrl First text value
   * @param strMethod Second text value
   * @param http Third text value
   * @param headerSuccess Result flags
   */
  @Override
  public void write(byte[] buffer, String baseUrl, 
      String strMethod, String http, boolean[] headerSuccess)
  {
    if (listener != null)
    {
      listener.onHeader(buffer, baseUrl, strMethod, http, headerSuccess);
    }
  }

 /**
   * Forwards a message to the listener.
   *
   * @param errHdrStr Message text.
   */
  @Override
  public void onMessage(String errHdrStr)
  {
    if (listener != null)
    {
      listener.onMessage(errHdrStr);
    }
  }

}
