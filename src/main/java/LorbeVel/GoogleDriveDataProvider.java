package LorbeVel;

public class GoogleDriveDataProvider implements RequestHandler2 {
    private final DataSession settings;
    private final HttpResponseHandler2 listener;
    private final GoogleDriveResources resources;

    public GoogleDriveDataProvider(DataSession settings, HttpResponseHandler2 connection) {
        this.settings = settings;
        listener = connection;
        resources = new GoogleDriveResources(settings);
    }

    @Override
    public NodeStatus prepare(StorageNode req) throws ODataException {
        // Fills in node details before the type check; isDirectory decides directory or file.
        StorageNode result = resources.fillNodeExtraInfo(req, false);
        if (result.isDirectory()) {
            return NodeStatus.directory();
        } else {
            return NodeStatus.file();
        }
    }

    @Override
    public void run(StorageNode req) throws ODataException {
        StorageNode result = resources.fillNodeExtraInfo(req, false);
        // Downloads by the stored internal ID, not by path.
        resources.downloadFile(result.getAbsolutePath(), result.getAttribute("GoogleDriveInternalId"), listener, settings.getConnection());
    }

    @Override
    public ObjectFilterList query(StorageNode req) throws ODataException {
        // Depth 0 lists only direct children; with subdirectories on, the default -1 comes from
        // DirectoryRetrievalDepth.
        int depth = settings.getBooleanProperty("IncludeSubdirectories", false) ? settings.getIntProperty("DirectoryRetrievalDepth", -1) : 0;
        return resources.listChildren(req.getAbsolutePath(), depth, true);
    }

    @Override
    public void close() {
        if (listener != null) {
            listener.abort();
        }

        resources.fetchResources();
    }

    @Override
    public void reset() {
        if (listener != null) {
            listener.finish();
        }

        resources.endRequest();
    }

    protected static HttpRequest buildRequest(SchemaAccess config, String path, Parameters properties) throws ODataException {
        HttpRequest request = new HttpRequest(properties, config.getLogger());
        request.setUrl("https://www.googleapis.com/drive/v3" + path);
        // The bearer token is read from properties on every call, so a refreshed token is used for
        // the next request.
        request.setAuthorization("Bearer " + properties.getProperty("token"));
        request.setContentType("application/json");
        request.addErrorMessagePath("/json/error/message");
        request.addErrorCodePath("/json/error/code");
        return request;
    }
}
