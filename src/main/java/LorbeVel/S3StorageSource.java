package LorbeVel;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * <p>Reads and lists objects in an S3 bucket, authenticating with either an OAuth token
 * or an access key and secret key.</p>
 */
public class S3StorageSource implements RequestHandler2 {

	enum AuthScheme {OAUTH, IAMSecretKey};
	
	private final DataSession config;
	private final HttpResponseHandler2 listener;
	private final String region;
	private final String accessKey, secretKey;
	private final ConfigSession jsonReader;
	private final String bucketName;
	private final String baseUrl;
	private HttpRequestExecutor httpClient;
	private final AuthScheme authScheme;
	
	public S3StorageSource(DataSession config, HttpResponseHandler2 listener) throws ODataException {
		this.listener = listener;
		this.config = config;
		this.jsonReader = config.getSettings();
		this.accessKey = this.config.getConnectionProperty("AccessKey");
		this.secretKey = this.config.getConnectionProperty("SecretKey");
		this.region = this.config.getConnectionProperty("Region");
		this.bucketName = this.config.getParam("BucketName");
		// A base URL in the settings (StorageBaseURL, else CustomURL), which also selects the custom
		// S3 provider, is the endpoint; without one the region names it.
		this.baseUrl = StringUtils.firstNonEmpty(config.getConnectionProperty("StorageBaseURL"), config.getConnectionProperty("CustomURL"));
		this.authScheme = resolveAuthScheme();
	}

	@Override
	public NodeStatus prepare(StorageNode node) throws ODataException {
		
		String url = objectUrl(node.getAbsolutePath(), "");
		try {
			sendRequest("HEAD", authScheme, url, null);
		}
		catch (HttpException ex) {
			HttpException error = translateError(node, ex);
			// If the directory's URI could not be found, we try querying it as a PREFIX
			if (error.getCode() == 524290
					&& !listObjects(node, false, 1, false).isEmpty())
				return NodeStatus.directory();
			else 
				throw error;
		}
		
		// Check for the optional "x-directory" content-type header
		if (StringUtils.equalsIgnoreCase(
				httpClient.getContentTypeHeader(), "application/x-directory"))
			return NodeStatus.directory();
		else if (StringUtils.isBlank(node.getAbsolutePath()))
			return NodeStatus.directory();
		// An empty object at a directory URI is treated as a directory placeholder.
		if (PathUtils.isDirectoryUri(node.getAbsolutePath())
				&& "0".equals(httpClient.getResponseHeaders().get("content-length")))
			return NodeStatus.directory();
		// Anything not marked as a directory counts as a file, including a blank-path root only
		// when the HEAD call succeeded.
		return NodeStatus.file();
	}

	@Override
	public void run(StorageNode node) throws ODataException {
		
		String url = objectUrl(node.getAbsolutePath(), "");
		try {
			sendRequest("GET", authScheme, url, listener);
		} catch (HttpException ex) {
			throw translateError(node, ex);
		}
	}

	@Override
	public ObjectFilterList query(StorageNode node) throws ODataException {
		// A depth of 0 turns recursion off even when subdirectories are requested.
		boolean recurse = config.getBooleanProperty("IncludeSubdirectories", false)
				&& config.getIntProperty("DirectoryRetrievalDepth", -1) != 0;
		return listObjects(node, recurse, -1, true);
	}
	
