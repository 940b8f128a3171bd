package LorbeVel;

import java.util.ArrayList;

/**
 * Maps a Google Cloud Storage bucket onto storage nodes through the JSON API; the bucket comes
 * from the "BucketName" parameter and every request sends the "token" property as a bearer token.
 */
public class GcsStorage implements RequestHandler2 {
  private final DataSession config;
  private final HttpResponseHandler2 session;
  private final String bucketName;
  private HttpRequestExecutor connection;

  public GcsStorage(DataSession config, HttpResponseHandler2 session) throws ODataException {
    this.config = config;
    this.session = session;
    bucketName = config.getParam("BucketName");
    // Registers where the service puts the error message and code in a JSON error body, so
    // translateError can read the code and message of a failed request.
    StringUtils.registerErrorPaths(config.getProperties(), new String[] { "/json/error/message" }, new String[] { "/json/error/code" });
  }

  @Override
  public NodeStatus prepare(StorageNode node) throws ODataException {
    // An empty path stands for the bucket itself, so the request is a bucket lookup rather than an
    // object lookup.
    boolean isRoot = StringUtils.isEmpty(node.getAbsolutePath());
    if (StringUtils.isEmpty(bucketName)) {
      throw ErrorFactory3.newRuntimeError("The bucket must be specified.");
    }
    String url = "https://storage.googleapis.com/storage/v1/b/" + StringUtils.encode(bucketName);
    if (!isRoot) {
      url += "/o/" + StringUtils.encode(node.getAbsolutePath());
    }
    HttpRequest request  = new HttpRequest(config.getProperties(), config.getPool());
    connection = new HttpRequestExecutor(request);
    request.setAuthorization("Bearer " + config.getProperty("token"));
    request.setUrl(url);
    ResponseBuffer buffer = new ResponseBuffer();
    connection.setListener(buffer);
    try {
      GcsStorage.executeRequest(connection, "GET");
    } catch (HttpException httpError) {
      HttpException translated = translateError(node.getAbsolutePath(), httpError);
      // A not-found result can still be a folder: names with a shared prefix have no object of
      // their own, so a one-item listing under the path decides.
      if (translated.getCode() == 524290) {
        // Not an object of its own: treat it as a folder when something is stored under it
        if (!listObjects(node, 1, false).isEmpty()) {
          return NodeStatus.directory();
        }
        // The untranslated error is kept as the cause of the not-found status.
        return NodeStatus.notFoundWith(httpError);
      }
      throw translated;
    }
    if (isRoot) {
      return NodeStatus.directory();
    }
    // A name ending in a separator is a folder only when its object has size "0"; otherwise it is
    // reported as a file.
    if (PathUtils.isDirectoryUri(node.getAbsolutePath())) {
      JsonPathReader reader = PathUtils.createTextParser(buffer.getText());
      if (reader.hasProperty("/json/size")) {
        reader.setText("/json/size");
        if ("0".equals(reader.getTextValue())) {
          return NodeStatus.directory();
        }
      }
    }
    return NodeStatus.file();
  }

  /**
   * Streams the object content ("alt=media") to the session's listener rather than buffering it,
   * with responses capped at 10000000 bytes.
   */
  @Override
  public void run(StorageNode node) throws ODataException {
    String url = "https://storage.googleapis.com/storage/v1/b/" + StringUtils.encode(bucketName) + "/o/" + StringUtils
        .encode(node.getAbsolutePath()) + "?alt=media";
    HttpRequest request = new HttpRequest(config.getProperties(), config.getPool());
    this.connection = new HttpRequestExecutor(request);
    request.setAuthorization("Bearer " + config.getProperty("token"));
    request.setTransferDataLimitValue(10000000);
    request.setUrl(url);
    // The session sees the built GET before sending so it can record the request state; a null
    // session just gets no state and no data.
    if (this.session != null) {
      session.setRequestState(request.buildHttpRequest("GET"));
    }
    connection.setSecondaryListener(this.session);
    try {
      GcsStorage.executeRequest(connection, "GET");
    } catch (HttpException e) {
      throw translateError(node.getAbsolutePath(), e);
    }
  }

  @Override
  public ObjectFilterList query(StorageNode node) throws ODataException {
    return listObjects(node, -1, true);
  }

  /**
   * Lists objects whose names start with the path, paging until the service sends no token or
   * maxResults items are collected; maxResults of zero or less means no limit.
   */
  private ObjectFilterList listObjects(StorageNode node, int maxResults, boolean applyFilter) throws ODataException {
    String folder = node.getAbsolutePath();
    // Adds a trailing separator so "a/b" lists "a/b/x" but not "a/bc"; an empty path lists the
    // whole bucket.
    if ((folder.length() > 0) && (!(folder.endsWith("/")))) {
      folder += "/";
    }
    String prefix = folder;
    ObjectCollector collector = new ObjectCollector(this.config, applyFilter);
    String pageToken = null;
    do {
      ArrayList<NamedPair> params = new ArrayList<NamedPair>();
      params.add(new NamedPair("prettyPrint", "false"));
      // Asks only for the fields the collector reads plus the page token, keeping each page small.
      params.add(new NamedPair("fields", "items(name,updated,timeCreated),nextPageToken"));
      if (!StringUtils.isEmpty(prefix)) {
        params.add(new NamedPair("prefix", prefix));
      }
      if (maxResults > 0) {
        params.add(new NamedPair("maxResults", StringUtils.intToString(maxResults)));
      }
      if (pageToken != null) {
        params.add(new NamedPair("pageToken", pageToken));
      }
      String url = "https://storage.googleapis.com/storage/v1/b/" + StringUtils.encode(bucketName) + "/o" + MetadataService.toQueryString(params);
      try {
    	  pageToken = GcsStorage.fetchPageToken(this.config, url, "/json/items", collector);
      } catch (HttpException httpError) {
    	  throw translateError(prefix, httpError);
      }
    } while ((!StringUtils.isEmpty(pageToken)) && ((maxResults <= 0) || (collector.getResults().size() < maxResults)));
    return collector.getResults();
  }

