package LorbeVel;

/**
 * Reads a Hadoop file system through its WebHDFS REST API: GETFILESTATUS tells a file from a
 * directory, LISTSTATUS lists a directory and OPEN streams a file to the response handler. The
 * requests go to the "baseUrl" of the connection string (http(s)://host:port/webhdfs/v1) with the
 * node's path; with simple authentication the user is sent as user.name.
 */
class HttpTransport implements RequestHandler2 {

	private final DataSession session;
	private final HttpResponseHandler2 listener;
	private HttpRequestExecutor executor;

	HttpTransport(DataSession session, HttpResponseHandler2 listener) {
		this.session = session;
		this.listener = listener;
	}

	@Override
	public NodeStatus prepare(StorageNode node) throws ODataException {
		DocumentReader json = new DocumentReader(null, null);
		try {
			json.setInput(fetch(node, "GETFILESTATUS"));
		} catch (HttpException e) {
			if ("404".equals(ErrorFactory2.getErrorCode(e))) {
				return NodeStatus.notFound();
			}
			throw e;
		}
		json.setXPath("/json/FileStatus/type");
		return StringUtils.equalsIgnoreCase(json.getText(), "DIRECTORY") ? NodeStatus.directory() : NodeStatus.file();
	}

	@Override
	public void run(StorageNode node) throws ODataException {
		HttpRequest request = newRequest(node, "OPEN");
		executor = new HttpRequestExecutor(request);
		executor.setListener(listener);
		try {
			executor.sendRequest("GET");
		} catch (HttpException e) {
			throw notFound(node, e);
		}
	}

	/** The entries of the directory node (or the file node itself) that pass the file filters. */
	@Override
	public ObjectFilterList query(StorageNode node) throws ODataException {
		ObjectFilterList entries = RemotePaths.readFileFilter(session);
		DocumentReader json = new DocumentReader(null, null);
		json.setInput(fetch(node, "LISTSTATUS"));
		String dir = node.getAbsolutePath() == null ? "/" : node.getAbsolutePath();
		for (int i = 1; json.hasPath("/json/FileStatuses/FileStatus/[" + i + "]"); i++) {
			String entry = "/json/FileStatuses/FileStatus/[" + i + "]";
			json.setXPath(entry + "/pathSuffix");
			String name = json.getText();
			json.setXPath(entry + "/type");
			boolean isFile = !StringUtils.equalsIgnoreCase(json.getText(), "DIRECTORY");
			json.setXPath(entry + "/modificationTime");
			long modified = StringUtils.toLong(json.getText(), -1L);
			// A file listed by its own path has an empty suffix.
			String path = StringUtils.isNullOrEmpty(name) ? dir : PathUtils.joinPath(dir, name);
			if (StringUtils.isNullOrEmpty(name)) {
				name = StringUtils.getFileName(dir);
			}
			entries.addIfMatched(new StorageNode(session.getAuthMode(), path, name, isFile, modified));
		}
		return entries;
	}

	@Override
	public void close() {
		if (listener != null) {
			listener.abort();
		}
		if (executor != null) {
			executor.close();
		}
	}

	@Override
	public void reset() {
		if (listener != null) {
			listener.finish();
		}
		if (executor != null) {
			executor.releaseResources();
		}
	}

	/** The JSON answer of operation op on the node. */
	private String fetch(StorageNode node, String op) throws ODataException {
		HttpRequest request = newRequest(node, op);
		ResponseBuffer buffer = new ResponseBuffer();
		executor = new HttpRequestExecutor(request);
		executor.setListener(buffer);
		try {
			executor.sendRequest("GET");
		} catch (HttpException e) {
			if ("GETFILESTATUS".equals(op)) {
				throw e;
			}
			throw notFound(node, e);
		}
		return buffer.getContent();
	}

	private HttpRequest newRequest(StorageNode node, String op) throws ODataException {
		HttpRequest request = new HttpRequest(session.getProperties(), session.getPool());
		String path = node.getAbsolutePath() == null ? "/" : node.getAbsolutePath();
		StringBuilder url = new StringBuilder(StringUtils.trimPath(session.getParamOrDefault("baseUrl", "")));
		url.append(path.startsWith("/") ? "" : "/").append(StringUtils.encodePath(path)).append("?op=").append(op);
		String user = session.getProperty("user");
		String scheme = session.getProperty("authscheme");
		if (!StringUtils.isNullOrEmpty(user) && !StringUtils.equalsIgnoreCase(scheme, "NEGOTIATE")
				&& !StringUtils.equalsIgnoreCase(scheme, "KERBEROS")) {
			url.append("&user.name=").append(StringUtils.urlEncode(user));
		}
		request.setUrl(url.toString());
		request.addErrorMessagePath("/json/RemoteException/message");
		return request;
	}

	private static HttpException notFound(StorageNode node, HttpException e) {
		if ("404".equals(ErrorFactory2.getErrorCode(e))) {
			return Errors.newResourceNotFoundError(node.getAbsolutePath(), e);
		}
		return e;
	}
}
