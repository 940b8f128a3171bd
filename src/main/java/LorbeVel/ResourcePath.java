package LorbeVel;

class ResourcePath {

  public String relativePath;
  public String title;
  public String basePath;
  public String alias;

  public ResourcePath() {
    this.relativePath = "";
    this.title = "";
    this.basePath = "";
    this.alias = "";
  }

  public ResourcePath(String path) {
    this.relativePath = path;
    this.title = "";
    this.basePath = "";
    this.alias = path;
  }

  public ResourcePath(String title, String path, String basePath, String alias) {
    this.relativePath = path;
    this.title = title;
    this.basePath = basePath;
    this.alias = alias;
  }

  /**
   * Adds a slash only when the base is non-empty and lacks one: base "a", path "b" gives "a/b".
   */
  public String getFullPath() {
    String fullPath = this.relativePath;
    if ((this.basePath.length() > 0) && (!this.basePath.endsWith("/")))
      fullPath = "/" + fullPath;
    fullPath = this.basePath + fullPath;
    return fullPath;
  }

  /**
   * Case-insensitive match on alias, relative path or full path; a null path throws.
   */
  public boolean matches(String path) {
    return (this.alias.equalsIgnoreCase(path)) || (this.relativePath.equalsIgnoreCase(path)) || (path.equalsIgnoreCase(getFullPath()));
  }
}