  /**
   * Aborts the session and cancels the last request made by prepare or run.
   */
  @Override
  public void close() {
    if (this.session != null) {
      this.session.abort();
    }
    if (this.connection != null) {
      this.connection.cancel();
    }
  }

  @Override
  public void reset() {
    if (this.session != null) {
      this.session.finish();
    }
    if (this.connection != null) {
      this.connection.releaseResources();
    }
  }

  /**
   * Runs one listing request, feeds every item under itemsPath to the listener and returns the
   * next page token, or an empty value on the last page.
   */
  private static String fetchPageToken(DataSession session, String url, String itemsPath, ParameterValidator listener)
		  throws ODataException {
    HttpRequest request = new HttpRequest(session.getProperties(), session.getPool());
    request.setUrl(url);
    request.setAuthorization("Bearer " + session.getProperties().getProperty("token"));
    request.setAccept("application/json");
    request.setContentType("application/json");
    HttpRequestExecutor connection = new HttpRequestExecutor(request);
    ResponseBuffer buffer = new ResponseBuffer();
    connection.setListener(buffer);
    GcsStorage.executeRequest(connection, "GET");
    String body = buffer.getText();
    JsonStreamReader reader = new JsonStreamReader(session.getSettings());
    reader.setWildcardPath("/json/nextPageToken");
    reader.setPagingEnabled(false);
    reader.parseFromRoot(itemsPath);
    reader.setListener(listener);
    reader.parseMarkup(body);
    return reader.getLastPage();
  }

  /**
   * Resources are released even when sending fails; an authorization failure is rethrown in its
   * translated form.
   */
  public static void executeRequest(HttpRequestExecutor connection, String method) throws ODataException {
    try {
      connection.sendRequest(method);
    } catch (ODataException error) {
      throw GcsStorage.translateAuthError(error);
    } finally {
      connection.releaseResources();
    }
  }

  /**
   * Only an HTTP 401 is wrapped as a data source error, keeping the original as cause; any other
   * error is returned unchanged.
   */
  public static ODataException translateAuthError(ODataException error) throws ODataException {
    if ("401".equals(ErrorFactory2.getStatusCode(error))) {
      return ErrorFactory2.withCause(DataSourceException.fromException(error).build(), error);
    }
    return error;
  }

  /**
   * Maps 404 replies to resource or bucket not-found errors by message text, and 403 replies that
   * mention permission to permission-denied; all others pass through.
   */
  private HttpException translateError(String path, HttpException error) {
	  String code = ErrorFactory2.getStatusCode(error);
	  String message = StringUtils.getErrorMessage(error);
	  if ("404".equals(code)) {
		  if (StringUtils.containsIgnoreCase(message, "No such object", true)) {
			  return ErrorFactory3.newResourceNotFoundError(path, error);
		  }
		  if (StringUtils.containsIgnoreCase(message, "bucket does not exist", true)) {
			  return ErrorFactory3.newSpecifiedNotFoundError("bucket", this.bucketName, error);
		  }
		  return ErrorFactory3.newResourceNotFoundError(path, error);
	  }
	  if (("403".equals(code)) && (StringUtils.contains(message, "permission", true))) {
		  return ErrorFactory3.newPermissionDeniedError(path, error);
	  }
	  return error;
  }

  /**
   * Builds a storage node for each listed item; with the filter on, the include and exclude rules
   * decide what is kept.
   */
  class ObjectCollector implements ParameterValidator {
    private final StorageProvider context;
    private final ObjectFilterList results;

    public ObjectCollector(DataSession session, boolean applyFilter) throws ODataException {
      this.context = session.getAuthMode();
      this.results = (applyFilter ? RemotePaths.readFileFilter(session) : RemotePaths.noFileFilter());
    }

    @Override
    public void onCommand(ConfigSession item) throws ODataException {
      Parameters attributes = item.getSettings();
      String name = attributes.getValue("name");
      int lastIndexOf = name.lastIndexOf("/", name.length() - 2);
      // A name ending in a separator is a folder placeholder, not a file.
      boolean isFile = !name.endsWith("/");
      String simpleName = lastIndexOf != -1 ? name.substring(lastIndexOf + 1) : name;
      if (!isFile) {
        simpleName = simpleName.substring(0, simpleName.length() - 1);
      }
      // A missing timestamp is stored as -1 so later checks can skip it.
      long updated = !StringUtils.isEmpty(attributes.getValue("updated")) ? DateTimeValue
          .parse(attributes.getValue("updated")).toEpochMillis() : -1L;
      long created = !StringUtils.isEmpty(attributes.getValue("timeCreated")) ? DateTimeValue
          .parse(attributes.getValue("timeCreated")).toEpochMillis() : -1L;
      this.results.addIfMatched(new StorageNode(this.context, name, simpleName, isFile, updated, created));
    }

    public ObjectFilterList getResults() {
      return this.results;
    }
  }
}
