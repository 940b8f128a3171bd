package LorbeVel;

/**
 * Maps storage nodes to SharePoint REST calls under the site at StorageBaseURL.
 */
public class SharePointFileAccessor implements RequestHandler2 {
    private final DataSession settings;
    private final HttpResponseHandler2 listener;
    private final UrlBuilder baseUrl;
    private HttpRequestExecutor httpClient;

    public SharePointFileAccessor(DataSession session, HttpResponseHandler2 listener) throws ODataException {
        this.settings = session;
        this.listener = listener;
        String url = session.getProperty("StorageBaseURL");
        this.baseUrl = new UrlBuilder(url).normalize(true);
    }

    @Override
    public NodeStatus prepare(StorageNode request) throws ODataException {
        // Trims separators at both ends, so "/Docs/a.txt/" becomes "Docs/a.txt" for the FileRef
        // filter.
        String path = FileUriUtils.removeLeadingSeparator(
                FileUriUtils.removeTrailingSeparator(request.getAbsolutePath()));
        String urlPath = this.toUrlPath(path);
        // Quotes are doubled so a name like "O'Brien" stays inside the OData string literal.
        String odataFilter = "FileRef eq '" + SharePointFileAccessor.escapeQuotes(urlPath) + "'";
        UrlBuilder uri = this.buildItemQuery(path, odataFilter);
        String response = this.fetchJson(uri.toString(), request);
        JsonReaderWrapper reader = PathUtils.createTextParser(response);
        // Looks only at the first result; an FSObjType of 0 means file and 1 means directory.
        String fsObjTypePath = "/json/d/results/[1]/FSObjType";
        if (reader.hasProperty(fsObjTypePath)) {
            reader.setText(fsObjTypePath);
            String fsObjType = reader.getTextValue();
            if ("0".equals(fsObjType)) {
                return NodeStatus.file();
            }
            if ("1".equals(fsObjType)) {
                return NodeStatus.directory();
            }
        }
        // A path made of the library name alone is a directory.
        String[] segments = StringUtils.isEmpty(path) ? new String[]{} : StringUtils.split(path, false, "/", false);
        // One segment is a library root, which has no list item of its own, so it is treated as a
        // directory.
        if (segments.length == 1) {
            return NodeStatus.directory();
        }
        return NodeStatus.notFound();
    }

    @Override
    public void run(StorageNode request) throws ODataException {
        String op = "$value";
        String url = this.buildEndpoint(request.getAbsolutePath(), true).appendPath(new String[]{op}).toString();
        HttpRequest httpRequest = this.newRequest();
        httpRequest.setUrl(url);
        // Downloads are capped at 10,000,000 bytes.
        httpRequest.setTransferDataLimitValue(10000000);
        // The executor is kept in a field so abort and finish can reach the running request.
        this.httpClient = new HttpRequestExecutor(httpRequest);
        if (this.listener != null) {
            this.listener.setRequestState(httpRequest.buildHttpRequest("GET"));
        }
        this.httpClient.setSecondaryListener(this.listener);
        try {
            this.httpClient.doGet();
        }
        catch (HttpException ex) {
            throw this.mapError(request.getAbsolutePath(), ex);
        }
    }

    @Override
    public ObjectFilterList query(StorageNode request) throws ODataException {
        ObjectFilterList collector = RemotePaths.selectFileFilter(this.settings, true);
        String path = request.getAbsolutePath();
        String urlPath = this.toUrlPath(path);
        String odataFilter = "FileDirRef eq '" + SharePointFileAccessor.escapeQuotes(urlPath) + "'";
        UrlBuilder uriBuilder = this.buildItemQuery(path, odataFilter);
        String nextUrl = uriBuilder.toString();
        // Follows the next link page by page until a page returns no next link.
        do {
            String response = this.fetchJson(nextUrl, request);
            nextUrl = this.fetchPage(response, path, request.getProvider(), collector);
        } while (nextUrl != null);
        return collector;
    }

