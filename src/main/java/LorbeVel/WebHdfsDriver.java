package LorbeVel;

import java.util.HashMap;

/**
 * A single shared instance. Its write does nothing.
 */
class WebHdfsDriver extends StorageProvider {

	public static final WebHdfsDriver INSTANCE = new WebHdfsDriver();

	private WebHdfsDriver() {
		super("hdfs", "webhdfs://", false, false, false, false);
	}

	@Override
	public HashMap<String, String> getMetadata(final String uri) throws ODataException {
		HashMap<String, String> vars = new HashMap<String, String>();
		try {
			UrlParser url = new UrlParser(RemotePaths.encodeUrlSpaces(uri));
			String scheme = url.getScheme();
			scheme = scheme.toLowerCase();
			// A webhdfss scheme maps to https and webhdfs to http, and the path is rooted at
			// /webhdfs/v1.
			boolean secure = scheme.startsWith("webhdfss");
			String host = url.getHost();
			int port = url.getPort();
			vars.put("baseUrl", new UrlBuilder().setScheme(secure ? "https" : "http").setHost(host).setPort(port).setPathSegments(new String[]{"webhdfs", "v1"}).toString());
			RemotePaths.buildAbsolutePath(vars, url.getPath());
			return vars;
		} catch (Exception e) {
			throw Errors.newRuntimeError("The '{0}' connection string is invalid. Possible formats are: webhdfs://server:port/path or webhdfss://server:port/path", uri);
		}
	}

	@Override
	public void write(final SchemaAccess resource, final ConfigSession context, final Parameters query) throws ODataException {
	}

	@Override
	protected RequestHandler2 createStorage(final DataSession eci, final HttpResponseHandler2 cc) throws ODataException {
		return new RecursiveListing(new HttpTransport(eci, cc), eci);
	}

}
