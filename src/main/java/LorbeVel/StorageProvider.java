package LorbeVel;

import java.util.HashMap;

/**
 * Base class for storages.
 */
public abstract class StorageProvider
{
	private final String type;
	private final String uriScheme;
	private final boolean supportsResumableRead;
	private final boolean isStreamStorage;
	private final boolean supportsEmptyStringDirectories;
	private final boolean logTransferBytes;

	/**
	 * Create new Storage object
	 * @param type - storage type, normalized
	 * @param uriScheme - URI scheme of this storage
	 * @param supportsResumableRead - does this storage support resumable reads
	 * @param isStreamStorage - is this a stream storage
	 * @param supportsEmptyStringDirectories - does storage support empty string directories
	 * @param logTransferBytes - should byte transfer to this storage be logged
	 */
	protected StorageProvider(String type, String uriScheme, boolean supportsResumableRead, boolean isStreamStorage, boolean supportsEmptyStringDirectories, boolean logTransferBytes)
	{
		// Only the type is normalized; the URI scheme is stored exactly as given.
		this.type = StringUtils.normalize(type);
		this.uriScheme = uriScheme;
		this.supportsResumableRead = supportsResumableRead;
		this.isStreamStorage = isStreamStorage;
		this.supportsEmptyStringDirectories = supportsEmptyStringDirectories;
		this.logTransferBytes = logTransferBytes;
	}

	/**
	 * @return storage type
	 */
	public final String getType()
	{
		return type;
	}

	/**
	 * @return URI scheme of this storage
	 */
	public final String getUriScheme()
	{
		return uriScheme;
	}

	/**
	 * @return does this storage support resumable reads
	 */
	public final boolean supportsResumableRead()
	{
		return supportsResumableRead;
	}

	/**
	 * @return is this a stream storage
	 */
	public final boolean isStreamStorage()
	{
		return isStreamStorage;
	}

	/**
	 * Does storage support empty string directories
	 * @return supports empty string directories
	 */
	public final boolean supportsEmptyStringDirectories()
	{
		return supportsEmptyStringDirectories;
	}

	/**
	 * Should byte transfer to this storage be logged
	 * @return should transferred bytes be logged
	 */
	public final boolean logTransferBytes()
	{
		return logTransferBytes;
	}

	/**
	 * Get supported options of this storage.
	 *
	 * @param configName name of the config for this storage
	 * @return supported options
	 */
	public abstract HashMap<String, String> getMetadata(String configName) throws ODataException;

	public abstract void write(SchemaAccess localSchema, ConfigSession conn, Parameters response) throws ODataException;

	/**
	 * Create storage instance.
	 *
	 * @param conn connection properties to use
	 * @param response response receiver
	 * @return storage instance
	 */
	protected abstract RequestHandler2 createStorage(DataSession conn, HttpResponseHandler2 response) throws ODataException;

	/**
	 * Create the storage and wrap it; with debugging enabled the wrapped storage
	 * is printed and wrapped for logging. The result is registered with the response.
	 *
	 * @param conn connection properties to use
	 * @param response response receiver
	 * @return wrapped storage
	 */
	public final RequestHandler2 open(DataSession conn, HttpResponseHandler2 response) throws ODataException
	{
		// The subclass builds the raw storage first, and the decorators are layered on top of it
		// in a fixed order.
		RequestHandler2 opened =  createStorage(conn, response);

		// The execution wrapper sits innermost, then exception mapping, then retry, so each retry
		// goes through exception mapping again.
		RequestHandler2 wrapper = new ExecutorWrapper(opened, conn, response);
		wrapper = new ExceptionMappingSource(wrapper, conn, response);
		wrapper = new RetryingInvoker(wrapper, conn, response);
		// The provider wrapper is the outermost layer of the normal chain.
		wrapper = ProviderWrapper.wrap(wrapper);

		// In debug mode, logging wraps the whole chain and is named after the innermost storage.
		if (DataSession.debugEnabled)
		{
			System.out.println("Initialized Storage: ");
			System.out.println(RemotePaths.describeChain(wrapper));

			String name = StringUtils.describe(RemotePaths.getInnermost(wrapper));

			wrapper = new LoggingProvider(wrapper, name);
		}

		// The response is given the outermost wrapper, so an abort passes through every layer.
		response.setAbortHandler(wrapper);

		return wrapper;
	}

	@Override
	public String toString()
	{
		return "Storage{" +
			"type='" + getType() + '\'' +
			", uriScheme='" + getUriScheme() + '\'' +
			", supportsResumableRead=" + supportsResumableRead() +
			", isStreamStorage=" + isStreamStorage() +
			", supportsEmptyStringDirectories=" + supportsEmptyStringDirectories() +
			", logTransferBytes=" + logTransferBytes() +
			'}';
	}
}
