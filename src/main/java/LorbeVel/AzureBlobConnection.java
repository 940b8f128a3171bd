package LorbeVel;

import java.util.ArrayList;

/**
 * Connection to Azure Blob Storage; the constructor forwards session settings as component
 * options, then applies endpoint, credentials, logging, proxy, firewall and SSL in that order.
 */
class AzureBlobConnection extends BlobStorageClient implements ConnectionConfigurer.OptionSetter, ConnectionConfigurer.FirewallConfigurator, ConnectionConfigurer.ProxyConfigurator, ConnectionConfigurer.SslConfigurator {
	private final Logger4 config;
	private final DataSession settings;
	private final ArrayList<String> extraSettings;
	private final ResponseDataWriter uploader;
	private final String mimeType;
	private EventSink listener;
	private NoOpListener2 statusListener;
	private boolean oauthEnabled;

	public AzureBlobConnection(DataSession settings) throws ODataException {
		super(null, settings);
		// The session is released before any settings are read from it.
		settings.release();
		this.settings = settings;
		this.config = settings.getPool();
		this.uploader = new ResponseDataWriter(this, settings);
		// Holds the values that logSensitive receives when no event listener is registered.
		this.extraSettings = ConnectionConfigurer.getSensitiveUrlParams(settings);
		this.mimeType = settings.getProperty("FileMimeType");
		this.addOption("FollowRedirects=1");
		// Keep-alive is on unless UseHTTPKeepAlive is set to a false value.
		this.addOption("KeepAlive=" + StringUtils.formatBoolean(StringUtils.toBoolean(settings.getConnectionProperty("UseHTTPKeepAlive"), true)));
		this.addOption("SimpleUploadLimit=-1");

		// Every session parameter except the excluded names is copied as "name=value", with a
		// missing value sent as an empty string.
		for (String name : settings.getParamNames()) {
			if (this.isPassThroughSetting(name)) {
				this.addOption(name + "=" + settings.getParamOrDefault(name, ""));
			}
		}

		// Defaults to 60 when the Timeout property is absent.
		this.addOption("Timeout=" + settings.getIntProperty("Timeout", 60));
		this.addOption("TransferredDataLimit=" + 10000000);
		// Endpoint and credentials are set after the pass-through loop, so they replace any
		// forwarded option of the same name.
		configureEndpoint(this, settings);
		configureAuth(this, settings);
		ConnectionConfigurer.applyLogSettings(this, settings);
		ConnectionConfigurer.applyProxySettings(this, settings);
		ConnectionConfigurer.applyFirewall(this, settings);
		ConnectionConfigurer.applySslSettings(this, settings);
	}

	/**
	 * One object may implement both listener interfaces and is then stored in both roles; a later
	 * call replaces the earlier listener.
	 */
	public void registerListener(Object listener) {
		if (listener instanceof EventSink) {
			this.listener = (EventSink)listener;
			super.addEventListener((EventSink)listener);
		}

		if (listener instanceof NoOpListener2) {
			this.statusListener = (NoOpListener2)listener;
		}
	}

	@Override
	public void onError(int level, String id, String message) {
		if (this.listener != null) {
			this.listener.onError(level, id, message);
		} else {
			ConnectionConfigurer.logSensitive(this.settings, this.extraSettings, this.config, level, id, message);
		}
	}

	@Override
	public void onCode(int statusCode) {
		String statusLine;
		try {
			if (this.statusListener != null) {
				statusLine = this.addOption("StatusLine");
				if (!StringUtils.isNullOrEmpty(statusLine)) {
					// For "HTTP/1.1 404 The specified blob does not exist." the version is
					// "HTTP/1.1", the code 404 and the reason the remaining words joined by
					// spaces.
					String[] tokens = StringUtils.split(statusLine, false, ' ', false);
					String httpVersion = tokens[0];
					int code = StringUtils.parseInteger(tokens[1]);
					String reason = StringUtils.join(" ", tokens, 2, tokens.length);
					this.statusListener.onHttpStatus(httpVersion, code, reason);
				}
			}
		} catch (Exception ignored) {
		}

		if (this.listener != null) {
			this.listener.onCode(statusCode);
		}

	}

	@Override
	public String addOption(String spec) throws ODataException {
		try {
			return super.getOption(spec);
		} catch (Exception exception) {
			throw ErrorFactory2.wrap((Throwable)exception);
		}
	}

	/** The number of blobs the last listing (or property request) found. */
	public int getBlobCount() {
		return getBlobs().size();
	}

	public String getBlobName(int index) {
		return ((BlobInfo)getBlobs().get(index)).getName();
	}

	public String getLastModifiedText(int index) {
		return ((BlobInfo)getBlobs().get(index)).getLastModified();
	}

	public String getCreatedText(int index) {
		return ((BlobInfo)getBlobs().get(index)).getCreationTime();
	}

	public long getLengthAt(int index) {
		return ((BlobInfo)getBlobs().get(index)).getContentLength();
	}

	public int getPrefixCount() throws ODataException {
		// Returns 0 when the component reports nothing that converts to an integer.
		return StringUtils.toInt(this.addOption("PrefixCount"), 0);
	}

	@Override
	public void write(byte[] buffer, String pathName, String targetPath, String contentType, boolean[] flags) {
		this.uploader.write(buffer, pathName, targetPath, contentType, flags);
	}

