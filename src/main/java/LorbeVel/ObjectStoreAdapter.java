package LorbeVel;

/**
 * Adapts a StorageClient to RequestHandler2; the single client instance carries prefix, delimiter and
 * options between calls, so each method resets what it changed.
 */
public class ObjectStoreAdapter implements RequestHandler2
{
	public ObjectStoreAdapter(DataSession settings, HttpResponseHandler2 callback) throws ConnectorException
	{
		this(settings, callback, false);
	}

	/**
	 * When parentFallbackEnabled is omitted, the other constructor passes false.
	 */
	public ObjectStoreAdapter(DataSession settings, HttpResponseHandler2 callback, boolean parentFallbackEnabled) throws ConnectorException
	{
		m_config = settings;
		m_callback = callback;
		m_client = new StorageClient(settings, parentFallbackEnabled);
	}

	@Override
	public NodeStatus prepare(StorageNode request) throws ConnectorException
	{
		String absolutePath = request.getAbsolutePath();
		// An empty path means the bucket root, which is a directory if the bucket exists.
		if (StringUtils.isEmpty(absolutePath))
		{
			boolean exists;
			try
			{
				exists = m_client.bucketExists();
			}
			catch (Exception e)
			{
				throw translateError(request, e);
			}
			if (!exists)
				return NodeStatus.notFoundWith(Errors.newSpecifiedNotFoundError("bucket", m_client.getBucket(), null));
			return NodeStatus.directory();
		}


		// Try to get the file at first. A file can contain '/'s.
		try
		{
			m_client.getObjectInfo(absolutePath);
		}
		catch (Exception e)
		{
			ConnectorException ce = translateError(request, e);
			if (ce instanceof HttpErrorException)
			{
				HttpErrorException he = (HttpErrorException)ce;
				// Only this error code is handled as "object not found"; any other error is
				// rethrown as is.
				if (he.getErrorCode() == 524290)
				{
					// Not a file. Check whether at least one entry exists under the path.
					if (!PathUtils.isDirectoryUri(absolutePath))
						m_client.setPrefix(absolutePath + "/");
					else
						m_client.setPrefix(absolutePath);

					m_client.setDelimiter("/");
					m_client.addOption("StorePrefixList=true");
					// One entry is enough to prove the path is a directory, so only one object is
					// requested.
					String previousMaxObjects = m_client.addOption("MaxObjects");
					m_client.addOption("MaxObjects=1");
					try
					{
						m_client.listObjects();
					}
					catch (Exception e2)
					{
						throw translateError(request, e2);
					}
					finally
					{
						m_client.setPrefix("");
						m_client.setDelimiter(null);
						m_client.addOption("StorePrefixList=false");
						m_client.addOption("MaxObjects=" + previousMaxObjects);
					}
					if (m_client.getObjectCount() > 0)
						return NodeStatus.directory();
					// There is no entry matched.
					return NodeStatus.notFoundWith(he);
				}
			}
			// Not a not-found error.
			throw ce;
		}

		// Headers come from the getObjectInfo call above; an object whose Content-Type is a
		// directory type, or a zero-length object whose path ends with '/', counts as a directory.
		for (int i = 0; i < m_client.getHeaderCount(); i++)
		{
			String h = m_client.getHeaderName(i);
			if ("Content-Type".equals(h))
			{
				if (StringUtils.startsWith(
					m_client.getHeaderValue(i), "application/x-directory", true))
				{
					return NodeStatus.directory();
				}
			}
			else if ("Content-Length".equals(h))
			{
				if ("0".equals(m_client.getHeaderValue(i)) && PathUtils.isDirectoryUri(absolutePath))
				{
					return NodeStatus.directory();
				}
			}
		}
		return NodeStatus.file();
	}

	@Override
	public void run(StorageNode request) throws ConnectorException
	{
		try
		{
			if (StringUtils.isGaePlatform())
				throw Errors.newError("The download operation is not supported for the GAE platform.");

			// Range is applied only when the setting is non-empty.
			if (!StringUtils.isEmpty(m_config.getProperty("Range")))
				m_client.setRange(m_config.getProperty("Range"));

			m_client.addOption("TransferredDataLimit=10000000");
			m_client.addOption("AllowTransferEventOnly=true");
			m_client.setListener(m_callback);

			String absolutePath = request.getAbsolutePath();
			if (absolutePath != null)
				m_client.downloadObject(absolutePath);
		}
		catch (Exception e)
		{
			throw translateError(request, e);
		}
		finally
		{
			// Reset in finally so later list or info calls on the shared client still raise their
			// usual events after a failed download.
			m_client.addOption("AllowTransferEventOnly=false");
		}
	}

