package LorbeVel;

/**
* Wraps an ArchiveComponent and forwards its callbacks to an optional listener.
*/
public class ParserWrapper implements ParserCallback
{
  private ArchiveComponent parser = null;
  private ParserCallback listener = null;

  public ParserWrapper()
  {
    this(null);
  }

  /**
  * @param listener the object informed of callbacks, may be null.
  */
  public ParserWrapper(ParserCallback listener)
  {
    this(listener, null);
  }

  /**
  * @param listener the object informed of callbacks, may be null.
  * @param context the object passed to the component; this wrapper is used when null.
  */
  public ParserWrapper(ParserCallback listener, Object context)
  {
    this.listener = listener;

    // Setup errors are rethrown unchecked, as throughout this class.
    try
    {
      parser = new ArchiveComponent(this, context == null ? this : context);
      // initializing stays true while the defaults are applied.
      parser.initializing = true;
      parser.setAutoDetect(false);

      parser.setPath("");
      parser.setDepth(4);
      parser.setMode(0);
      parser.setOutputFolder("");
      parser.setTargetName("");
      parser.setCompressedName("");
    }
    catch (SshException sa)
    {
      throw new RuntimeCryptoException(sa);
    }
    parser.initializing = false;
  }

  public void setPath(String filePath)
  {
    try
    {
      // Checked component errors are rethrown unchecked throughout this class.
      parser.setPath(filePath);
    }
    catch (SshException se)
    {
      throw new RuntimeCryptoException(se);
    }
  }

  public void addEntry(String encrypting)
  {
    try
    {
      parser.setOutputFolder(encrypting);
    }
    catch (SshException se)
    {
      throw new RuntimeCryptoException(se);
    }
  }

  public String getText()
  {
    return parser.getCompressedName();
  }

  public String convertString(String str)
  {
    try
    {
      return parser.convert(str);
    }
    catch (SshException se)
    {
      throw new RuntimeCryptoException(se);
    }
  }

  public void resetState()
  {
    try
    {
      parser.extract();
    }
    catch (SshException se)
    {
      throw new RuntimeCryptoException(se);
    }
  }

  public void close()
  {
    try
    {
      parser.prepare();
    }
    catch (SshException se)
    {
      throw new RuntimeCryptoException(se);
    }
  }

  public void extractAll()
  {
    try
    {
      // The only method that tolerates a null parser.
      if (parser != null) parser.release();
    }
    catch (SshException se)
    {
      throw new RuntimeCryptoException(se);
    }
  }

  /**
   * Each callback is dropped when no listener was given.
   */
  @Override
  public void onFlags(int count, boolean[] isDotted)
  {
    if (listener != null)
    {
      listener.onFlags(count, isDotted);
    }
  }

  @Override
  public void onIndex(int position)
  {
    if (listener != null)
    {
      listener.onIndex(position);
    }
  }

  @Override
  public void onColumn(String result, int offset, int len, String currentSection, boolean flags[])
  {
    if (listener != null)
    {
      listener.onColumn(result, offset, len, currentSection, flags);
    }
  }

  @Override
  public void onNames(String strings[], boolean[] sectionComplete)
  {
    if (listener != null)
    {
      listener.onNames(strings, sectionComplete);
    }
  }

  @Override
  public void onBlob(byte byteSequence[], String address, long port, int code)
  {
    if (listener != null)
    {
      listener.onBlob(byteSequence, address, port, code);
    }
  }
}
