package LorbeVel;

/**
 * Describes a listed file or directory with owner, group, path and a bit mask mode; the default
 * mode 65535 sets every tested bit.
 */
public class FileEntry
{
  private String name = "";
  private String owner = "";
  private String group = "";
  private String path = "";
  private String linkTarget = "";
  private int mode = 65535;
  private FtpServer parent = null;

  public FileEntry()
  {
  }

  public FileEntry(String name, String owner, String group, String path, int mode)
  {
    this.name = name;
    this.owner = owner;
    this.group = group;
    this.path = path;
    this.mode = mode;
    this.linkTarget = "";
  }

  public String getName()
  {
    return name;
  }

  public String getOwner()
  {
    return owner;
  }

  public String getGroup()
  {
    return group;
  }

  public String getPath()
  {
    // A blank path is reported as the root "/".
    return StringUtil.isBlank(path) ? "/" : path;
  }

  public String getLinkTarget()
  {
    return linkTarget;
  }

  public String getDisplayName()
  {
    return name;
  }

  public void setGroup(String group)
  {
    this.group = group;
  }

  public void setPath(String path)
  {
    this.path = path;
  }

  public void setLinkTarget(String linkTarget)
  {
    this.linkTarget = linkTarget;
  }

  /**
   * The copy shares the parent reference rather than copying it.
   */
  public FileEntry copy()
  {
    FileEntry entry;

    entry = new FileEntry(name, owner, group, path, mode);
    entry.linkTarget = linkTarget;
    entry.parent = parent;

    return entry;
  }

  public boolean isExecutable()
  {
    return (mode & 1) == 1;
  }

  public boolean isWritable()
  {
    return (mode & 2) == 2;
  }

  public boolean isOwnerReadable()
  {
    return (mode & 256) == 256;
  }

  public boolean isOwnerWritable()
  {
    return (mode & 512) == 512;
  }

  public boolean isOwnerExecutable()
  {
    return (mode & 1024) == 1024;
  }

  /**
   * Only the owner bits 256, 512 and 1024 are consulted; if none is set, the result is read-only,
   * otherwise it is always "-rw-r--r--".
   */
  public String getFilePermissions()
  {
    if (!isOwnerReadable() && !isOwnerExecutable() && !isOwnerWritable())
    {
      return "-r--r--r--";
    }
    else
    {
      return "-rw-r--r--";
    }
  }

  public String getDirPermissions()
  {
    // Directory permissions look only at bits 1 and 2, unlike file permissions.
    if (!isExecutable() && !isWritable())
    {
      return "dr-xr-xr-x";
    }
    else
    {
      return "drwxr-xr-x";
    }
  }

  public void setParent(FtpServer parent)
  {
    this.parent = parent;
  }

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    return copy();
  }
}
