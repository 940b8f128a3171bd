package LorbeVel;

/**
 * Maps a storage path onto one Azure file share: the leading segment selects the share and the
 * rest is the path inside it.
 */
public class AzureFileShareClient implements RequestHandler2 {
	// #region Fields

	private ResponseHandler client;
	private final DataSession settings;
	private final HttpResponseHandler2 session;

	// #endregion

	// #region Constructors

	public AzureFileShareClient(DataSession settings, HttpResponseHandler2 session) throws ODataException {
		this.settings = settings;
		this.session = session;

		// The client must exist before any handler method runs, because every one dereferences it
		// without a check.
		this.configure(settings);
	}

	// #endregion

	// #region RequestHandler2 Implementation

	@SuppressWarnings("null")
	@Override
	public NodeStatus prepare(StorageNode node) throws ODataException {
		String key = node.getAbsolutePath();
		// The share name is resolved from the absolute path, so the remainder after its length is
		// the path inside the share.
		String path = PathUtils.getPath(key, settings.getConnection());
		if (StringUtils.isNullOrEmpty(path))
			throw ErrorFactory3.newError("File share must be specified.");

		client.setShare(path);

		// With "/share/dir/a.txt" and share "/share", the substring is "/dir/a.txt" and stripping
		// gives "dir/a.txt".
		String relativePath = StringUtils.stripLeading(key.substring(path.length()), '/');
		// An empty remainder means the node is the share itself, so only the share's existence is
		// checked and it reports as a directory.
		if (StringUtils.isNullOrEmpty(relativePath)) {
			try {
				client.getShareProperties();
			} catch (Exception ex) {
				if (ex instanceof RuntimeCryptoException) {
					ErrorLogger.log(ex);
				}
				throw translateError(node.getAbsolutePath(), ex);
			}
			return NodeStatus.directory();
		}

		// A file lookup is tried first; a directory lookup follows only when the file is not
		// found.
		try {
			client.getFileProperties(relativePath);
			return NodeStatus.file();
		} catch (Exception ex) {
			if (ex instanceof RuntimeCryptoException) {
				ErrorLogger.log(ex);
			}

			ODataException error = translateError(key, ex);
			// Not found as a file: retry the path as a directory
			if (error instanceof HttpException && ((HttpException)error).getCode() == 524290) {
				try {
					client.getDirectoryProperties(relativePath);
					return NodeStatus.directory();
				} catch (Exception ex2) {
					if (ex2 instanceof RuntimeCryptoException) {
						ErrorLogger.log(ex2);
					}

					throw translateError(key, ex2);
				}
			} else
				throw error;
		}
	}

	@SuppressWarnings("null")
	@Override
	public void run(StorageNode node) throws ODataException {
		String key = node.getAbsolutePath();
		String path = PathUtils.getPath(key, settings.getConnection());
		if (StringUtils.isNullOrEmpty(path))
			throw ErrorFactory3.newError("Could not find Azure file share!");

		String resourcePath = StringUtils.stripLeading(key.substring(path.length()), '/');
		// An empty resource path is rejected so the share itself is never passed to deleteFile.
		if( StringUtils.isNullOrEmpty(resourcePath))
			throw ErrorFactory3.newError("Could not find resource path!");

		client.setShare(path);
		// The listener is attached only for deletion; prepare and query run without it.
		client.setListener(session);

		try {
			client.deleteFile(resourcePath);
		} catch (Exception ex) {
			if (ex instanceof RuntimeCryptoException) {
				ErrorLogger.log(ex);
			}

			throw translateError(key, ex);
		}
	}

	@SuppressWarnings("null")
	@Override
	public ObjectFilterList query(StorageNode node) throws ODataException {
		String key = node.getAbsolutePath();
		String path = PathUtils.getPath(key, settings.getConnection());
		if (StringUtils.isNullOrEmpty(path))
			throw ErrorFactory3.newError("Could not find Azure file share!");

		// The prefix can be empty, which lists the share root.
		String prefix = StringUtils.stripLeading(key.substring(path.length()), '/');

		client.setShare(path);
		// Child paths are built as key + name, so the key needs exactly one trailing slash.
		if (!key.endsWith("/")) {
			key += "/";
		}

		ObjectFilterList list = RemotePaths.readFileFilter(settings);
		try {
			// Paging continues while the client reports a next marker; an empty or null marker
			// ends the loop.
			do {
				client.listItems(prefix);

				for (int i = 0; i < client.getItemCount(); i++) {
					String name = client.getItemName(i);
					// Entries with no name are skipped instead of producing a node whose path
					// equals the parent.
					if (StringUtils.isNullOrEmpty(name)) {
						continue;
					}

					// -1 marks an entry whose timestamp value is empty.
					long timestamp = -1;
					if (!StringUtils.isNullOrEmpty(client.getItemValue(i))) {
						timestamp = DateTimeValue.parse(client.getItemValue(i)).toEpochMillis();
					}

					list.addIfMatched(
							new StorageNode(settings.getAuthMode(), key + name, name, client.getItemFlags(i) == 0, timestamp));
				}
			} while (!StringUtils.isNullOrEmpty(client.getNextMarker()));

			return list;
		} catch (Exception ex) {
			// Unlike the other handlers, every listing failure is logged, not only crypto
			// exceptions.
			ErrorLogger.log(ex);
			RemotePaths.logError(settings.getPool(), ex);
			throw translateError(node.getAbsolutePath(), ex);
		}
	}