    private String fetchPage(String json, String folderPath, StorageProvider storage, ObjectFilterList collector) throws ODataException {
        ItemCollector itemCollector = new ItemCollector(collector, folderPath, storage);
        JsonStreamReader reader = new JsonStreamReader(this.settings.getSettings());
        reader.parseFromRoot("/json/d/results");
        // The next link is captured as the wildcard path and returned by getLastPage; paging in
        // the reader is turned off, so the loop in query drives it.
        reader.setWildcardPath("/json/d/__next");
        reader.setPagingEnabled(false);
        reader.setListener(itemCollector);
        reader.parseMarkup(json);
        return reader.getLastPage();
    }

    private static StorageNode toFileEntry(Parameters properties, String folderPath, StorageProvider storage) throws ODataException {
        String name = properties.get("FileLeafRef");
        String path = FileUriUtils.joinPath(folderPath, name);
        boolean isFile = "0".equals(properties.get("FSObjType"));
        // A value of -1 means the date was absent.
        long modified = -1L;
        String modifiedStr = properties.get("Modified");
        if (!StringUtils.isEmpty(modifiedStr)) {
            modified = DateTimeValue.parse(modifiedStr).getTime();
        }
        long created = -1L;
        String createdStr = properties.get("Created");
        if (!StringUtils.isEmpty(createdStr)) {
            created = DateTimeValue.parse(createdStr).getTime();
        }
        return new StorageNode(storage, path, name, isFile, modified, created);
    }

    private UrlBuilder buildItemQuery(String path, String odataFilter) throws ODataException {
        String listPart = SharePointFileAccessor.getLibraryName(path);
        String keyedPath = SharePointFileAccessor.keyedPath("GetList", this.toUrlPath(listPart));
        // Pages hold at most 100 items; further items are reached through the next link.
        return this.apiRoot().appendPath(new String[]{keyedPath, "items"})
                .addQuery("$select", "FileLeafRef,FSObjType,Modified,Created")
                .addQuery("$filter", odataFilter)
                .addQuery("$top", "100");
    }

    @Override
    public void close() {
        if (this.listener != null) {
            this.listener.abort();
        }
        if (this.httpClient != null) {
            this.httpClient.abort();
        }
    }

    @Override
    public void reset() {
        if (this.listener != null) {
            this.listener.finish();
        }
        if (this.httpClient != null) {
            this.httpClient.releaseResources();
        }
    }

    private UrlBuilder apiRoot() {
        return this.baseUrl.copy().appendPath(new String[]{"_api", "web"});
    }

    private String toUrlPath(String path) {
        // Gives the server-relative path with the site path of the base URL in front, unencoded.
        return this.baseUrl.copy().resetPath().setPath(path).setEncoded(false).toPathString(false);
    }

    private static String getLibraryName(String path) throws ODataException {
        String trimmed = path.startsWith("/") ? path.substring(1) : path;
        // 47 is '/', so "/Docs/a/b" yields the library "Docs".
        int slash = trimmed.indexOf(47);
        String libraryName = slash > 0 ? trimmed.substring(0, slash) : trimmed;
        // An empty or "/" path has no library and is rejected.
        if (StringUtils.isEmpty(libraryName)) {
            throw ErrorFactory3.newError("Invalid path, missing SharePoint library. Path: '" + path + "'");
        }
        return libraryName;
    }

    private UrlBuilder buildEndpoint(String path, boolean isFile) {
        String functionName = isFile ? "GetFileByServerRelativeUrl" : "GetFolderByServerRelativeUrl";
        String keyedPath = SharePointFileAccessor.keyedPath(functionName, this.toUrlPath(path));
        return this.apiRoot().appendPath(new String[]{keyedPath});
    }

    private static String keyedPath(String functionName, String path) {
        return functionName + "('" + SharePointFileAccessor.escapeQuotes(path) + "')";
    }

    private static String escapeQuotes(String value) {
        return value.replace("'", "''");
    }

