package LorbeVel;

import java.util.ArrayList;

/**
 * Exposes a drive through the Graph API: prepare reports file or directory, run streams content to
 * the listener, query lists children. Paths under "SharedWithMe/" are resolved against the user's
 * shared items.
 */
public class OneDriveStorage implements RequestHandler2 {

  private final DataSession context;
  private final HttpResponseHandler2 output;
  private final String baseUrl;
  /**
   * Holds the executor of the latest prepare or run, so close and reset act only on that one
   * request.
   */
  private HttpRequestExecutor request;

  public OneDriveStorage(DataSession settings, HttpResponseHandler2 listener) throws ODataException {
    context = settings;
    output = listener;
    String endpoint = null;
    // Settings may be null; then the error-path setup is skipped and the global endpoint is used,
    // but every later call that reads context will fail.
    if (context != null) {
      endpoint = settings.getConnectionProperty("AzureEnvironment");
      StringUtils.configureErrorPaths(settings.getProperties(), new String[] {
          "/json/error/message"
      }, new String[] {
          "/json/error/code"
      });
    }
    // An empty or missing AzureEnvironment falls back to the global cloud.
    if (StringUtils.isEmpty(endpoint)) {
      endpoint = "GLOBAL";
    }
    baseUrl = CloudEndpoints.graphEndpoint(endpoint);
  }

  @Override
  public NodeStatus prepare(StorageNode entry) throws ODataException {
    // A path under "SharedWithMe/" with no DriveId is rewritten to the owner's drive first, or the
    // URL would point into the user's own drive.
    StorageNode resolved = resolveSharedNode(entry);
    HttpRequest driveRequest = new HttpRequest(context.getProperties(), context.getPool());
    driveRequest.setAuthorization("Bearer " + getAccessToken());
    driveRequest.setUrl(buildItemUrl(resolved));
    ResponseBuffer collector = new ResponseBuffer();
    request = new HttpRequestExecutor(driveRequest);
    request.setResponseHandler(collector);
    try {
      request.doGet();
    } catch (HttpErrorException ex) {
      throw translateError(resolved, ex);
    }
    // The folder facet in the item JSON marks a directory; any item without it is treated as a
    // file.
    if (PathUtils.createTextParser(collector.getText()).hasProperty("/json/folder")) {
      return NodeStatus.directory();
    }
    return NodeStatus.file();
  }

  @Override
  public void run(StorageNode entry) throws ODataException {
    StorageNode resolved = resolveSharedNode(entry);
    HttpRequest driveRequest = new HttpRequest(context.getProperties(), context.getPool());
    request = new HttpRequestExecutor(driveRequest);
    driveRequest.setAuthorization("Bearer " + getAccessToken());
    // The long timeout lets large downloads stream to the listener without the request being cut
    // off.
    driveRequest.setTimeout(10000000);
    driveRequest.setUrl(buildItemUrl(resolved) + "/content");
    // The listener gets the built GET request before the download begins, so it can see the
    // request ahead of the body.
    if (output != null) {
      output.setRequestState(driveRequest.buildHttpRequest("GET"));
    }
    request.setResponseListener(output);
    try {
      request.doGet();
    } catch (HttpErrorException ex) {
      throw translateError(resolved, ex);
    }
  }

  @Override
  public ObjectFilterList query(StorageNode entry) throws ODataException {
    ObjectFilterList list = RemotePaths.readFileFilter(context);
    // Both "SharedWithMe" and "SharedWithMe/" list the shared items themselves instead of a drive
    // folder.
    if (!StringUtils.isEqual(entry.getAbsolutePath(), "SharedWithMe")
        && !StringUtils.isEqual(entry.getAbsolutePath(), "SharedWithMe/")) {
      if (StringUtils.isEmpty(entry.getAbsolutePath())) {
        // the root listing also shows the items shared with the user
        list.addAllMatched(fetchSharedWithMe());
      } else if (entry.getAbsolutePath().startsWith("SharedWithMe/")
          && StringUtils.isEmpty(entry.getAttribute("DriveId"))) {
        // Drops the "SharedWithMe/" prefix, so "SharedWithMe/Docs/a" becomes "Docs/a", and tags it
        // as shared so child paths are prefixed again.
        entry = new StorageNode(context.getAuthMode(), stripDrivePrefix(entry.getAbsolutePath()));
        String driveId = findSharedDriveId(entry);
        entry.setAttribute("DriveId", driveId);
        entry.setAttribute("IsSharedResource", "true");
        // Shared resources are matched by the first path segment; no match means not found.
        if (StringUtils.isEmpty(driveId)) {
          throw Errors.newSpecifiedNotFoundError("shared resource", entry.getAbsolutePath(), null);
        }
        entry.setAttribute("DriveId", driveId);
        entry.setAttribute("IsSharedResource", "true");
      }
      list.addAllMatched(fetchChildren(entry));
    } else {
      list.addAllMatched(fetchSharedWithMe());
    }
    return list;
  }