	@Override
	public void close() {
		// close aborts the listener, whereas reset finishes it; the connection is closed or just
		// disconnected to match.
		if (session != null)
			session.abort();

		try {
			client.closeConnection();
		} catch (RuntimeCryptoException ex) {
			ErrorLogger.logQuietly(ex);
		}
	}

	@Override
	public void reset() {
		if (session != null)
			session.finish();

		try {
			client.disconnect();
		} catch (RuntimeCryptoException ex) {
			ErrorLogger.logQuietly(ex);
		}
	}

	// #endregion

	// #region Helper Methods

	private void configure(DataSession settings) throws ODataException {
		this.client = new ResponseHandler(settings);

		client.addOption("FollowRedirects=1");
		// The timeout falls back to 60 when the property is missing or not an integer.
		client.setTimeout(StringUtils.toInt(settings.getConnectionProperty("Timeout"), 60));
		client.addOption("KeepAlive=" +
				StringUtils.toFlag(StringUtils.toBoolean(settings.getConnectionProperty("UseHTTPKeepAlive"), true)));
		client.addOption("TransferredDataLimit=10000000");

		String scheme = settings.getConnectionProperty("authscheme");
		String accountName = settings.getConnectionProperty("AzureStorageAccount");
		String accessKey = settings.getConnectionProperty("AzureAccessKey");
		String sas = settings.getConnectionProperty("AzureSharedAccessSignature");
		boolean withBearer = false;

		// Naming either scheme explicitly sets withBearer, which forces that specific credential
		// path below.
		if (StringUtils.matchesAny(new String[] { "AzureStorageSAS", "AccessKey" }, scheme,
				true)) {
			withBearer = true;
		}

		if (StringUtils.isNullOrEmpty(accountName)) {
			throw ErrorFactory3.newRuntimeError("AzureStorageAccount is required to connect to Azure File Storage.");
		}

		client.setAccount(accountName);

		// 1. Access Key
		if (CloudEndpoints.needsConsent(withBearer, "AccessKey", scheme, accessKey)) {

			// Access Key is REQUIRED
			CloudEndpoints.requireValue(accessKey, "AzureAccessKey");

			// The key is only decoded to validate it; the original string is what the client
			// receives.
			try {
				StringUtils.decodeBase64(accessKey);
			} catch (Exception ex) {
				throw ExceptionWrapper.wrap(ex,
						ErrorFactory3.buildMessage("The provided AzureAccessKey is not a valid Base-64 string. {0}",
								StringUtils.messageOf(ex)));
			}

			client.setAccessKey(accessKey);

		}

		// 2. Shared Access Signature
		else if (CloudEndpoints.needsConsent(withBearer, "AzureStorageSAS", scheme, sas)) {

			// Shared Access Signature is REQUIRED
			CloudEndpoints.requireValue(sas, "AzureSharedAccessSignature");
			client.addOption("SharedAccessSignature=" + sas);

		}

		else {
			// Reached when neither credential applies, so a connection is never configured without
			// authentication.
			throw ErrorFactory3.newRuntimeError("One of the following properties is required to authenticate with Azure Blob Storage: \r\nAzureAccessKey\r\nAzureSharedAccessSignature");
		}

		// The endpoint is set after authentication, so a missing credential fails before the
		// environment is looked up.
		applyEndpoint(client, settings);

		ConnectionConfigurer.applyLogSettings(client, settings);
		ConnectionConfigurer.applyProxySettings(client, settings);
		ConnectionConfigurer.applyFirewall(client, settings);
		ConnectionConfigurer.applySslSettings(client, settings);
	}

	private static void applyEndpoint(ResponseHandler client, DataSession settings) throws ODataException {
		String cloud = settings.getProperty("AzureEnvironment");
		String value = CloudEndpoints.storageDomainSuffix(cloud);
		client.addOption("Endpoint=" + value);
	}

	// #endregion

	@SuppressWarnings("null")
	private ODataException translateError(String fullPath, Exception e) {
		// Errors are classified by substrings of the message, matched case-insensitively, so
		// message text drives which error type is returned.
		String errorCode = StringUtils.messageOf(e);

		if (StringUtils.containsText(errorCode, "ResourceNotFound", false)
				|| StringUtils.containsText(errorCode, "ParentNotFound", false)) {
			return ErrorFactory3.newResourceNotFoundError(fullPath, e);
		}

		else if (StringUtils.containsText(errorCode, "ShareNotFound", false)) {
			// The share name comes from the client, so it reflects the last setShare call.
			return ErrorFactory3.newSpecifiedNotFoundError("share", client.getShareName(), e);
		}

		else if (StringUtils.containsText(errorCode, "AuthorizationPermissionMismatch", false)
				|| StringUtils.containsText(errorCode, "InsufficientAccountPermissions", false))
			return ExceptionWrapper.wrapRetryable(e).setRetryable(false);

		else
			return ExceptionWrapper.wrap(e);
	}
}
