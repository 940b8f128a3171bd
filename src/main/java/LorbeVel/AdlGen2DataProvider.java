package LorbeVel;

import java.util.Hashtable;

/**
 * The data provider for Azure Data Lake Gen2 service.
 */
public class AdlGen2DataProvider implements RequestHandler2
{
	private final DataSession session;

	private final HttpResponseHandler2 listener;

	// facility for making ADLGen2 requests
	private final RequestExecutor executor;

	// base path meaning root folder
	private final String basePath;

	public AdlGen2DataProvider(DataSession session, HttpResponseHandler2 listener) throws ODataException
	{
		this.session = session;
		if (this.session != null)
		{
			// update paths to look for the service error fault.
			StringUtils.configureErrorPaths(this.session.getProperties(),
					new String[] { "/json/error/message" },
					new String[] { "/json/error/code" });
		}
		this.listener = listener;
		this.executor = new RequestExecutor();
		// An empty base path means paths are joined onto the filesystem root.
		this.basePath = getRootFolder(session);
	}

	@Override
	public NodeStatus prepare(StorageNode node) throws ODataException
	{
		// An empty path after trimming the separator refers to the filesystem root.
		String path = PathUtils.removeTrailingSeparator(node.getAbsolutePath());
		boolean baseFolder = StringUtils.isEmpty(path);

		// modify the base path when a base path is specified as part of the connection
		String fullPath = PathUtils.joinPath(this.basePath, path);

		// append fileSystem to the url
		String fileSystem = session.getParam("ADLGen2FileSystem");
		String encodedPath = AdlGen2Paths.encodePath(fileSystem, fullPath);
		String urlStr = session.getParam("ADLGen2Domain") + encodedPath;

		String method = "HEAD";
		// For the root, artifact auth issues a GET on "/Files", and other auth modes query the
		// filesystem resource.
		if (baseFolder)
		{
			// compute server url
			if (session.getAuthMode() == SchemeType.ARTIFACT)
			{
				method = "GET";
				urlStr = urlStr + "/Files";
			}
			else
			{
				urlStr = urlStr + "?resource=filesystem";
			}
		}

		try
		{
			// perform the request to check the path
			executor.streamRequest(session, listener, urlStr, method, null);
		}
		catch (HttpErrorException e)
		{
			throw this.translateError(fullPath, fileSystem, e);
		}

		// base folder is always treated as a directory
		if (baseFolder)
		{
			return NodeStatus.directory();
		}
		else
		{
			// read the response headers
			Hashtable headers = executor.getResponseHeaders();
			// A missing header or any other resource type is reported as a file.
			if (headers != null && headers.containsKey("x-ms-resource-type") &&
					StringUtils.matchesIgnoreCase("directory", (String) headers.get("x-ms-resource-type")))
				return NodeStatus.directory();
			else
				return NodeStatus.file();
		}
	}

	@Override
	public void run(StorageNode node) throws ODataException
	{
		String fullPath = PathUtils.joinPath(this.basePath, node.getAbsolutePath());

		// append fileSystem to the url
		String fileSystem = session.getParam("ADLGen2FileSystem");
		String encodedPath = AdlGen2Paths.encodePath(fileSystem, fullPath);
		String urlStr = session.getParam("ADLGen2Domain") + encodedPath;

		try
		{
			// perform a GET request on the path
			executor.streamRequest(session, listener, urlStr, "GET", null);
		}
		catch (HttpErrorException e)
		{
			throw this.translateError(fullPath, fileSystem, e);
		}
	}

	@Override
	public ObjectFilterList query(StorageNode node) throws ODataException
	{
		String fullPath = PathUtils.joinPath(this.basePath, node.getAbsolutePath());

		AdlGen2FileLister lister = new AdlGen2FileLister(executor, session, this.basePath);
		try
		{
			return lister.listFiles(fullPath);
		}
		catch (HttpErrorException e)
		{
			throw this.translateError(fullPath, session.getParam("ADLGen2FileSystem"), e);
		}
		catch (ConnectorException e)
		{
			throw e instanceof ODataException ? (ODataException) e : ExceptionWrapper.wrap(e);
		}
	}

	@Override
	public void close()
	{
		// close aborts the listener and flushes the executor, while reset finishes the listener
		// and releases the executor.
		if (this.listener != null)
		{
			this.listener.abort();
		}
		this.executor.interrupt();
	}

	@Override
	public void reset()
	{
		if (this.listener != null)
		{
			this.listener.finish();
		}
		this.executor.close();
	}

	/**
	 * Returns the last segment of the connection uri as base path for artifact
	 * connections, otherwise an empty string.
	 *
	 * @return basePath
	 */
	private String getRootFolder(DataSession session)
	{
		String basePath;
		if (session != null && (session.getAuthMode() == SchemeType.ARTIFACT))
		{
			// Takes the last segment of the first two path levels of the uri. For example,
			// "ws/item" gives "item", and no segments gives "".
			String oauid = PathUtils.getPathPrefix(session.getUri(), null, 2);
			String[] parts = StringUtils.split(oauid, true, "/", true);

			basePath = (parts.length == 0) ? "" : parts[parts.length - 1];
		}
		else
		{
			basePath = "";
		}

		return basePath;
	}

	/**
	 * Translate the error received in case of file or folder not found.
	 *
	 * @param resource
	 * @param fsName
	 * @param e
	 * @return the updated error
	 */
	private HttpErrorException translateError(String resource, String fsName, HttpErrorException e)
	{
		String httpResponse = ErrorFactory2.getStatusCode(e);
		// Only 404 responses are translated. The message text decides between path, filesystem and
		// artifact. An unmatched 404 becomes a resource-not-found error.
		if ("404".equals(httpResponse))
		{
			String originalMessage = e.getMessage();
			if (StringUtils.containsIgnoreCase(originalMessage, "PathNotFound", false)
					|| StringUtils.contains(originalMessage, "The specified path does not exist", false)
					|| StringUtils.contains(originalMessage, "The specified blob does not exist", false))
			{
				return Errors.newResourceNotFoundError(resource, e);
			}
			else if (StringUtils.containsIgnoreCase(originalMessage, "FilesystemNotFound", false)
					|| StringUtils.contains(originalMessage, "The specified filesystem does not exist", false))
			{
				return Errors.newSpecifiedNotFoundError("filesystem", fsName, e);
			}
			else if (session.getAuthMode() == SchemeType.ARTIFACT && StringUtils.containsIgnoreCase(originalMessage,
					"ArtifactNotFound", false))
			{
				int index = resource.indexOf("/");
				// The artifact is the first path segment. With no slash, or a slash at index 0,
				// the whole resource is used.
				String artifact = (index > 0) ? resource.substring(0, index) : resource;
				return Errors.newSpecifiedNotFoundError("artifact", artifact, e);
			}
			return Errors.newResourceNotFoundError(resource, e);
		}
		else
		{
			return e;
		}
	}
}