  @Override
  public void close() {
    // Aborts the listener first, then the HTTP request; either may be null if nothing has run yet.
    if (output != null) {
      output.abort();
    }
    if (request != null) {
      request.abort();
    }
  }

  @Override
  public void reset() {
    if (output != null) {
      output.finish();
    }
    if (request != null) {
      request.releaseResources();
    }
  }

  private String getAccessToken() throws ODataException {
    String token = context.getProperty("token");
    // An empty token fails before any request is sent, with a message explaining how to supply
    // one.
    if (StringUtils.isEmpty(token)) {
      throw ErrorFactory3.newRuntimeError("AuthScheme is set to AzureAD but no OAuth access token is available."
          + " Set InitiateOAuth to GETANDREFRESH to enable automatic token management,"
          + " or provide an OAuthAccessToken.");
    }
    return token;
  }

  /**
   * Leaves the entry unchanged unless it is a shared path with no DriveId; the rewritten entry
   * keeps only the DriveId attribute.
   */
  private StorageNode resolveSharedNode(StorageNode entry) throws ODataException {
    if (entry.getAbsolutePath().startsWith("SharedWithMe/")
        && StringUtils.isEmpty(entry.getAttribute("DriveId"))) {
      entry = new StorageNode(context.getAuthMode(), stripDrivePrefix(entry.getAbsolutePath()));
      String driveId = findSharedDriveId(entry);
      if (StringUtils.isEmpty(driveId)) {
        throw Errors.newSpecifiedNotFoundError("shared resource", entry.getAbsolutePath(), null);
      }
      entry.setAttribute("DriveId", driveId);
    }
    return entry;
  }

  private ArrayList<StorageNode> fetchChildren(StorageNode entry) throws ODataException {
    String next = buildItemUrl(entry) + "/children";
    boolean isShared = StringUtils.toBoolean(entry.getAttribute("IsSharedResource"), false);
    ItemCollector collector = new ItemCollector(context.getAuthMode(), baseUrl, isShared, entry.getAbsolutePath());
    // Follows nextLink pages until fetchPage returns an empty link.
    while (!StringUtils.isEmpty(next)) {
      try {
        next = fetchPage(context, next, "/json/value", collector);
      } catch (HttpErrorException ex) {
        throw translateError(entry, ex);
      }
    }
    return collector.getItems();
  }

  private ArrayList<StorageNode> fetchSharedWithMe() throws ODataException {
    String next = baseUrl + "v1.0/me/drive/" + "sharedWithMe";
    ItemCollector collector = new ItemCollector(context.getAuthMode(), baseUrl, true, null);
    // Errors here are not mapped to not-found or permission errors, unlike fetchChildren.
    while (!StringUtils.isEmpty(next)) {
      next = fetchPage(context, next, "/json/value", collector);
    }
    return collector.getItems();
  }

  /**
   * Lists every shared item on each call and returns the DriveId of the first whose name equals
   * the first path segment, or null if none does.
   */
  private String findSharedDriveId(StorageNode entry) throws ODataException {
    String firstSegment = StringUtils.split(entry.getAbsolutePath(), "/")[0];
    ArrayList<StorageNode> list = fetchSharedWithMe();
    String driveId = null;
    for (StorageNode item : list) {
      if (StringUtils.isEqual(item.getName(), firstSegment)) {
        driveId = item.getAttribute("DriveId");
        break;
      }
    }
    return driveId;
  }

  /**
   * Each JSON object under the path is passed to the validator; the return value is the nextLink
   * URL, or empty on the last page.
   */
  private static String fetchPage(DataSession settings, String url, String path, ParameterValidator validator)
      throws ODataException {
    HttpRequest driveRequest = new HttpRequest(settings.getProperties(), settings.getPool());
    driveRequest.setUrl(url);
    driveRequest.setAuthorization("Bearer "
        + settings.getProperties().getProperty("token"));
    driveRequest.setAccept("application/json");
    driveRequest.setContentType("application/json");
    String body = new ResponseBuffer().execute(new HttpRequestExecutor(driveRequest), "GET");
    JsonStreamReader reader = new JsonStreamReader(settings.getSettings());
    // Captures @odata.nextLink as the next page; built-in paging is turned off because the callers
    // loop themselves.
    reader.setWildcardPath("/json/[@odata.nextLink]");
    reader.setPagingEnabled(false);
    reader.parseFromRoot(path);
    reader.setListener(validator);
    reader.parseMarkup(body);
    return reader.getLastPage();
  }

