package LorbeVel;

import java.util.HashMap;

/**
 * The Azure Data Lake Storage Gen2 provider for abfs:// URIs (AzureDataLakeGen2Protocol, abfss://,
 * does the same over SSL). A URI names the file system, optionally with its account, then the path:
 * abfs://filesystem@account.dfs.core.windows.net/folder/file or abfs://filesystem/folder/file
 * (the account then comes from the AzureAccount property). The data is read through
 * AdlGen2DataProvider; OAuth operations use the default handler.
 */
class AzureDataLakeProtocol extends StorageProvider implements AuthenticatorFactory {
    public static final AzureDataLakeProtocol INSTANCE = new AzureDataLakeProtocol();

    private AzureDataLakeProtocol() {
        super("azure data lake storage gen2", "abfs://", false, false, false, false);
    }

    @Override
    public HashMap<String, String> getMetadata(String uri) throws ODataException {
        String rest = uri.contains("://") ? uri.substring(uri.indexOf("://") + 3) : uri;
        String[] segments = StringUtils.split(rest, true, "/", true);
        if (segments.length < 1)
            throw ErrorFactory3.newRuntimeError("The file system must be specified in the URI to connect to Azure Data Lake Storage Gen2 (e.g. abfs://filesystem@account.dfs.core.windows.net/folder).");
        HashMap<String, String> properties = new HashMap<String, String>();
        String fileSystem = segments[0];
        int at = fileSystem.indexOf('@');
        if (at >= 0) {
            String host = fileSystem.substring(at + 1);
            int dot = host.indexOf('.');
            properties.put("ADLGen2Account", dot >= 0 ? host.substring(0, dot) : host);
            fileSystem = fileSystem.substring(0, at);
        }
        String path = StringUtils.join("/", segments, 1, segments.length, false);
        // A trailing slash is kept, so the path still reads as a folder.
        if (!StringUtils.isNullOrEmpty(path) && rest.endsWith("/"))
            path = path + "/";
        properties.put("cdata_internal_absolute_path", FileUriUtils.removeLeadingSeparator(path));
        properties.put("ADLGen2FileSystem", fileSystem);
        return properties;
    }

    @Override
    public void write(SchemaAccess settings, ConfigSession session, Parameters parameters) throws ODataException {
        // The account, key or token are read from the connection properties as they are.
    }

    @Override
    protected RequestHandler2 createStorage(DataSession session, HttpResponseHandler2 listener) throws ODataException {
        return new AdlGen2DataProvider(session, listener);
    }

    @Override
    public RequestHandler createAuthenticator(SchemaAccess settings, Parameters parameters) throws ODataException {
        return new OAuthOperation.DefaultHandler();
    }
}