	public ObjectFilterList listObjects(StorageNode node, boolean recurse, int limit, boolean forFileListing) throws ODataException {
		Parameters props = jsonReader.getRootConfig();
		// The root config is shared, so properties written below persist for later listings on the
		// same reader.
		StringUtils.copyProperties(config.getProperties(), props, false);
		// Collects the listed keys into storage nodes
		ObjectFilterList results = forFileListing ? RemotePaths.readFileFilter(config) : RemotePaths.noFileFilter();
		ObjectListingHandler listener = new ObjectListingHandler(
				config.getAuthMode(),
				results);
		String keyPrefix = node.getAbsolutePath();
		boolean forPrefix = !StringUtils.isBlank(keyPrefix);
		// List the contents under the path, used as a prefix ending in a slash
		if (forPrefix && !keyPrefix.endsWith("/"))
			keyPrefix += "/";
		String nextMarker = null;
		do {
			ArrayList<NamedPair> params = new ArrayList<NamedPair>();
			params.add(new NamedPair("list-type", "2"));
			if (forPrefix)
				params.add(new NamedPair("prefix", keyPrefix));
			if (!StringUtils.isBlank(nextMarker))
				params.add(new NamedPair("continuation-token", nextMarker));
			// Without recursion the delimiter groups deeper keys into prefixes, which become
			// folder nodes.
			if (!recurse)
				params.add(new NamedPair("delimiter", "/"));
			if (limit > 0)
				params.add(new NamedPair("max-keys", StringUtils.intToString(limit)));
			props.put("url", objectUrl("", MetadataService.buildQuery(params, true)));
			// Each request fetches a single page; paging is driven by this loop
			props.put("disablePageProvider", "true");
			// Pass the keys along for request signing
			if (this.authScheme == AuthScheme.IAMSecretKey) {
				props.put("AccessKey", accessKey);
				props.put("SecretKey", secretKey);
				props.put("Region", region);
			}
			try {
				jsonReader.addItemWith(new ListBucketAuthenticator(), props, listener);
			}
			catch(HttpException ex) {
				throw translateError(node, ex);
			}
         // Check if additional pages of results must be requested.
			nextMarker = listener.getNextMarker();
		} 
		while (!StringUtils.isBlank(nextMarker)
             // Stop once the limit is reached
			 && (limit < 0 || listener.getResults().size() < limit));
		return listener.getResults();
	}

	@Override
	public void close() {
		if (listener != null)
			listener.abort();
		if (httpClient != null) 
			httpClient.cancel();
	}
	
	@Override
	public void reset() {
		if (listener != null)
			listener.finish();
		if (httpClient != null)
			httpClient.releaseResources();
	}

	// The path-style URL of a key in the bucket, with the query (if any) appended
	private String objectUrl(String key, String query) throws ODataException {
		if (StringUtils.isEmpty(baseUrl))
			return BucketEndpoints.resolveUrl(region, bucketName, key, query);
		String base = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
		return base + new UrlBuilder().setAbsolute(true).addPathSegments(new String[]{bucketName, key}).build(true) + query;
	}

	// Sends a request to the given URL using the configured authentication;
	// the response goes to the listener, if one is given.
	private void sendRequest(String method, AuthScheme authScheme, String url, HttpResponseHandler2 listener) throws ODataException {
		HttpRequest client = new HttpRequest(config.getProperties(), config.getPool());
		client.setAccept("application/json");
		// Configure paths for error-detection process
		Hashtable<String, String[]> errorPaths = new Hashtable<String, String[]>();
		errorPaths.put("errormessagepath", new String[]{"/json/message", "/Error/Message"});
		errorPaths.put("errorcodepath", new String[]{"/json/code", "/Error/Code"});
		client.setErrorPaths(errorPaths);
		client.setUrl(url);
		// The signature covers the URL, so it must be computed after the URL is set.
		if (authScheme == AuthScheme.IAMSecretKey) {
			// Sign the request with the access key and secret key
			BucketEndpoints.signRequest(client, method, url, accessKey, secretKey, region);
		}
		else if (authScheme == AuthScheme.OAUTH) {
			client.setAuthorization("Bearer " + config.getProperty("token"));
		}
		httpClient = new HttpRequestExecutor(client);
		try {
			if (listener != null) {
				listener.setRequestState((client.buildHttpRequest(method)));
				httpClient.setResponseHandler(listener);
			}
			httpClient.sendRequest(method);
		}
		finally {
			 httpClient.releaseResources();
		}
	}
	