	/**
	 * The data of a download goes to the status listener (the response handler of the request) as
	 * a block of the response body, besides the component's own listeners.
	 */
	@Override
	public void onData(int direction, long transferred, int percent, byte[] data) {
		if (this.statusListener != null) {
			this.statusListener.onBlock(direction, null, null, transferred, percent, data, new boolean[1]);
			this.statusListener.onTransferEnd(direction, null, null);
		}
		super.onData(direction, transferred, percent, data);
	}

	@Override
	public void setServerCertEncoded(int index, String type, String content, String unused) throws ODataException {
		super.setServerCert(index, type, content, unused);
	}

	/**
	 * Credentials are checked in a fixed order: access key, then shared access signature, then
	 * OAuth token. The first branch that applies wins.
	 */
	private static void configureAuth(AzureBlobConnection conn, DataSession settings) throws ODataException {
		// The "user" property is used when "account" is not set.
		String account = settings.getPropertyOrDefault("account", settings.getProperty("user"));
		String accessKey = settings.getProperty("accesskey");
		String signature = settings.getProperty("AzureSharedAccessSignature");
		String oauthToken = settings.getProperty("token");
		String authScheme = settings.getProperty("authscheme");
		if (StringUtils.isNullOrEmpty(account)) {
			throw ErrorFactory3.newRuntimeError("AzureStorageAccount is required to connect to Azure Blob Storage.");
		} else {
			conn.setAccount(account);
			// The scheme name is matched against the known schemes, passing true for the final
			// flag.
			boolean isExplicitAuth = StringUtils.contains(new String[]{"AzureAD", "AzureServicePrincipal", "AzureServicePrincipalCert", "AzureStorageSAS", "AccessKey"}, authScheme, true);
			if (CloudEndpoints.needsConsent(isExplicitAuth, "AccessKey", authScheme, accessKey)) {
				CloudEndpoints.requireValue(accessKey, "AzureAccessKey");

				try {
					// Decoding only validates the key; the original string, not the decoded bytes,
					// is handed to the component.
					StringUtils.decodeBase64(accessKey);
					conn.setAccessKey(accessKey);
				} catch (Exception ex) {
					throw ErrorFactory2.wrap(ex, ErrorFactory3.buildMessage("The provided AzureAccessKey is not a valid Base-64 string. {0}", StringUtils.getErrorMessage(ex)));
				}
			} else if (CloudEndpoints.needsConsent(isExplicitAuth, "AzureStorageSAS", authScheme, signature)) {
				CloudEndpoints.requireValue(signature, "SharedAccessSignature");
				conn.addOption("SharedAccessSignature=" + signature);
			} else {
				// Reached when neither key nor signature applies; with no usable token, the error
				// lists all three accepted credentials.
				if (!CloudEndpoints.needsConsentForScopes(isExplicitAuth, new String[]{"AzureAD", "AzureServicePrincipal", "AzureServicePrincipalCert"}, authScheme, oauthToken)) {
					throw ErrorFactory3.newRuntimeError("One of the following properties is required to authenticate with Azure Blob Storage: \r\nAzureAccessKey\r\nAzureSharedAccessSignature\r\nOAuthAccessToken");
				}

				CloudEndpoints.requireValue(oauthToken, "OAuthAccessToken");
				conn.setAuthorization("Bearer " + oauthToken);
				// Lets handleError report authentication failures as OAuth errors.
				conn.oauthEnabled = true;
			}

		}
	}

	private static void configureEndpoint(AzureBlobConnection conn, DataSession settings) throws ODataException {
		String env = settings.getProperty("AzureEnvironment");
		// A StorageBaseURL (not passed through as an option) is the whole endpoint of the account
		conn.addOption("Endpoint=" + StringUtils.defaultIfEmpty(settings.getProperty("StorageBaseURL"), CloudEndpoints.storageDomainSuffix(env)));
	}

	// Settings handled elsewhere are not forwarded as raw component options.
	private boolean isPassThroughSetting(String name) {
		return !StringUtils.contains(new String[]{"AccessKey", "SecretKey", "RemotePath", "User", "Password", "URL", "StorageBaseURL", "RemoteFile", "cdata_internal_absolute_path"}, name, true);
	}

	public void handleError(String context, Exception ex) throws ODataException {
		// The OAuth category is used only when a bearer token was configured and the message
		// contains this authentication text; every other error goes through translateError.
		if (this.oauthEnabled && StringUtils.containsText(StringUtils.getErrorMessage(ex), "Server failed to authenticate the request", true)) {
			throw ErrorFactory2.wrapWithDetails(DataSourceException.builder(ex).category(ErrorCategory.OAUTH).build(), ex);
		} else {
			throw this.translateError(context, ex);
		}
	}

	/**
	 * Maps storage error text to specific errors: missing container, missing blob, or a 403 caused
	 * by a permission mismatch; anything else is wrapped unchanged.
	 */
	private ODataException translateError(String context, Exception ex) {
		String message = StringUtils.getErrorMessage(ex);
		if (StringUtils.containsWord(message, "ContainerNotFound", true)) {
			return ErrorFactory3.newSpecifiedNotFoundError("container", this.getContainerName(), ex);
		} else if (StringUtils.containsWord(message, "BlobNotFound", true)) {
			return ErrorFactory3.newResourceNotFoundError(context, ex);
		} else {
			return StringUtils.textEquals(ErrorFactory2.getErrorCode(ErrorFactory2.wrap((Throwable)ex)), "403") && (StringUtils.containsText(message, "AuthorizationPermissionMismatch", false) || StringUtils.containsText(message, "InsufficientAccountPermissions", false)) ? ErrorFactory3.newPermissionDeniedError(context, ex) : ErrorFactory2.wrap((Throwable)ex);
		}
	}
}
