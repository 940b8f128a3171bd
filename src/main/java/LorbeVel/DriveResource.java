package LorbeVel;

/**
 * One file or folder of a Google Drive listing: its name, MIME type (Google-native types such as
 * "application/vnd.google-apps.document" are exported on download), icon link and resource key.
 */
class DriveResource {
  private final String name;
  private final String mimeType;
  private final String iconLink;
  private final String resourceKey;

  DriveResource(String name, String mimeType, String iconLink, String resourceKey) {
    this.name = name == null ? "" : name;
    this.mimeType = mimeType == null ? "" : mimeType;
    this.iconLink = iconLink == null ? "" : iconLink;
    this.resourceKey = resourceKey == null ? "" : resourceKey;
  }

  public String getName() {
    return this.name;
  }

  public String getMimeType() {
    return this.mimeType;
  }

  public String getIconLink() {
    return this.iconLink;
  }

  public String getResourceKey() {
    return this.resourceKey;
  }
}