	/**
	 * Determines the auth scheme from the connection properties and checks its credentials.
	 */
	private AuthScheme resolveAuthScheme() throws ODataException {
		if (StringUtils.isBlank(region)) {
			throw ErrorFactory3.error("A region could not be resolved for this bucket.");
		}
		// The OAUTH value is matched exactly, while the key schemes are compared with the case
		// flag set.
		if (StringUtils.safeEquals(config.getConnectionProperty("authscheme"), "OAUTH")) {
			if (StringUtils.isBlank(config.getProperty("token")))
				throw ErrorFactory3.error("Access Token is null.");
			else
				return AuthScheme.OAUTH;
		}
		else if (StringUtils.arrayContains(
				new String[]{"IAMSecretKey", "HMAC"}, 
				config.getConnectionProperty("authscheme"), true))	{
			if (StringUtils.isBlank(accessKey))
				throw DynamoMessages.createExceptionWithFlag("An Access Key must be specified.");
			else if (StringUtils.isBlank(secretKey))
		        throw DynamoMessages.createExceptionWithFlag("A Secret Key must be specified.");
			else
				return AuthScheme.IAMSecretKey;
		}
		throw ErrorFactory3.error("Please select an auth scheme in order to authenticate. Check documentation for more info.");
	}
		
	/**
	 * Maps 404 errors to not-found errors for the bucket or the node, and 403 errors
	 * to permission errors.
	 *
	 * @param node		The node the request was made for.
	 * @param ex		The exception to translate.
	 * @return			The translated exception, or the original one.
	 */
	private HttpException translateError(StorageNode node, HttpException ex) {
		// The status code comes from the whole exception, so only the first error is checked; a
		// code other than 404 or 403 returns the original exception.
		for (DataSourceException error : ex.getErrors()) {
			String statusCode = ErrorFactory.getErrorCode(ex);
			if ("404".equals(statusCode)) {
				if (StringUtils.containsText(error.getMessage(), "NoSuchBucket", false))
					return ErrorFactory3.newSpecifiedNotFoundError("bucket", bucketName, ex);
				else if (StringUtils.containsText(error.getMessage(), "NoSuchKey", false))
					return ErrorFactory3.newResourceNotFoundError(node.getAbsolutePath(), ex);
				else 
					return ErrorFactory3.newResourceNotFoundError(node.getAbsolutePath(), ex);
			}
			else if ("403".equals(statusCode)) {
				return ErrorFactory3.newPermissionDeniedError(node.getAbsolutePath(), ex);
			}
		}
		return ex;
	}
	
	/**
	 * Collects listed S3 keys and prefixes into storage nodes.
	 */
    class ObjectListingHandler implements RequestConfigurer {

		private final StorageProvider sourceType;
		private final ObjectFilterList results;
	    private String nextMarker;

		public ObjectListingHandler(StorageProvider sourceType, ObjectFilterList results) {
			this.sourceType = sourceType;
			this.results = results;
		}

		/**
		 * Collects the following data about S3 resources:
		 * <ul>
		 * <li>Absolute path of resource</li>
		 * <li>Name of the resource</li>
		 * <li>Last modified date</li>
		 * </ul>
		 */
		@Override
		public void configure(ConnectionProperties params) throws ODataException {
	        // Remember the marker of the next page, if any
	        nextMarker = params.get("rows@next");
			long lastModified = -1;
			try {
				String lastModifiedText = params.get("lastmodified");
				if (!StringUtils.isBlank(lastModifiedText))
					lastModified = DateTimeValue.parse(lastModifiedText).toMillis();
			}
			catch(Exception ex) {
			}
			String absolutePath = StringUtils.defaultIfBlank(params.get("key"), params.get("Prefix"));
			// Entries with neither key nor prefix are skipped.
			if (StringUtils.isBlank(absolutePath))
				return;
			// Paths ending in '/' are folders; the name is the last path segment
			boolean isFile = absolutePath.charAt(absolutePath.length() - 1) != '/';
			String name = isFile ? absolutePath : absolutePath.substring(0, absolutePath.length() - 1);
			int lastSeperatorIndex = name.lastIndexOf("/");
			if (lastSeperatorIndex != -1) name = name.substring(lastSeperatorIndex + 1);
			StorageNode node = new StorageNode(sourceType, absolutePath, name, isFile, lastModified);
			results.addIfMatched(node);
		}

		public ObjectFilterList getResults() {
			return results;
		}

		public String getNextMarker() {
			return nextMarker;
		}
    }
}
