package LorbeVel;

import java.net.URISyntaxException;

public class SharePointConnector implements RequestHandler2 {
    private final DataSession context;
    private final HttpResponseHandler2 listener;
    private HttpRequestExecutor executor;
    private boolean customDrive;
    private final String graphBaseUrl;

    /**
     * A missing or empty AzureEnvironment falls back to GLOBAL when choosing the Graph endpoint;
     * with a null context only that default applies.
     */
    public SharePointConnector(DataSession context, HttpResponseHandler2 listener) throws ODataException {
        this.context = context;
        this.listener = listener;
        String gs = null;
        if (this.context != null) {
            gs = this.context.getConnectionProperty("AzureEnvironment");
          SystemUtil.registerErrorPaths(this.context.getProperties(), new String[] { "/json/error/message" }, new String[] { "/json/error/code" });
          this.customDrive
            = SystemUtil.parseBoolean(
            (String)
                ConnectionProperties.getProperty(
                this.context.getConnection().getQueryRegistry(),
                "SharepointBaseUrlPointsToCustomDrive"),
              false);
        }
        if (SystemUtil.isEmpty(gs)) {
          gs = "GLOBAL";
        }
      this.graphBaseUrl = CloudEndpoints.graphEndpoint(gs);
    }

    @Override
    public NodeStatus prepare(StorageNode node) throws ODataException {
        HttpRequest request = new HttpRequest(context.getProperties(), context.getPool());
        request.setAuthorization("Bearer " + getAccessToken());
        String baseDriveUrl = resolveDriveBaseUrl(node.getAbsolutePath());
        String path
                = new PathSplitter(
                        node.getAbsolutePath(),
                        customDrive)
                .split()
                .getRemainder();
        if (SystemUtil.isEmpty(path)) {
            return NodeStatus.directory();
        }
        request.setUrl(
                baseDriveUrl
                + toGraphPath(path));
        ResponseBuffer listener = new ResponseBuffer();
        executor = new HttpRequestExecutor(request);
        executor.setListener(listener);
        try {
            executor.doGet();
        } catch (HttpException ex) {
            throw translateError(node.getAbsolutePath(), ex);
        }
        JsonPathReader parser = PathUtils.createTextParser(listener.getText());
        // A Graph item with a folder facet is a directory; anything else counts as a file.
        if (parser.hasProperty("/json/folder")) {
            return NodeStatus.directory();
        } else {
            return NodeStatus.file();
        }
    }

    @Override
    public void run(StorageNode node) throws ODataException {
        HttpRequest request = new HttpRequest(context.getProperties(), context.getPool());
        executor = new HttpRequestExecutor(request);
        request.setAuthorization("Bearer " + getAccessToken());
        // A long timeout leaves room for large content downloads.
        request.setTimeout(10000000);
        String baseDriveUrl = resolveDriveBaseUrl(node.getAbsolutePath());
        String path = new PathSplitter(node.getAbsolutePath(), customDrive).split().getRemainder();
        request.setUrl(baseDriveUrl + toGraphPath(path) + ":/content");
        // The outgoing GET is reported to the listener before it is sent.
        if (listener != null) {
            listener.setRequestState(request.buildHttpRequest("GET"));
        }
        executor.setListener(listener);
        try {
            executor.doGet();
        } catch (HttpException ex) {
            throw translateError(node.getAbsolutePath(), ex);
        }
    }

    @Override
    public ObjectFilterList query(StorageNode directory) throws ODataException {
        return listChildren(directory.getAbsolutePath());
    }

    /**
     * close aborts in-flight work, while reset releases it after a normal finish.
     */
    @Override
    public void close() {
        if (listener != null) {
            listener.abort();
        }
        if (executor != null) {
            executor.cancel();
        }
    }

    @Override
    public void reset() {
        if (listener != null) {
            listener.finish();
        }
        if (executor != null) {
            executor.releaseResources();
        }
    }

