package LorbeVel;

import java.util.HashMap;

class AzureDataLakeGen2Protocol extends StorageProvider implements AuthenticatorFactory {
    public static final AzureDataLakeGen2Protocol INSTANCE = new AzureDataLakeGen2Protocol();

    private AzureDataLakeGen2Protocol() {
        // The four false flags are passed unchanged to StorageProvider; their meaning is defined
        // by that base class.
        super("azure data lake storage gen2 ssl", "abfss://", false, false, false, false);
    }

    @Override
    public HashMap<String, String> getMetadata(String uri) throws ODataException {
        return AzureDataLakeProtocol.INSTANCE.getMetadata(uri);
    }

    @Override
    public void write(SchemaAccess schemaAccess, ConfigSession configSession, Parameters parameters) throws ODataException {
        AzureDataLakeProtocol.INSTANCE.write(schemaAccess, configSession, parameters);
    }

    @Override
    protected RequestHandler2 createStorage(DataSession dataSession, HttpResponseHandler2 httpResponseHandler2) throws ODataException {
        return AzureDataLakeProtocol.INSTANCE.createStorage(dataSession, httpResponseHandler2);
    }

    @Override
    public RequestHandler createAuthenticator(SchemaAccess schemaAccess, Parameters parameters) throws ODataException {
        return AzureDataLakeProtocol.INSTANCE.createAuthenticator(schemaAccess, parameters);
    }
}
