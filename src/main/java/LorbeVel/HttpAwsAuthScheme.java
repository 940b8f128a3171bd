package LorbeVel;

import java.util.HashMap;

/**
 * Singleton: the constructor is private and INSTANCE is the only instance.
 */
class HttpAwsAuthScheme extends StorageProvider implements AuthenticatorFactory {

    public static final HttpAwsAuthScheme INSTANCE = new HttpAwsAuthScheme();

    private HttpAwsAuthScheme() {
        super("http", "http://", false, true, false, false);
    }

    @Override
    public HashMap<String, String> getMetadata(String zQuery) throws ODataException {
        StringUtils.validate(zQuery);
        HashMap meta = new HashMap();
        RemotePaths.buildAbsolutePath(meta, zQuery);
        return meta;
    }

    @Override
    public void write(SchemaAccess cs, ConfigSession cxt, Parameters params) throws ODataException {
        // The AWS-prefixed property wins. The generic AccessKey or SecretKey is used only when it
        // is empty.
        String value = StringUtils.ifEmpty(cs.getProperty("AWSAccessKey"), cs.getProperty("AccessKey"));
        params.setValue("AccessKey", value);
        value = StringUtils.ifEmpty(cs.getProperty("AWSSecretKey"), cs.getProperty("SecretKey"));
        params.setValue("SecretKey", value);
    }

    @Override
    protected RequestHandler2 createStorage(DataSession ds, HttpResponseHandler2 handler) throws ODataException {
        return new HttpStorageClient(ds, handler);
    }

    @Override
    public RequestHandler createAuthenticator(SchemaAccess cs, Parameters params) throws ODataException {
        // Returns a default handler whatever the connection settings and parameters are.
        return new OAuthOperation.DefaultHandler();
    }

}