    public ObjectFilterList listChildren(String absolutePath) throws ODataException {
        StringBuilder url = new StringBuilder(this.resolveDriveBaseUrl(absolutePath));
        String path = new PathSplitter(absolutePath, customDrive).split().getRemainder();
        // The drive root and a lone Documents segment both list root/children.
        if (SystemUtil.isEmpty(path) || isDocumentsRoot(path)) {
            url.append("root/children");
        } else {
            url.append(toGraphPath(path)).append(":/children");
        }
        ChildrenCollector items = new ChildrenCollector(absolutePath, context, true);
        String nextLinkUrl = url.toString();
        // follow the next links until the last page has been read
        while (!SystemUtil.isEmpty(nextLinkUrl)) {
            try {
              nextLinkUrl = fetchAllPages(nextLinkUrl, "/json/value", items);
            } catch (HttpException ex) {
                throw translateError(absolutePath, ex);
            }
        }
        return items.getResult();
    }
    
    private boolean isDocumentsRoot(String path) {
        String[] segments = SystemUtil.split(path, true, "/", true);
        return segments.length == 1 && SystemUtil.equalsIgnoreCase(segments[0], "Documents");
    }

    /**
     * Lowercases, drops empty segments and a leading "documents", and encodes each one:
     * "Documents/A b/x" becomes "root:/a%20b/x" or similar encoding.
     */
    private String toGraphPath(String path) {
        StringBuilder sb = new StringBuilder("root:");
        String[] segments = SystemUtil.tokenize(path.toLowerCase(), "/");
        for (int i = 0; i < segments.length; i++) {
            if (SystemUtil.isEmpty(segments[i])
                    || (i==0 && segments[0].equals("documents"))) {
                continue;
            }
            sb.append("/")
              .append(SystemUtil.encodePathSegment(segments[i]));
        }
        return sb.toString();
    }
                
    /**
     * The resolved base URL is cached in settings; the lock keeps concurrent callers from
     * resolving it twice.
     */
    private String resolveDriveBaseUrl(String absolutePath) throws ODataException {
        QueryRegistry config = context.getConnection().getQueryRegistry();
        String gb = (String) ConnectionProperties.getProperty(config, "base_sp_resource_url");
        if (!SystemUtil.isEmpty(gb)) {
            return gb;
        }
        synchronized (config) {
            String cg = (String) ConnectionProperties.getProperty(context.getSettings(), "base_sp_resource_url");
            if (!SystemUtil.isEmpty(cg)) {
                return cg;
            }
            String dbUrl = context.getProperty("StorageBaseURL");
            String rb;
            if (!SystemUtil.isEmpty(dbUrl)) {
                // look up the site from the host and path of the storage URL
                String gu = graphBaseUrl + "v1.0/sites/{0}:/{1}";

                String domain = SystemUtil.extractHost(dbUrl, false);
                String relativePath = dbUrl.substring(dbUrl.indexOf(domain) + domain.length());
                if (relativePath.startsWith("/")) {
                    relativePath = relativePath.substring(1);
                }
                String tu = SystemUtil.format(gu, new String[]{domain, relativePath});
                SiteIdExtractor parser = new SiteIdExtractor();
                this.fetchAllPages(tu, "/json/", parser);
                if (SystemUtil.isEmpty(parser.getSiteId())) {
                    throw ErrorFactory3.newInternalError("Internal error. Unable to find Site Id");
                }
                String du = graphBaseUrl + "v1.0/sites/" + parser.getSiteId() + "/drives/";

                // a first path segment naming a drive of the site selects that drive
                DriveIdFinder drive = new DriveIdFinder(new PathSplitter(absolutePath, true).split().getFirstSegment());
                this.fetchAllPages(du, "/json/value", drive);
                String fen = drive.getDriveId();
                if (!SystemUtil.isEmpty(fen)) {
                  // Once a named drive matches, later splits treat the first path segment as the
                  // drive name, and the flag is saved to the registry.
                  customDrive = true;
                  ConnectionProperties.setProperty(context.getConnection().getQueryRegistry(), "SharepointBaseUrlPointsToCustomDrive", "true");
                  rb = du + fen + "/";
                } else {
                  // Without a matching drive the site's default drive is used.
                  rb = graphBaseUrl + "v1.0/sites/" + parser.getSiteId() + "/drive/";
                }
            } else {
              // No storage URL means the signed-in user's own drive.
              rb = graphBaseUrl + "v1.0/drive/";
            }
            ConnectionProperties.setProperty(context.getSettings(), "base_sp_resource_url", rb);
            return rb;
        }
    }

