package LorbeVel;

/**
 * Facade over a RecordEngine that forwards result callbacks to an optional RecordListener.
 */
public class RecordFacade implements ResultHandler2
  {
  private RecordEngine engine = null;
  private RecordListener listener = null;
  public RecordFacade()
    {
    this(null);
    }
  public RecordFacade(RecordListener listener)
    {
    this(listener, null);
    }
  public RecordFacade(RecordListener listener, Object outer)
    {
    this.listener = listener;
    try
      {
      // A null outer makes the facade itself the engine's outer object.
      engine = new RecordEngine(this, outer == null ? this : outer);
      // Defaults are set while initializing is true; an SshException here is swallowed, so
      // construction never fails.
      engine.initializing = true;
      engine.setActive(false);
      engine.setSourceName("");
      engine.setTargetName("");
      engine.setStartIndex(0);
      engine.setEndIndex(0);
      engine.setLabel("");
      engine.setFilter("");
      engine.setMode(0x3);
      engine.setLevel(0);
      engine.setTimeout(60);
      engine.setPosition(0L);
      engine.setDescription("");
      }
    catch (SshException e)
      {
      }
    // Cleared outside the try so it is reset even if a default setter threw.
    engine.initializing = false;
    }
  public void addName(String value)
    {
    try
      {
      engine.addEntry(new EntryData(value));
      }
    catch (SshException e)
      {
      // Checked engine errors are rethrown unchecked, so callers need no throws clause.
      throw new RuntimeCryptoException(e);
      }
    }
  public void addEntry(int type, String field, String value1, String value2)
    {
    try
      {
      engine.addEntry(new EntryData(type, field, value1, value2));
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
// ResultHandler2 methods
  @Override
  public void onResult(int code, String message)
    {
    // Every callback below is ignored when no listener was supplied.
    if (listener != null)
      {
      listener.onResult(code, message);
      }
    }
  @Override
  public void onLog(String name, int logType, String message)
    {
    if (listener != null)
      {
      listener.onLog(name, logType, message);
      }
    }
  @Override
  public void onFile(int count, String file)
    {
    if (listener != null)
      {
      listener.onFile(count, file);
      }
    }
  @Override
  public void onCount(int count)
    {
    if (listener != null)
      {
      listener.onCount(count);
      }
    }
  @Override
  public void onTag(int dateTime, String tag)
    {
    if (listener != null)
      {
      listener.onTag(dateTime, tag);
      }
    }
  @Override
  public void onValue(String level, String value)
    {
    if (listener != null)
      {
      listener.onValue(level, value);
      }
    }
  @Override
  public void onExtension(int directoryLength, String extension, String tag)
     {
     if (listener != null)
       {
       listener.onExtension(directoryLength, extension, tag);
       }
     }
 @Override
 public void onEncoding(String encoding, boolean[] value)
   {
   if (listener != null)
     {
     listener.onEncoding(encoding, value);
     }
   }
 @Override
 public void onNames(String name1, String name2, String name3, String name4, String name5, boolean value)
  {
  if (listener != null)
    {
    listener.onNames(name1, name2, name3, name4, name5, value);
    }
  }
 @Override
 public void write(byte[] prefix, String data, String alg, String charset, boolean[] flag)
   {
   if (listener != null)
     {
     listener.write(prefix, data, alg, charset, flag);
     }
   }
 @Override
 public void onMessage(String data)
   {
   if (listener != null)
     {
     listener.onMessage(data);
     }
   }
 @Override
 public void onIndex(int index)
   {
   if (listener != null)
     {
     listener.onIndex(index);
     }
   }
  @Override
  public void onDetail(String level1, int level2, String value)
    {
    if (listener != null)
      {
      listener.onDetail(level1, level2, value);
      }
    }
  @Override
  public void onData(int size, long position, int count, byte data[])
   {
   if (listener != null)
     {
     listener.onData(size, position, count, data);
     }
   }
  }
