package LorbeVel;

public class ListStatusHandler implements RequestConfigurer {

    private ObjectFilterList result;
    private String basePath;
    private StorageProvider context;

    /**
     * Lists one directory. Path "" is sent as "/". The base path gets a trailing slash before the
     * request, so children join cleanly; for example, "dir" with "f" gives "dir/f".
     */
    public ObjectFilterList listStatus(DataSession session, String basePath2, String baseUrl) throws ODataException {
        this.context = session.getAuthMode();
        this.basePath = basePath2;

        this.result = RemotePaths.readFileFilter(session);

        Parameters req = session.getProperties();
        req.set("baseurl", baseUrl);
        req.set("Path", this.basePath.length() == 0 ? "/" : this.basePath);
        req.set("repeatelementxpath", "/json/FileStatuses/FileStatus");

        if (!StringUtils.isNullOrEmpty(this.basePath) && !this.basePath.endsWith("/")) {
            this.basePath += "/";
        }

        ConfigSession connection = session.getSettings();
        connection.execute(new FileOperationRequest(FileOperationNames.Operation.LIST_STATUS), req, this);

        return this.result;
    }

    @Override
    public void configure(ConnectionProperties properties) throws ODataException {
        String name = properties.get("pathSuffix");
        boolean isFile = StringUtils.equalsIgnoreCase(properties.get("type"), "FILE");

        // A file entry with no pathSuffix is skipped. When the path is itself a file, the listing
        // returns it with an empty suffix.
        if (!(isFile && StringUtils.isNullOrEmpty(name))) {
            // Modification time defaults to -1 when missing or invalid.
            result.add(new StorageNode(context, this.basePath + name, name, isFile, StringUtils.toLong(properties.get("modificationtime"), -1L)));
        }
    }

}