    class PathSplitter {

        private final boolean absolute;
        private String firstSegment = "";
        private String remainder = "";
        private final String path;
        private char separator = '/';

        public String getFirstSegment() {
            return firstSegment;
        }

        public String getRemainder() {
            return remainder;
        }

        public PathSplitter(String path, boolean absolute) {
            this.path = path;
            this.absolute = absolute;
        }

        /**
         * When absolute, "d/a/b" gives first segment "d" and remainder "a/b"; with no separator
         * all of it is the first segment and the remainder stays empty. Otherwise the whole path
         * is the remainder.
         */
        public PathSplitter split() {
            if (absolute) {
                if (path.indexOf(separator) != -1) {
                    firstSegment = path.substring(0, path.indexOf(separator));
                    remainder = path.substring(path.indexOf(separator) + 1);
                } else {
                    firstSegment = path;
                }
            } else {
                remainder = path;
            }
            return this;
        }
    }

    private String getAccessToken() throws ODataException {
        String token = context.getProperty("token");
        if (SystemUtil.isEmpty(token)) {
            throw ErrorFactory3.newAuthenticationError("AuthScheme is set to AzureAD but no OAuth access token is available. Set InitiateOAuth to GETANDREFRESH to enable automatic token management, or provide an OAuthAccessToken.");
        }
        return token;
    }

  /**
   * Fetches one page, feeds items under rootPath to the listener, and returns the next link, empty
   * when none.
   */
  private String fetchAllPages(String nextLinkUrl, String rootPath, ParameterValidator listener) throws ODataException {
    HttpRequest request = new HttpRequest(context.getProperties(), context.getPool());
    request.setUrl(nextLinkUrl);
    request.setAuthorization("Bearer " + getAccessToken());
    request.setAccept("application/json");
    request.setContentType("application/json");
    HttpRequestExecutor rb = new HttpRequestExecutor(request);
    ResponseBuffer ra = new ResponseBuffer();
    String pageData = ra.execute(rb, "GET");
    JsonStreamReader parser = new JsonStreamReader(context.getSettings());
    // The next link is captured separately, with built-in paging off so the caller drives the
    // loop.
    parser.setWildcardPath("/json/[@odata.nextLink]");
    parser.setPagingEnabled(false);
    parser.parseFromRoot(rootPath);
    parser.setListener(listener);
    parser.parseMarkup(pageData);
    return parser.getLastPage();
  }

    class SiteIdExtractor implements ParameterValidator {

        private String siteId;

        private SiteIdExtractor() {
        }

        public String getSiteId() {
            return siteId;
        }


        @Override
        public void onCommand(ConfigSession parser) throws ODataException {
            siteId = parser.getSettings().get("id");
        }
    }

    class DriveIdFinder implements ParameterValidator {

        private String driveId;
        private final String siteName;

        public String getDriveId() {
            return driveId;
        }

        public DriveIdFinder(String siteName) {
            this.siteName = siteName;
        }

        /**
         * Only the first matching drive is kept; later entries are ignored.
         */
        @Override
        public void onCommand(ConfigSession parser) throws ODataException {
            if (driveId != null) {
                return;
            }
            String uiurl = parser.getSettings().get("webUrl");
            try {
                ParsedUrl id = new ParsedUrl(uiurl);
                uiurl = id.getPath();
            } catch (URISyntaxException e) {
                // an unparsable URL cannot match the drive
                return;
            }
            String[] foldernames = SystemUtil.tokenize(uiurl, "/");
            if (foldernames == null || foldernames.length == 0) {
                return;
            }
            // The last segment of the drive's web URL path is compared case-insensitively with the
            // requested name.
            String folderName = foldernames[foldernames.length - 1];
            if (SystemUtil.isEmpty(folderName)) {
                return;
            }

            if (SystemUtil.equalsIgnoreCase(folderName, siteName)) {
                driveId = parser.getSettings().get("id");
            }
        }
    }

