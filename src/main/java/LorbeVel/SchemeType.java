package LorbeVel;

import java.util.HashMap;

/**
 * The known storage providers, looked up by type name or matched by URI scheme.
 */
public final class SchemeType {
	/**
	 * A provider whose storage is built by a factory; its paths are split like other remote
	 * paths and it needs no authorization of its own.
	 */
	private static class Provider extends StorageProvider {
		interface Factory {
			RequestHandler2 create(DataSession session, HttpResponseHandler2 handler) throws ODataException;
		}

		private final Factory factory;

		Provider(String type, String uriScheme, boolean supportsEmptyStringDirectories, Factory factory) {
			super(type, uriScheme, false, false, supportsEmptyStringDirectories, false);
			this.factory = factory;
		}

		@Override
		public HashMap<String, String> getMetadata(String configName) throws ODataException {
			if (this == LOCAL) {
				HashMap<String, String> meta = new HashMap<String, String>();
				// a local path keeps its leading '/' (buildAbsolutePath drops it, for remote paths)
				meta.put("cdata_internal_absolute_path", configName.startsWith(getUriScheme())
						? configName.substring(getUriScheme().length()) : configName);
				return meta;
			}
			if (this == S3_CUSTOM)
				return S3Protocol.INSTANCE.getMetadata(configName);
			return RemotePaths.parseConnectionString(this, configName);
		}

		@Override
		public void write(SchemaAccess localSchema, ConfigSession conn, Parameters response) throws ODataException {
			// These providers take their credentials from the connection properties as they are;
			// Azure blobs read them as the account, key and signature settings.
			if (this == AZURE_BLOB)
				PathUtils.applyAzureSettings(response, localSchema);
		}

		@Override
		protected RequestHandler2 createStorage(DataSession conn, HttpResponseHandler2 response) throws ODataException {
			if (factory == null)
				throw ErrorFactory3.newRuntimeError("The storage type {0} can not be opened.", new Object[] { getType() });
			return factory.create(conn, response);
		}
	}

	public static final StorageProvider LOCAL = new Provider("local", "file://", false, LocalFileSource::new);
	public static final StorageProvider FILE = LOCAL;
	public static final StorageProvider LOCAL_FILE = LOCAL;
	public static final StorageProvider DEFAULT = LOCAL;
	public static final StorageProvider UNKNOWN = UnsupportedStorage.INSTANCE;
	/** A URI that could not be resolved to a location. */
	public static final StorageProvider UNRESOLVED = new Provider("unresolved", "", false, null);
	/** A URI relative to the folder of the current script. */
	public static final StorageProvider RELATIVE = new Provider("relative", "", false, null);
	public static final StorageProvider HTTP = HttpAwsAuthScheme.INSTANCE;
	public static final StorageProvider HTTPS = AzureHttpsProtocol.INSTANCE;
	public static final StorageProvider S3 = S3Protocol.INSTANCE;
	/** S3 reached through a custom (non-AWS) endpoint; it is handled by the S3 provider. */
	public static final StorageProvider S3_CUSTOM = new Provider("s3 custom", S3Protocol.INSTANCE.getUriScheme(), true,
			(session, handler) -> S3Protocol.INSTANCE.createStorage(session, handler));
	public static final StorageProvider ABFS = AzureDataLakeProtocol.INSTANCE;
	public static final StorageProvider ABFSS = AzureDataLakeGen2Protocol.INSTANCE;
	/** Data lake storage reached through an artifact (workspace item) path. */
	public static final StorageProvider ARTIFACT = OneLakeConnector.INSTANCE;
	public static final StorageProvider AZURE_BLOB = new Provider("azure blob storage", "azureblob://", false,
			BlobFileSystem::new);
	public static final StorageProvider AZURE_FILE = new Provider("azure file", "azurefile://", false,
			AzureFileShareClient::new);
	public static final StorageProvider SHAREPOINT = SharepointSoapProvider.INSTANCE;

	/** Every provider a URI can name, in the order their schemes are tried. */
	private static final StorageProvider[] ALL = new StorageProvider[] {
			LOCAL, HTTP, HTTPS, S3, ABFS, ABFSS, AZURE_BLOB, AZURE_FILE, SHAREPOINT,
			SharePointGraphProvider.INSTANCE, SharePointRestProvider.INSTANCE, BoxProvider.INSTANCE,
			DropboxProvider.INSTANCE, FtpProtocol.INSTANCE, FtpsProtocol.INSTANCE, SftpProtocol.INSTANCE,
			GoogleCloudStorage.INSTANCE,
			GoogleDriveStorage.INSTANCE, IbmObjectStorageSource.INSTANCE, OneDriveProtocol.INSTANCE,
			OneLakeConnector.INSTANCE, OracleCloudStorageProvider.INSTANCE, WebHdfsDriver.INSTANCE,
			SecureHdfsStorage.INSTANCE };

	private SchemeType() {
	}

	public static StorageProvider[] all() {
		return ALL.clone();
	}

	/**
	 * The provider with the given (normalized) type name, or null when there is none.
	 */
	public static StorageProvider fromName(String name) {
		if (name == null)
			return null;
		for (StorageProvider p : ALL) {
			if (name.equals(p.getType()))
				return p;
		}
		if (name.equals(S3_CUSTOM.getType()))
			return S3_CUSTOM;
		return null;
	}
}
