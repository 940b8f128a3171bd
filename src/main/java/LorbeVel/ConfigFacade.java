package LorbeVel;

/**
 * Facade that owns a ConfigEngine and forwards its callbacks to an optional BinaryValueSink
 * listener; engine failures from setters surface as RuntimeCryptoException.
 */
public class ConfigFacade implements BinaryValueSink
  {
  private ConfigEngine engine = null;
  private BinaryValueSink listener = null;
  public ConfigFacade()
    {
    this(null);
    }
  public ConfigFacade(BinaryValueSink listener)
    {
    this(listener, null);
    }
  /**
   * When outer is null the facade itself is passed as the engine's outer object.
   */
  public ConfigFacade(BinaryValueSink listener, Object outer)
    {
    this.listener = listener;
    try
      {
      engine = new ConfigEngine(this, outer == null ? this : outer);
      engine.initializing = true;
      engine.setActive(false);
      engine.setData(new byte[0]);
      engine.setIndex(0);
      engine.setBufferSize(2048);
      engine.setFlagC(false);
      engine.setCount(0);
      engine.setFlagA(false);
      engine.setStrict(true);
      engine.setLimit(0);
      engine.setFlagD(false);
      engine.setLevel(0);
      engine.setMode(3);
      }
    catch (SshException e)
      {
      }
    // Cleared outside the try so the flag is reset even when a default setter threw.
    engine.initializing = false;
    }
  public Object[] getKeys()
    {
    // Returns a snapshot array; later changes to the entries do not show in it.
    return engine.getEntries().keySet().toArray();
    }
  public boolean hasKey(String key)
    {
    return engine.getEntries().containsKey(key);
    }
  public int getSize()
    {
    return engine.getSize();
    }
  public void setBufferSize(int value)
    {
    try
      {
      engine.setBufferSize(value);
      }
    catch (SshException e)
      {
      throw new RuntimeCryptoException(e);
      }
    }
  public void setFlagC(boolean value)
    {
    try
      {
      engine.setFlagC(value);
      }
    catch (SshException e)
      {
      throw new RuntimeCryptoException(e);
      }
    }
  public void setFlagA(boolean value)
    {
    try
      {
      engine.setFlagA(value);
      }
    catch (SshException e)
      {
      throw new RuntimeCryptoException(e);
      }
    }
  public boolean isEnabled()
    {
    return engine.isEnabled();
    }
  public String getName()
    {
    return engine.getName();
    }
  public void setName(String value)
    {
    try
      {
      engine.setName(value);
      }
    catch (SshException e)
      {
      throw new RuntimeCryptoException(e);
      }
    }
  public int getLimit()
    {
    return engine.getLimit();
    }
  public void setLimit(int value)
    {
    try
      {
      engine.setLimit(value);
      }
    catch (SshException e)
      {
      throw new RuntimeCryptoException(e);
      }
    }
  public void setFlagD(boolean value)
    {
    try
      {
      engine.setFlagD(value);
      }
    catch (SshException e)
      {
      throw new RuntimeCryptoException(e);
      }
    }
  public void addEntry(int type, String segment, String element, String value)
    {
    try
      {
      engine.addEntry(new Certificate2(type, segment, element, value));
      }
    catch (SshException e)
      {
      throw new RuntimeCryptoException(e);
      }
    }
  public void addBinaryEntry(int type, byte[] value, String segment, String element)
    {
    try
      {
      // The byte array is cloned so later changes by the caller cannot alter the stored entry;
      // null stays null.
      engine.addEntry(new Certificate2(type, value != null ? value.clone() : null, segment, element));
      }
    catch (SshException e)
      {
      throw new RuntimeCryptoException(e);
      }
    }
  public int getMode()
    {
    return engine.getMode();
    }
  /**
   * Maps mode 0 to 3 to a name, for example 3 gives "NONE"; any other value throws
   * RuntimeCryptoException.
   */
  public String getModeName()
    {
    String value = "";
    try
      {
      int mode = getMode();
      switch (mode)
        {
        case 0:
          {
          value = "AUTOMATIC";
          break;
          }
        case 1:
          {
          value = "IMPLICIT";
          break;
          }
        case 2:
          {
          value = "EXPLICIT";
          break;
          }
        case 3:
          {
          value = "NONE";
          break;
          }
        default:
          {
          throw new SshException("The Enum value '" + mode + "' is invalid.");
          }
        }
      }
    catch (SshException e)
      {
      throw new RuntimeCryptoException(e);
      }
    return value;
    }
  public void setMode(int value)
    {
    try
      {
      engine.setMode(value);
      }
    catch (SshException e)
      {
      throw new RuntimeCryptoException(e);
      }
    }
  public String resolveName(String value)
    {
    try
      {
      return engine.resolveName(value);
      }
    catch (SshException e)
      {
      throw new RuntimeCryptoException(e);
      }
    }
  public void setPath(String path)
    {
    try
      {
      engine.setPath(path);
      }
    catch (SshException e)
      {
      throw new RuntimeCryptoException(e);
      }
    }
  public void reset()
    {
    try
      {
      engine.reset();
      }
    catch (SshException e)
      {
      throw new RuntimeCryptoException(e);
      }
    }
  public void writeBytes(String segment, byte[] value, int item, int paraCount)
    {
    try
      {
      engine.writeBytes(segment, value, item, paraCount);
      }
    catch (SshException e)
      {
      throw new RuntimeCryptoException(e);
      }
    }
  public void setPair(String segment, String element)
    {
    try
      {
      engine.setPair(segment, element);
      }
    catch (SshException e)
      {
      throw new RuntimeCryptoException(e);
      }
    }
  public void open()
      {
      try
        {
        engine.open();
        }
      catch (SshException e)
        {
        throw new RuntimeCryptoException(e);
        }
      }
  public void close()
    {
    try
      {
      engine.close();
      }
    catch (SshException e)
      {
      throw new RuntimeCryptoException(e);
      }
    }
  /**
   * All sink callbacks below are dropped silently when no listener was given.
   */
  @Override
  public void writeStringValue(String name, int position, String value)
    {
    if (listener != null)
      {
      listener.writeStringValue(name, position, value);
      }
    }
  @Override
  public void writeBooleanArray(String name, int position, boolean value[])
    {
    if (listener != null)
      {
      listener.writeBooleanArray(name, position, value);
      }
    }
  @Override
  public void writeBinary(String name, byte[] value, boolean sign)
    {
    if (listener != null)
      {
      listener.writeBinary(name, value, sign);
      }
    }
  @Override
  public void writeIndexedString(String name, int position, String value)
    {
    if (listener != null)
      {
      listener.writeIndexedString(name, position, value);
      }
    }
  @Override
  public void writeNamedString(String name, int index, String value)
    {
    if (listener != null)
      {
      listener.writeNamedString(name, index, value);
      }
    }
  @Override
  public void writeName(String value)
    {
    if (listener != null)
      {
      listener.writeName(value);
      }
    }
  @Override
  public void onBinaryColumn(String name, byte[] value, String name2, String label, String type, boolean conversionState[])
    {
    if (listener != null)
      {
      listener.onBinaryColumn(name, value, name2, label, type, conversionState);
      }
    }
  @Override
  public void onTableInfo(String name, String type, String label, int size[], String strings[], String strings2[], String strings3[])
    {
    if (listener != null)
      {
      listener.onTableInfo(name, type, label, size, strings, strings2, strings3);
      }
    }
  @Override
  public void onTextColumn(String name, String value)
    {
    if (listener != null)
      {
      listener.onTextColumn(name, value);
      }
    }
  }
