package LorbeVel;

import java.util.HashMap;

/**
 * Shared instance used for a storage source that is not supported: metadata is empty, write does
 * nothing, and creating the storage throws.
 */
class UnsupportedStorage extends StorageProvider implements AuthenticatorFactory {
    public static final UnsupportedStorage INSTANCE = new UnsupportedStorage();

    private UnsupportedStorage() {
        super("", "", false, false, false, false);
    }
    
    @Override
    public HashMap<String, String> getMetadata(String string) throws ConnectorException {
        return new HashMap<String, String>();
    }

    @Override
    public void write(SchemaAccess cs, ConfigSession credentials, ConnectionProperties connectionProperties) throws ConnectorException {
        // THIS STORAGE DOES NOT SUPPORT WRITE THE CHANGES
    }

    @Override
    protected RequestHandler2 createStorage(DataSession providerSettings,
            HttpResponseHandler2 connectionListener) throws ConnectorException {
        throw Errors.notSupported("The selected storage source is not supported!");
    }

    @Override
    public RequestHandler createAuthenticator(SchemaAccess cs, ConnectionProperties connectionProperties) throws ConnectorException {
        // Authentication still gets the default handler, so only creating the storage fails.
        return new OAuthOperation.DefaultHandler();
    }
}
