package LorbeVel;

/**
 * One file or directory of a file share listing: its name, path, share, type (0 file, 1
 * directory), size, times, ETag, content type and MD5, and its attributes, kept as the
 * Windows file attribute bits (ReadOnly 0x1, Hidden 0x2, System 0x4, Archive 0x20, None 0x80,
 * Temporary 0x100, Offline 0x1000, NotContentIndexed 0x2000, NoScrubData 0x20000).
 */
public class FileEntry2 {

  private String name = "";
  private String path = "";
  private String shareName = "";
  private String lastModified = "";
  private String eTag = "";
  private String contentMD5 = "";
  private String contentType = "";
  private String creationTime = "";
  private String lastAccessTime = "";
  private String lastWriteTime = "";
  private String changeTime = "";
  private int type;
  private long size;
  private int flags;

  public String getName() {
    return name;
  }

  public void setName(String value) {
    this.name = value == null ? "" : value;
  }

  public String getPath() {
    return path;
  }

  public void setPath(String value) {
    this.path = value == null ? "" : value;
  }

  public String getShareName() {
    return shareName;
  }

  public void setShareName(String value) {
    this.shareName = value == null ? "" : value;
  }

  public String getLastModified() {
    return lastModified;
  }

  public void setLastModified(String value) {
    this.lastModified = value == null ? "" : value;
  }

  public String getETag() {
    return eTag;
  }

  public void setETag(String value) {
    this.eTag = value == null ? "" : value;
  }

  public String getContentMD5() {
    return contentMD5;
  }

  public void setContentMD5(String value) {
    this.contentMD5 = value == null ? "" : value;
  }

  public String getContentType() {
    return contentType;
  }

  public void setContentType(String value) {
    this.contentType = value == null ? "" : value;
  }

  public String getCreationTime() {
    return creationTime;
  }

  public void setCreationTime(String value) {
    this.creationTime = value == null ? "" : value;
  }

  public String getLastAccessTime() {
    return lastAccessTime;
  }

  public void setLastAccessTime(String value) {
    this.lastAccessTime = value == null ? "" : value;
  }

  public String getLastWriteTime() {
    return lastWriteTime;
  }

  public void setLastWriteTime(String value) {
    this.lastWriteTime = value == null ? "" : value;
  }

  public String getChangeTime() {
    return changeTime;
  }

  public void setChangeTime(String value) {
    this.changeTime = value == null ? "" : value;
  }

  /** 0 for a file, 1 for a directory. */
  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public long getSize() {
    return size;
  }

  public void setSize(long size) {
    this.size = size;
  }

  /** What a listing reports as the entry's value: its last-modified time. */
  public String getValue() {
    return lastModified;
  }

  /** What a listing reports as the entry's flags: its type (0 file, 1 directory). */
  public int getFlags() {
    return type;
  }

  public void setReadOnly(boolean on) {
    flags = on ? flags | 0x1 : flags & ~0x1;
  }

  public void setHidden(boolean on) {
    flags = on ? flags | 0x2 : flags & ~0x2;
  }

  public void setSystem(boolean on) {
    flags = on ? flags | 0x4 : flags & ~0x4;
  }

  public void setArchive(boolean on) {
    flags = on ? flags | 0x20 : flags & ~0x20;
  }

  public void setNone(boolean on) {
    flags = on ? flags | 0x80 : flags & ~0x80;
  }

  public void setTemporary(boolean on) {
    flags = on ? flags | 0x100 : flags & ~0x100;
  }

  public void setOffline(boolean on) {
    flags = on ? flags | 0x1000 : flags & ~0x1000;
  }

  public void setNotContentIndexed(boolean on) {
    flags = on ? flags | 0x2000 : flags & ~0x2000;
  }

  public void setNoScrubData(boolean on) {
    flags = on ? flags | 0x20000 : flags & ~0x20000;
  }
}
