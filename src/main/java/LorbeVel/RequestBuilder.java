package LorbeVel;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Gathers request settings from a session and turns a base URL, a path and query parameters into a
 * request URL.
 */
public class RequestBuilder {
	private String baseUrl;
	private String blockSize;
	private String content;
	private String createParent;
	private String destination;
	List<NamedPair> params = new ArrayList<NamedPair>();
	private String encoding;
	private String filePath;
	private InputStream inputStream;
	FileOperationNames.Operation handler;
	private String group;
	private String newLength;
	private String oldSnapshotName;
	private OutputStream outputStream;
	private String overwrite;
	private String owner;
	private String path;
	private String permission;
	private String recursive;
	private String snapshotName;
	private String sources;
	private String user;
	private String writeToFile;
	private String offset;
	private String length;
	private String bufferSize;

	/**
	 * Every property is read as a raw string; unset ones stay as returned, except Encoding, which
	 * falls back to "NONE" when empty.
	 */
	public void load(ConfigSession context, FileOperationNames.Operation handler)
			throws ODataException {
		this.handler = handler;
		this.baseUrl = context.getProperty("baseurl");
		this.blockSize = context.getProperty("BlockSize");
		this.content = context.getProperty("Content");
		this.createParent = context.getProperty("CreateParent");
		this.destination = context.getProperty("Destination");
		this.encoding = StringUtils.defaultIfEmpty(context.getProperty("Encoding"), "NONE");
		this.filePath = context.getProperty("FilePath");
		this.outputStream = (OutputStream) context.getObject("stream:FileStream");
		this.group = context.getProperty("Group");
		this.newLength = context.getProperty("NewLength");
		this.oldSnapshotName = context.getProperty("OldSnapshotName");
		this.overwrite = context.getProperty("Overwrite");
		this.owner = context.getProperty("Owner");
		this.path = context.getProperty("Path");
		this.permission = context.getProperty("Permission");
		this.recursive = context.getProperty("Recursive");
		this.snapshotName = context.getProperty("SnapshotName");
		this.sources = context.getProperty("Sources");
		this.inputStream = (InputStream) context.getObject("stream:Stream");
		this.user = context.getProperty("User");
		this.writeToFile = context.getProperty("WriteToFile");
		this.offset = context.getProperty("Offset");
		this.length = context.getProperty("Length");
		this.bufferSize = context.getProperty("BufferSize");
	}

	public String getUrl() {
		return buildUrl(this.baseUrl, this.path, this.params);
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	/**
	 * Static so callers can build a URL without an instance. An empty path adds nothing, so the
	 * result is the base URL plus any query string.
	 */
	public static String buildUrl(String baseUrl, String path,
			List<NamedPair> queryParams) {
		String url = baseUrl;

		if (!StringUtils.isNullOrEmpty(path)) {
			path = StringUtils.normalize(path);
			// Normalizing can change the separator, so the normalized form of "/" is mapped back
			// to a plain slash before the slash checks below.
			path = path.replace(StringUtils.normalize("/"), "/");
		}

		// Surround the path with slashes.
		if (!StringUtils.isNullOrEmpty(path)) {
			// Example: path "a/b" becomes "/a/b/"; path "/a/" is appended unchanged.
			url += ((path.startsWith("/")) ? "" : "/") + path
					+ ((path.endsWith("/")) ? "" : "/");
		}

		// A null or empty parameter list leaves no query string at all.
		if ((queryParams != null) && (queryParams.size() != 0)) {
			url += ConfigLoader.buildQueryString(queryParams, true);
		}

		return url;
	}

	public static void addParam(List<NamedPair> queryParams, String name,
			String value) {
		// Null or empty values are dropped, so optional settings never produce an empty query
		// parameter.
		if (!StringUtils.isNullOrEmpty(value)) {
			queryParams.add(new NamedPair(name, value));
		}
	}

	public void addParams(String[] key, String[] values) {
		// The "op" parameter is always added first; key and values must be the same length or the
		// loop runs past values.
		addParam(params, "op", FileOperationNames.nameOf(handler));
		for (int i = 0; i < key.length; i++) {
			addParam(params, key[i], values[i]);
		}
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getUser() {
		return this.user;
	}
}
