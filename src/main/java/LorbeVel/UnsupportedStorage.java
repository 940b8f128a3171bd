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
    public HashMap<String, String> getMetadata(String string) throws ODataException {
        return new HashMap<String, String>();
    }

    @Override
    public void write(SchemaAccess cs, ConfigSession credentials, Parameters connectionProperties) throws ODataException {
        // THIS STORAGE DOES NOT SUPPORT WRITE THE CHANGES
    }

    @Override
    protected RequestHandler2 createStorage(DataSession providerSettings,
            HttpResponseHandler2 connectionListener) throws ODataException {
        throw ErrorFactory3.newUnsupportedError("The selected storage source is not supported!");
    }

    @Override
    public RequestHandler createAuthenticator(SchemaAccess cs, Parameters connectionProperties) throws ODataException {
        // Authentication still gets the default handler, so only creating the storage fails.
        return new OAuthOperation.DefaultHandler();
    }
}
