package LorbeVel;

/**
 * The properties of one file share: its name, ETag, last-modified time, quota (GiB) and the bytes
 * it uses.
 */
class ValueSet {
  private String name = "";
  private String etag = "";
  private String lastModified = "";
  private int quota;
  private long usageBytes;

  String getName() {
    return name;
  }

  void setName(String name) {
    this.name = name == null ? "" : name;
  }

  String getETag() {
    return etag;
  }

  void setETag(String etag) {
    this.etag = etag == null ? "" : etag;
  }

  String getLastModified() {
    return lastModified;
  }

  void setLastModified(String lastModified) {
    this.lastModified = lastModified == null ? "" : lastModified;
  }

  int getQuota() {
    return quota;
  }

  void setQuota(int quota) {
    this.quota = quota;
  }

  long getUsageBytes() {
    return usageBytes;
  }

  void setUsageBytes(long usageBytes) {
    this.usageBytes = usageBytes;
  }
}