    private HttpRequest newRequest() throws ODataException {
        HttpRequest httpRequest = new HttpRequest(this.settings.getProperties(), this.settings.getPool());
        httpRequest.addErrorMessagePath("/json/error/message/value");
        httpRequest.addErrorCodePath("/json/error/code");
        httpRequest.addErrorMessagePath("/error/message");
        httpRequest.addErrorCodePath("/error/code");
        String authScheme = this.settings.getProperty("authscheme");
        if (SharePointAuth.isSsoScheme(authScheme)) {
            String cookies = this.settings.getProperty("cookies");
            if (!StringUtils.isEmpty(cookies)) {
                String[] pairs = StringUtils.split(cookies, false, ";", false);
                for (String pair : pairs) {
                    // 61 is '='; pairs with no name before '=' are skipped, and the value may
                    // itself hold '='.
                    int index = pair.indexOf(61);
                    if (index <= 0) continue;
                    httpRequest.addCookie(pair.substring(0, index), pair.substring(index + 1));
                }
            }
        }
        // AzureAD needs a token already present; none is fetched here.
        if (StringUtils.textEquals(authScheme, "AzureAD")) {
            String token = this.settings.getProperty("token");
            if (StringUtils.isEmpty(token)) {
                throw ErrorFactory3.newRuntimeError("AuthScheme is set to AzureAD but no OAuth access token is available. Set InitiateOAuth to GETANDREFRESH to enable automatic token management, or provide an OAuthAccessToken.");
            }
            String bearer = "Bearer " + token;
            httpRequest.setAuthorization(bearer);
        }
        return httpRequest;
    }

    private String fetchJson(String url, StorageNode request) throws ODataException {
        HttpRequest httpRequest = this.newRequest();
        httpRequest.setUrl(url);
        // The verbose OData format puts results under d/results, which the parsers expect.
        httpRequest.setAccept("application/json;odata=verbose");
        httpRequest.setContentType("application/json");
        ResponseBuffer buffer = new ResponseBuffer();
        this.httpClient = new HttpRequestExecutor(httpRequest);
        this.httpClient.setListener(buffer);
        try {
            this.httpClient.doGet();
        }
        catch (HttpException ex) {
            throw this.mapError(request.getAbsolutePath(), ex);
        }
        return buffer.getContent();
    }

    private HttpException mapError(String path, HttpException ex) {
        String code = ErrorFactory2.getErrorCode(ex);
        if ("404".equals(code)) {
            String message = StringUtils.getMessage(ex);
            // A 404 that names the file means the item is missing.
            if (StringUtils.containsAny(message, true, new String[]{"FileNotFoundException", "does not exist"})) {
                return ErrorFactory3.newResourceNotFoundError(path, ex);
            }
            // Any other 404 means the site itself was not found.
            String[] pathParts = this.baseUrl.getPathSegments();
            // The last segment of the base URL is reported as the site name; a base URL with no
            // path segments is reported by its full URL.
            int index = pathParts.length - 1;
            String siteName = index >= 0 ? pathParts[index] : this.baseUrl.toString();
            return ErrorFactory3.newSpecifiedNotFoundError("site", siteName, ex);
        }
        if ("403".equals(code)) {
            // A 403 is reported against the requested path.
            return ErrorFactory3.newPermissionDeniedError(path, ex);
        }
        return ex;
    }

    static class ItemCollector
    implements ParameterValidator {
        private final ObjectFilterList collector;
        private final String folderPath;
        private final StorageProvider context;

        public ItemCollector(ObjectFilterList collector, String folderPath, StorageProvider context) {
            this.collector = collector;
            this.folderPath = folderPath;
            this.context = context;
        }

        @Override
        public void onCommand(ConfigSession command) throws ODataException {
            this.collector.addIfMatched(SharePointFileAccessor.toFileEntry(command.getSettings(), this.folderPath, this.context));
        }
    }
}