  /**
   * Uses the drives/{id}/items/{id} address when both IDs are known, a path within the given drive
   * when only DriveId is known, and the user's own drive otherwise.
   */
  private String buildItemUrl(StorageNode entry) {
    String path = entry.getAbsolutePath();
    String url;
    if (!StringUtils.isEmpty(entry.getAttribute("DriveId"))
        && !StringUtils.isEmpty(entry.getAttribute("ResourceId"))) {
      url = baseUrl + "v1.0/drives/"
          + entry.getAttribute("DriveId") + "/items/"
          + entry.getAttribute("ResourceId");
    } else if (!StringUtils.isEmpty(entry.getAttribute("DriveId"))) {
      // An empty path addresses the drive root; otherwise a path segment such as
      // "root:/docs/a.txt:" is used.
      url = baseUrl + "v1.0/drives/"
          + entry.getAttribute("DriveId") + "/"
          + (!StringUtils.isEmpty(path) ? encodePath(path) + ":" : "root");
    } else {
      DataSession.debugLog("OneDriveStorageSource.DRIVE_ID_EXTRA_INFO or/and OneDriveStorageSource.RESOURCE_ID_EXTRA_INFO is missing. Ensure that you are using StorageNode(Storage storageSourceType, String absolutePath, Hashtable extraInfo) as the StorageNode's constructor");
      url = baseUrl + "v1.0/me/drive/"
          + (!StringUtils.isEmpty(path) ? encodePath(path) + ":" : "root");
    }
    return url;
  }

  /**
   * Lowercases the path, drops empty segments and URL-encodes each one, so "Docs//My File" becomes
   * "root:/docs/My%20File" after encoding of "my file".
   */
  private static String encodePath(String path) {
    StringBuilder builder = new StringBuilder();
    builder.append("root:");
    for (String part : StringUtils.split(path.toLowerCase(), "/")) {
      if (!StringUtils.isEmpty(part)) {
        builder.append("/").append(StringUtils.urlEncode(part));
      }
    }
    return builder.toString();
  }

  private String stripDrivePrefix(String path) {
    // With no "/", indexOf is -1 and the whole path is returned.
    return path.substring(path.indexOf("/") + 1);
  }

  /**
   * 404 and 403 become not-found and permission errors for the entry path; other codes pass
   * through unchanged.
   */
  private static HttpErrorException translateError(StorageNode entry, HttpErrorException ex) {
    String code = ExceptionWrapper.getErrorCode(ex);
    if ("404".equals(code)) {
      return Errors.newResourceNotFoundError(entry.getAbsolutePath(), ex);
    }
    if ("403".equals(code)) {
      return Errors.newPermissionDeniedError(entry.getAbsolutePath(), ex);
    }
    return ex;
  }

  /**
   * Turns each JSON item into an StorageNode under parentPath, keeping the DriveId and ResourceId
   * needed to address the item later.
   */
  class ItemCollector implements ParameterValidator {

    private final ArrayList<StorageNode> items = new ArrayList<>();
    private final StorageProvider connection;
    private final boolean isShared;
    private final String baseUrl;
    private String parentPath;

    public ItemCollector(StorageProvider connection, String baseUrl, boolean isShared, String parent) {
      this.connection = connection;
      this.isShared = isShared;
      this.baseUrl = baseUrl;
      // A null or empty parent becomes "/", so items of the root get bare names.
      this.parentPath = StringUtils.defaultIfEmpty(parent, "");
      if (!this.parentPath.endsWith("/")) {
        this.parentPath += "/";
      }
    }

    @Override
    public void onCommand(ConfigSession credentials) throws ODataException {
      Parameters props = credentials.getSettings();
      String name = props.getProperty("name");
      // Shared items carry their drive ID under remoteItem, used when parentReference has none.
      String driveId = StringUtils.defaultIfEmpty(props.getProperty("parentReference.driveId"),
          props.getProperty("remoteItem.parentReference.driveId"));
      String path = !StringUtils.isEqual(parentPath, "/")
          ? parentPath + name : name;
      // items without a folder child count are files
      boolean isFile = StringUtils.isEmpty(props.getProperty("folder.childCount"));
      // Shared files and folders get the "SharedWithMe/" prefix once, so their paths resolve
      // against the shared drive.
      if (isShared && !path.startsWith("SharedWithMe/")) {
        path = "SharedWithMe/" + path;
      }
      // A missing timestamp is stored as -1.
      long modified = !StringUtils.isEmpty(props.getProperty("lastModifiedDateTime"))
          ? DateTimeValue.parse(props.getProperty("lastModifiedDateTime")).toMillis() : -1;
      long created = !StringUtils.isEmpty(props.getProperty("createdDateTime"))
          ? DateTimeValue.parse(props.getProperty("createdDateTime")).toMillis() : -1;
      StorageNode entry = new StorageNode(connection, path, name, isFile, modified, created);
      entry.setAttribute("DriveId", driveId);
      entry.setAttribute("ResourceId", props.getProperty("id"));
      if (isShared) {
        entry.setAttribute("IsSharedResource", "true");
      }
      items.add(entry);
    }

    public ArrayList<StorageNode> getItems() {
      return items;
    }
  }
}
