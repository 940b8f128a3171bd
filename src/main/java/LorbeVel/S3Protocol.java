package LorbeVel;

import java.util.HashMap;

/**
 * Amazon S3 and compatible storage implementation for file paths
 * with the <code>s3://</code> scheme.
 */
class S3Protocol extends StorageProvider implements AuthenticatorFactory
{
    public static final S3Protocol INSTANCE = new S3Protocol();
    
    private S3Protocol()
    {
        super("", "s3://", false, false, true, false);
    }
    
    
    //-------------------------- From Storage ----------------------------------
        
    @Override
    public HashMap<String, String> getMetadata(String filepath) throws ODataException
    {
        return S3Utils.getMetadata(filepath, getUriScheme());
    }
    
    /**
     * Applies the region to the properties and validates the storage base URL.
     */
    @Override
    public void write(SchemaAccess context, ConfigSession sink, Parameters properties)
        throws ODataException
    {
        // The region is applied before validating, because validation checks the properties as
        // they are after that step.
        PathUtils.applyRegion(properties, context, null);
        // Only the listed base URLs are passed in as allowed values.
        PathUtils.validateStorageBaseUrl(properties, "https://example.com, http://127.0.0.1:9000");
    }

    @Override
    protected RequestHandler2 createStorage(DataSession manager, HttpResponseHandler2 callback)
		throws ODataException
	{
		return S3Utils.createProvider(manager, callback);
	}

	@Override
	public RequestHandler createAuthenticator(SchemaAccess context, Parameters properties) throws ODataException {
		// Each call returns a new default handler, regardless of the context or properties.
		return new OAuthOperation.DefaultHandler();
	}
}
