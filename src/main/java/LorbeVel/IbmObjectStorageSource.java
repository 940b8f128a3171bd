package LorbeVel;

import java.util.HashMap;

/**
 * Singleton object storage provider backed by the S3 storage source.
 */
class IbmObjectStorageSource extends StorageProvider implements AuthenticatorFactory {
    public static final IbmObjectStorageSource INSTANCE = new IbmObjectStorageSource();

    private IbmObjectStorageSource() {
        // Private constructor, so INSTANCE is the only instance.
        super("ibm object storage source", "ibmobjectstorage://", false, false, true, false);
    }

    @Override
    public HashMap<String, String> getMetadata(String tableUri) throws ODataException {
        return S3Utils.getMetadata(tableUri, getUriScheme());
    }

    @Override
    public void write(SchemaAccess s, ConfigSession properties, Parameters row) throws ODataException {
    }

    @Override
    protected RequestHandler2 createStorage(DataSession properties, HttpResponseHandler2 progressListener) throws ODataException {
        // With subdirectories the S3 source is wrapped for recursive listing. The depth limit is
        // always applied on the outside.
        boolean includeSubdirectories = PathUtils.shouldIncludeSubdirectories(properties);
        S3StorageSource result = new S3StorageSource(properties, progressListener);
        return new DepthLimitedDelegate(includeSubdirectories ? new RecursiveListing(result, properties) : result, properties);
    }

    @Override
    public RequestHandler createAuthenticator(SchemaAccess s, Parameters params) throws ODataException {
        return new ObjectStorageRowHandler();
    }

    /**
     * Authentication hook: the initial request configures an IAM token, and retries add a fresh
     * token fetcher.
     */
    static class ObjectStorageRowHandler implements RequestHandler {
        private ObjectStorageRowHandler() {
        }

        @Override
        public void handle(SchemaAccess s, ConfigSession properties, Parameters params) throws ODataException {
            new IamTokenFetcher().configure(properties);
        }

        /**
         * No per-option setup and no failure handling are done, so these hooks are no-ops.
         */
        @Override
        public void handleWithOptions(SchemaAccess s, ConfigSession properties, Parameters params, RequestConfigurer options) throws ODataException {
        }

        @Override
        public void handleRetry(SchemaAccess s, ConfigSession properties, Parameters params, RequestConfigurer options) throws ODataException {
            properties.addItemWith(new IamTokenFetcher(), params, options);
        }

        @Override
        public void handleFailure(SchemaAccess s, ConfigSession properties, Parameters params, RequestConfigurer options) throws ODataException {
        }
    }
}