    public class ItemDataHandler extends PropertySetter {

      @Override
        public void configure(ConfigSession conn) throws ODataException {
            Parameters props = conn.getRootConfig();
            // Copies this session's config into the root config without overwriting existing
            // values before running.
            SystemUtil.copyProperties(conn.getConfig(), props, false);
          apply(conn, new CDataRowHandler(props));
        }
    }

    public class ItemDataPostHandler extends OAuthAuthenticator {

      @Override
        public void configure(ConfigSession conn) throws ConnectorException {
            Parameters props = conn.getRootConfig();
            SystemUtil.copyProperties(conn.getConfig(), props, false);
          authorize(conn, new CDataRowHandler(props));
        }
    }

    class CDataRowHandler extends AzureOAuthConfig {

        private final Parameters data;

        public CDataRowHandler(Parameters data) {
            this.data = data;
        }

        @Override
        public Parameters authorize(ConfigSession conn) throws ODataException {
            Parameters props = authorizeWithRequest(conn, data);
            // Flags the request to use the CData callback.
            props.set("UseCDataCallback", "true");
            return props;
        }

        @Override
        public String getAuthUrl() {
            return baseUrl;
        }
    }

    class ChildrenCollector implements ParameterValidator {

      private final StorageProvider repository;
      private String parentPath = "";
        private final ObjectFilterList consumer;

        public ObjectFilterList getResult() {
            return consumer;
        }

        public ChildrenCollector(String absolutePath, DataSession context, boolean recursive) throws ODataException {
            this.repository = context.getAuthMode();
            this.consumer = RemotePaths.selectFileFilter(context, recursive);
            // Child paths are built by appending the name to the parent, so a trailing slash is
            // ensured; an empty parent leaves bare names.
            if (!SystemUtil.isEmpty(absolutePath)) {
                parentPath = absolutePath;
                if (!parentPath.endsWith("/")) {
                    parentPath += "/";
                }
            }
        }
        
        @Override
        public void onCommand(ConfigSession parser) throws ODataException {
            Parameters params = parser.getSettings();
            String name = params.get("name");
            String absolutePath = parentPath + name;
            params.get("size");
            // Dates stay -1 when the item has no timestamp.
            long modifiedDate = -1, createdDate = -1;
            // Marks an item as a directory when folder.childCount is empty.
            boolean isDirectory
                    = SystemUtil.isEmpty(params.get("folder.childCount"));

            if (!SystemUtil.isEmpty(params.get("lastmodifieddatetime"))) {
              modifiedDate
                      = DateTimeValue.parse(params.get("lastmodifieddatetime"))
                      .getTime();
            }
            if (!SystemUtil.isEmpty(params.get("createdDateTime"))) {
              createdDate
                      = DateTimeValue.parse(params.get("createdDateTime"))
                      .getTime();
            }
            StorageNode node = new StorageNode(repository, absolutePath, name,isDirectory, modifiedDate, createdDate);
            consumer.add(node);
        }
    }
    
    /**
     * Maps 404, 403 and the Graph "not a folder" 422 to specific errors; other failures pass
     * through unchanged.
     */
    private static HttpException translateError(String path, HttpException ex) {
        String code = ExceptionWrapper.getStatusCode(ex);
        if ("404".equals(code)) {
            return ErrorFactory3.newResourceNotFoundError(path, ex);
        } else if ("403".equals(code)) {
            return ErrorFactory3.newPermissionDeniedError(path, ex);
        } else if ("422".equals(code) && SystemUtil.contains(SystemUtil.getErrorText(ex), "Children cannot be listed from an item that is not a folder", false)) {
            return ErrorFactory3.newNotDirectoryError(path, ex);
        }
        return ex;
    }
}
