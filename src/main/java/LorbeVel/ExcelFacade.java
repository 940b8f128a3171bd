package LorbeVel;

/**
 * Facade over a TarArchive that forwards progress and file callbacks to an optional listener.
 */
public class ExcelFacade implements ExtendedResource
  {
  private TarArchive engine = null;
  private ExtendedResourceListener listener = null;
  public ExcelFacade()
    {
    this(null);
    }
  public ExcelFacade(ExtendedResourceListener listener)
    {
    this(listener, null);
    }
  public ExcelFacade(ExtendedResourceListener listener, Object outer)
    {
    this.listener = listener;
    try
      {
      // A null outer makes the facade itself the outer object; default setup errors are swallowed.
      engine = new TarArchive(this, outer == null ? this : outer);
      engine.initializing = true;
      engine.setActive(false);
      ((ArchiveBase)engine).setPath("");
      ((ArchiveBase)engine).setName("");
      ((ArchiveBase)engine).addEntry("");
      ((ArchiveBase)engine).setRecursive(true);
      ((ArchiveBase)engine).setOverwrite(true);
      // setUseTar is also what setVisible drives.
      engine.setUseTar(false);
      }
    catch (SshException e)
      {
      }
    // Cleared outside the try so it is reset even after a failed default.
    engine.initializing = false;
    }
  public void setPath(String path)
    {
    try
      {
      ((ArchiveBase)engine).setPath(path);
      }
    catch (SshException e)
      {
      throw new RuntimeCryptoException(e);
      }
    }
  public void addEntry(String entry)
    {
    try
      {
      ((ArchiveBase)engine).addEntry(entry);
      }
    catch (SshException e)
      {
      throw new RuntimeCryptoException(e);
      }
    }
  public int getFileCount()
    {
    return engine.getEntries().size();
    }
  public String getEntryName(int index)
    {
    // Throws if index is outside 0 to getFileCount()-1.
    return ((ArchiveItem)engine.getEntries().get(index)).getName();
    }
  public void setVisible(boolean value)
    {
    try
      {
      engine.setUseTar(value);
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
  public void setDestination(String path)
    {
    try
      {
      ((ArchiveBase)engine).setDestination(path);
      }
    catch (SshException e)
      {
      throw new RuntimeCryptoException(e);
      }
    }
  /**
   * close calls listArchive on the engine rather than a release step.
   */
  public void close()
    {
    try
      {
      engine.listArchive();
      }
    catch (SshException e)
      {
      throw new RuntimeCryptoException(e);
      }
    }
// Public methods
    public void extractAll()
      {
      try
        {
        // Guard against a null engine, which occurs if the TarArchive constructor threw. This only
        // releases what reading opened: setDestination has extracted the entry already.
        if (engine != null)
          {
          engine.releaseResources();
          }
        }
      catch (java.io.IOException e)
        {
        throw new RuntimeCryptoException(e);
        }
      }
// ExtendedResource methods
  @Override
  public void onStatus(int status, boolean[] cancel)
    {
    // Callbacks are dropped when no listener is set.
    if (listener != null)
      {
      listener.onStatus(status, cancel);
      }
    }
  @Override
  public void onProgress(int percent)
    {
    if (listener != null)
      {
      listener.onProgress(percent);
      }
    }
  @Override
  public void onFile(String name, int index, int count, String path, boolean[] cancel)
    {
    if (listener != null)
      {
      listener.onFile(name, index, count, path, cancel);
      }
    }

  @Override
  public void onNames(String[] names, boolean[] overwrite)
    {
    if (listener != null)
      {
      listener.onNames(names, overwrite);
      }
    }
  @Override
  public void onData(byte[] data, String name, long position, int count)
    {
    if (listener != null)
      {
      listener.onData(data, name, position, count);
      }
    }
  }
