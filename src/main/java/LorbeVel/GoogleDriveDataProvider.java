package LorbeVel;

public class GoogleDriveDataProvider implements DataProvider {
    private final ProviderSettings settings;
    private final ConnectionListener listener;
    private final GoogleDriveResources resources;

    public GoogleDriveDataProvider(ProviderSettings settings, ConnectionListener connection) {
        this.settings = settings;
        listener = connection;
        resources = new GoogleDriveResources(settings);
    }

    @Override
    public EntryType prepare(EntryRequest req) throws ConnectorException {
        // Fills in node details before the type check; isDirectory decides directory or file.
        EntryRequest result = resources.fillNodeExtraInfo(req, false);
        if (result.isDirectory()) {
            return EntryType.directory();
        } else {
            return EntryType.file();
        }
    }

    @Override
    public void run(EntryRequest req) throws ConnectorException {
        EntryRequest result = resources.fillNodeExtraInfo(req, false);
        // Downloads by the stored internal ID, not by path.
        resources.downloadFile(result.getAbsolutePath(), result.getAttribute("GoogleDriveInternalId"), listener, settings.getConnection());
    }

    @Override
    public EntryList query(EntryRequest req) throws ConnectorException {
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

    protected static DriveRequest buildRequest(ConfigSource config, String path, ConnectionProperties properties) throws ConnectorException {
        DriveRequest request = new DriveRequest(properties, config.getContext());
        request.setUrl("https://www.googleapis.com/drive/v3" + path);
        // The bearer token is read from properties on every call, so a refreshed token is used for
        // the next request.
        request.setAuthorizationHeader("Bearer " + properties.getProperty("token"));
        request.setContentType("application/json");
        request.addErrorMessagePath("/json/error/message");
        request.addErrorCodePath("/json/error/code");
        return request;
    }
}
