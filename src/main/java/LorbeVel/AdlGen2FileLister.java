package LorbeVel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Lists paths in an ADLS Gen2 file system and collects them as entries through the onCommand
 * callback fired while the JSON response is parsed.
 */
class AdlGen2FileLister implements ParameterValidator {

  private final RequestExecutor client;
  private final DataSession settings;
  private final String pathPrefix;
  private ObjectFilterList entries;

  public AdlGen2FileLister(RequestExecutor httpClient, DataSession credentialSettings, String path) {
    this.client = httpClient;
    this.settings = credentialSettings;
    this.pathPrefix = path;
  }

  /**
   * Pages through the listing until the service stops returning a continuation header. If the path
   * turns out to name a single file, an empty filtered list comes back instead.
   */
  public ObjectFilterList listFiles(String path) throws ConnectorException {
    String nextMarker = null;
    // A fresh list on every call, so entries from an earlier listing never leak into this one.
    this.entries = RemotePaths.readFileFilter(this.settings);

    final String fileSystemName = StringUtils.urlEncode(this.settings.getParam("ADLGen2FileSystem"));

    do {
      final String query = buildQuery(path, nextMarker, StringUtils.toBoolean(this.settings.getProperty("IncludeSubDirectories"), false));
      final String requestUrl = this.settings.getParam("ADLGen2Domain") + fileSystemName + query;

      final String content = this.client.executeRequest(this.settings, requestUrl, "GET", null);

      // Cleared before the headers are read, so a response without the continuation header ends
      // the loop.
      nextMarker = null;
      final Hashtable
        headers = this.client.getResponseHeaders();
      if (headers != null && headers.containsKey("x-ms-continuation")) {
        nextMarker = (String) headers.get("x-ms-continuation");
      }

      final JsonStreamReader reader = new JsonStreamReader(this.settings.getSettings());
      reader.setListener(this);
      // Each object under /json/paths/ triggers onCommand, which appends to this.entries.
      reader.parseSingle(content, "/json/paths/");
    }
    while (nextMarker != null);

    // A single file entry matching the requested path means the path is a file, not a folder
    if ((this.entries.size() == 1) && !this.entries.get(0).isDirectory() && StringUtils.isSame(this.entries.get(0).getAbsolutePath(), path)) {
      // Returns a fresh empty list so that a file path is not reported as a folder holding itself.
      return RemotePaths.readFileFilter(this.settings);
    }

    return this.entries;
  }

  /**
   * Builds the query for one page. A path of "/" counts as the file-system root, so no directory
   * parameter is sent for it.
   */
  private String buildQuery(String path, String nextMarker, boolean deep) {

    if (path.equals("/")) {
      path = "";
    }

    final List<NamedPair> params = new ArrayList<NamedPair>();
    params.add(new NamedPair("recursive", StringUtils.booleanToString(deep).toLowerCase()));
    params.add(new NamedPair("resource", "filesystem"));
    params.add(new NamedPair("timeout", "901"));

    // When a continuation marker is present, the directory is encoded the same way as in the
    // first-page branch below.
    if ((!StringUtils.isNullOrEmpty(path)) && (!StringUtils.isNullOrEmpty(nextMarker))) {
      params.add(new NamedPair("continuation", nextMarker));
      params.add(new NamedPair("directory", StringUtils.encodePath(path)));
    }

    else if (!StringUtils.isNullOrEmpty(path)) {
      final String encodedPath = StringUtils.encodePath(path);
      params.add(new NamedPair("directory", encodedPath));
    }

    else if (!StringUtils.isNullOrEmpty(nextMarker)) {
      params.add(new NamedPair("continuation", nextMarker));
    }

    return MetadataService.toQueryString(params);
  }

  @Override
  public void onCommand(ConfigSession context) throws ConnectorException {
    final Parameters properties =
      context.getSettings();
    final boolean isDirectory = StringUtils.toBoolean(properties.get("isDirectory"), false);
    // Strips the configured prefix and any leading separator. For example, with prefix "a/" and
    // name "a/b/c.txt" this gives "b/c.txt". The name must start with the prefix or the substring
    // goes wrong.
    final String entryName = PathUtils.removeLeadingSeparator(properties.get("name").substring(this.pathPrefix.length()));
    final String[] parts = StringUtils.split(entryName, true, "/");
    // The last path segment becomes the display name, so "b/c.txt" shows as "c.txt".
    final String displayName = parts[(parts.length - 1)];
    final long lastModified = parseTime(properties.get("lastmodified"));
    final long created = parseTime(properties.get("creationtime"));

    // Directory names get a trailing "/" so they can be told apart from files by their path.
    this.entries.add(new StorageNode(this.settings.getAuthMode(), entryName + (isDirectory ? "/" : ""), displayName, !isDirectory, lastModified, created));
  }

  /**
   * A missing or empty timestamp maps to -1.
   */
  private long parseTime(String text) throws ConnectorException {
    if (StringUtils.isNullOrEmpty(text)) {
      return -1L;
    }

    return DateTimeValue.parse(text).toMillis();
  }
}