	@Override
	public ObjectFilterList query(StorageNode request) throws ConnectorException
	{
		String absolutePrefix = request.getAbsolutePath();
		// Add / at the end of the path so only the entries under the folder are listed.
		if (absolutePrefix.length() > 0 && !absolutePrefix.endsWith("/"))
			absolutePrefix += "/";
		m_client.setPrefix(absolutePrefix);
		m_client.addOption("AccumulatePages=false");

		boolean includeSubdirectories = PathUtils.shouldIncludeSubdirectories(m_config);
		// Without subdirectories, the '/' delimiter groups deeper keys into prefixes, which
		// listPrefixes adds as folders.
		if (!includeSubdirectories)
		{
			m_client.setDelimiter("/");
			m_client.addOption("StorePrefixList=true");
		}
		ObjectFilterList result = RemotePaths.readFileFilter(m_config);
		try
		{
			String storageClasses = m_config.getConnectionProperty("ExcludeStorageClasses");
			boolean filterByStorageClass = !StringUtils.isEmpty(storageClasses);
			while (true)
			{
				m_client.listObjects();
				for (int i = 0; i < m_client.getObjectCount(); i++)
				{
					boolean isExcludedClass = false;
					if (filterByStorageClass)
					{
						// The list is split again for each object; a listed class matching any
						// entry, ignoring case, is skipped.
						String excludedClasses[] = StringUtils.split(storageClasses, true, ",", true);
						String listedClass = m_client.getObjectStorageClass(i);
						for (String excludedClass : excludedClasses)
						{
							if (StringUtils.equalsIgnoreCase(listedClass, excludedClass))
							{
								isExcludedClass = true;
								break;
							}
						}
					}
					if (isExcludedClass)
						continue;

					String r = m_client.getObjectName(i);
					boolean isDirectory = r.endsWith("/");
					// The trailing slash is dropped before taking the last segment, so "a/b/"
					// gives the name "b" and is a directory.
					String name = isDirectory ? r.substring(0, r.length() - 1) : r;
					int lastSlashPos = name.lastIndexOf('/');
					if (lastSlashPos != -1)
						name = name.substring(lastSlashPos + 1);
					// -1 marks an unknown size when the listing gives none.
					long fileSize = -1;
					if (!StringUtils.isEmpty(m_client.getObjectSize(i)))
						fileSize = DateTimeValue.parse(m_client.getObjectSize(i)).toLong();
					result.addIfMatched(new StorageNode(
						m_config.getAuthMode(),
						r,
						name,
						!isDirectory,
						fileSize
					));
				}

				if (!includeSubdirectories)
					listPrefixes(result);
				// An empty next marker means the last page was read; otherwise listObjects fetches
				// the following page.
				if (StringUtils.isEmpty(m_client.getNextMarker()))
					break;
			}
		}
		catch (Exception e)
		{
			// Log the parse error before translating it.
			if (e instanceof ParseException2)
				ErrorLogger.logError(e);
			throw translateError(request, e);
		}
		finally
		{
			// Undo the delimiter and prefix-list options so later calls on the shared client are
			// not grouped.
			m_client.setDelimiter(null);
			m_client.addOption("StorePrefixList=false");
		}
		return result;
	}

	private void listPrefixes(ObjectFilterList result) throws ConnectorException
	{
		// addOption doubles as a getter here; a missing count is read as 0.
		int prefixCount = StringUtils.toInt(m_client.addOption("PrefixCount"), 0);
		for (int prefixIndex = 0; prefixIndex < prefixCount; prefixIndex++)
		{
			String pathPrefix = m_client.addOption("Prefix[" + prefixIndex + "]");
			String prefixName = pathPrefix.endsWith("/") ? pathPrefix.substring(0, pathPrefix.length() - 1) : pathPrefix;
			int lastSlashPos = prefixName.lastIndexOf('/');
			if (lastSlashPos != -1)
				prefixName = prefixName.substring(lastSlashPos + 1);
			// Prefixes with an empty last segment are skipped.
			if (!StringUtils.isEmpty(prefixName))
			{
				result.addIfMatched(new StorageNode(
					m_config.getAuthMode(),
					pathPrefix,
					prefixName,
					false
				));
			}
		}
	}

	@Override
	public void close()
	{
		// The listener is aborted before the client is interrupted.
		if (m_callback != null)
			m_callback.abort();
		try
		{
			m_client.interrupt();
		}
		catch (ParseException2 e)
		{
			ErrorLogger.logWarning(e);
		}
	}

	@Override
	public void reset()
	{
		if (m_callback != null)
			m_callback.finish();
		try
		{
			m_client.reset();
		}
		catch (ParseException2 e)
		{
			ErrorLogger.logWarning(e);
		}
	}

	/**
	 * Maps message text to specific errors: a message starting with "NoSuchBucket" (case
	 * sensitive), containing "404 Not Found" (case-insensitive) or containing "AccessDenied";
	 * anything else is wrapped.
	 */
	private ConnectorException translateError(StorageNode request, Exception e)
	{
		String orginalMessage = StringUtils.getMessage(e);
		if (StringUtils.startsWith(orginalMessage, "NoSuchBucket", false))
		{
			return Errors.newSpecifiedNotFoundError("bucket", m_client.getBucket(), e);
		}

		if (StringUtils.contains(orginalMessage, "404 Not Found", true))
		{
			return Errors.newResourceNotFoundError(request.getAbsolutePath(), e);
		}

		if (StringUtils.contains(orginalMessage, "AccessDenied", false))
		{
			return Errors.newPermissionDeniedError(request.getAbsolutePath(), e);
		}
		return (ExceptionWrapper.wrap(e));
	}

	private final StorageClient m_client;
	private final DataSession m_config;
	private final HttpResponseHandler2 m_callback;
}
