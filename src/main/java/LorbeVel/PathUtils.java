package LorbeVel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Provides methods for combining file paths.
 */
public class PathUtils {

	/**
	 * Returns all the matching files from the given path matching the includeFiles
	 * property
	 * 
	 * @param path          The path specified in the connection
	 * @param props         The connection properties
	 * @param singleFile    TrueIf the table can only read a single object
	 * @param pathSeparator The pattern character
	 * @return The list of matching files for the given input properties
	 * @throws ConnectorException
	 */
	public static String[] getFiles(String path, Parameters props, boolean singleFile, char pathSeparator)
			throws ODataException {
		String[] res = null;

		if (StringUtils.isNullOrEmpty(path)) {
			return res;
		}
		else if (path.startsWith("http://") || path.startsWith("https://")) {
			return new String[] { path };
		}

		String includeStr = StringUtils.defaultIfEmpty(props.getProperty("IncludeFiles"), "").toLowerCase();
		String[] includes = StringUtils.split(includeStr, ",");
		// The separator is taken from the text after the first character: '/' if any appears
		// there, else '\\'. A leading '/' alone does not count, so "/data" splits on '\\'.
		char slash = (path.indexOf('/', 1) > 0) ? '/' : '\\';

		if (singleFile) {
			boolean found = false;
			for (String include : includes) {
				// Matching is on the lowercased type with a dot prefix, so an include of "csv"
				// accepts "a.CSV"? No: the path itself is not lowercased, so "a.CSV" fails against
				// ".csv".
				if (path.endsWith("." + include.toLowerCase()))
					found = true;
			}

			if (!found)
				throw Errors.newError("Only a single file may be specified at this time.");

			return new String[] { path };
		}

		if (isRemote(path))
			return res;

		// Expands a pattern in a local path into the list of matching files
		if (path.startsWith("file://"))
			path = StringUtils.stripFileScheme(path);

		int patIndex = path.indexOf(pathSeparator);
		int lastSlash = path.lastIndexOf(slash);
		int lastDot = path.lastIndexOf('.');
		// True when the last '/' or '\\' comes after the last dot, meaning the final segment has
		// no extension, for example "C:\\data\\in" (dot at -1, slash at 7).
		boolean foundSlashFirst = (lastDot < lastSlash);
		boolean globPathFound = false;
		boolean globFileFound = false;
		// A pattern character at index 0 is ignored, since only patIndex > 0 marks a glob.
		if (patIndex > 0) {
			// A glob sits in the directory part when the final segment has no extension, or when
			// the first pattern character comes before the last separator.
			if (foundSlashFirst || patIndex < lastSlash)
				globPathFound = true;
			// A glob sits in the file name when the last pattern character falls after the last
			// separator and the final segment has an extension.
			if (!foundSlashFirst && (path.lastIndexOf(pathSeparator) > lastSlash))
				globFileFound = true;
		}

		// A plain file path with no glob is returned unchanged as a single entry, without checking
		// that it exists.
		if (!foundSlashFirst && !globPathFound && !globFileFound)
			res = new String[] { path };
		else {
			String dirRoot = path;
			String filePattern = "*";

			// With an extension in the final segment, that segment becomes the file pattern, for
			// example "C:\\in\\*.csv" gives "*.csv".
			if (!foundSlashFirst && (lastDot > lastSlash)) {
				filePattern = path.substring(lastSlash + 1);

				if (globPathFound)
					dirRoot = dirRoot.substring(0, lastSlash);
			}

			String[] pathPattern = new String[0];
			if (globPathFound) {
				// The root is cut back to the last separator before the first pattern character,
				// so "C:\\a\\b*\\c\\*.csv" gives the root "C:\\a" and the path pattern "b*", "c".
				String dirPart = dirRoot.substring(0, patIndex);
				patIndex = dirPart.lastIndexOf(slash);
				dirRoot = dirPart.substring(0, patIndex);

				// The directory pattern stops at the last separator unless the file pattern is
				// only the pattern character, in which case the rest of the path is split.
				if (!filePattern.equals("" + pathSeparator))
					pathPattern = StringUtils.splitWithSeparator(path.substring(patIndex + 1, lastSlash), true, slash);
				else
					pathPattern = StringUtils.splitWithSeparator(path.substring(patIndex + 1), true, slash);
			} else if (!foundSlashFirst && filePattern.indexOf(pathSeparator) >= 0)
				dirRoot = StringUtils.getParentPath(path);

			ArrayList<String> allFiles = new ArrayList<String>();
			// The include types array is changed in place by collectFiles, trimmed and lowercased.
			collectFiles(dirRoot, filePattern, includes, pathPattern, 0, pathSeparator, allFiles);
			res = allFiles.toArray(new String[0]);
		}

		return res;
	}

	/**
	 * Resolves an ambiguous entry or local file name to its full path
	 * 
	 * Option for enablings subdirectories Example: test/test.csv => test_test
	 * Example logins/testing.csv => logins_testing
	 * 
	 * @throws ConnectorException
	 */
	public static String resolveUri(ConfigSession session, Parameters moreProperties, String fileList,
			String entry) throws ODataException {
		Connection2 conn = (Connection2) session.getObject("connection");
		EntityMetadata[] tables = null;
		String foundResult = null;
		try {
			tables = conn.getTables(null, null, null);
		} catch (Exception e) {
			throw ExceptionWrapper.wrap(e);
		}
		String datasource = getDataSourceUri(conn, moreProperties);
		// A request for "streamedtable" that names no real table resolves to the whole data
		// source.
		if (StringUtils.equalsIgnoreCase(entry, "streamedtable") && !(new ResultList(tables)).hasTable("streamedtable")) {
			return (datasource);
		}
		
		boolean includeSubdirectories = conn.getBooleanProperty("IncludeSubdirectories", false);

		boolean remoteFile = isRemote(datasource);
		String includeFiles = StringUtils.defaultIfEmpty(conn.getProperty("IncludeFiles"), fileList);
		String[] fileTypes = includeFiles.split(",");

		String allowedUnixSubDirEntry = entry;
		String allowedWinSubDirEntry = entry;
		if (includeSubdirectories) {
			// With subdirectories on, '_' in the entry stands for a separator, and the last
			// extension is dropped: "logins_testing.csv" gives "logins/testing" and
			// "logins\\testing".
			allowedUnixSubDirEntry = entry.replace("_", "/");
			allowedUnixSubDirEntry = allowedUnixSubDirEntry.substring(0,
					allowedUnixSubDirEntry.contains(".") ? allowedUnixSubDirEntry.lastIndexOf(".") : allowedUnixSubDirEntry.length());
			allowedWinSubDirEntry = entry.replace("_", "\\");
			allowedWinSubDirEntry = allowedWinSubDirEntry.substring(0,
					allowedWinSubDirEntry.contains(".") ? allowedWinSubDirEntry.lastIndexOf(".") : allowedWinSubDirEntry.length());
		}

		// The index maps the separator-free relative name, with '\\' turned to '_', to its file
		// type.
		Hashtable fileTypesIndex = buildIndex(tables, fileTypes, datasource);
		String pathFree = entry.toLowerCase();
		String matchedType = null;
		String[] matchingTypes = null;
		String localPath2 = null;

		// Only the last dot splits name from type, so "a.b.csv" keys on "a.b" with type "csv".
		if (pathFree.contains(".")) {
			int loc = pathFree.lastIndexOf(".");
			pathFree = pathFree.substring(0, loc);
			matchedType = entry.substring(loc + 1).toLowerCase();
		}

		// An entry with a type must match the indexed type exactly; without a type every
		// configured type is tried.
		if (fileTypesIndex.containsKey(pathFree) && (matchedType == null || matchedType.equals(fileTypesIndex.get(pathFree)))) {
			if (matchedType != null)
				matchingTypes = new String[] { matchedType };
			else
				matchingTypes = fileTypes;

			if (!remoteFile) {
				// Local paths are rebuilt with '\\', remote ones by plain concatenation onto the
				// data source.
				localPath2 = StringUtils.concatPath(datasource, pathFree.replace("_", "\\")).toLowerCase();
				foundResult = StringUtils.concatPath(datasource, pathFree).toLowerCase();
			} else {
				localPath2 = (datasource + pathFree.replace("_", "/")).toLowerCase();
				foundResult = (datasource + pathFree).toLowerCase();
			}
		}

		// The first table whose URI matches an expected full path wins and returns at once;
		// otherwise later checks may overwrite foundResult, so the last subdirectory match is
		// kept.
		for (EntityMetadata table : tables) {
			String currentURI = table.getProperty("other:uri");

			if (!StringUtils.isNullOrEmpty(currentURI)) {
				if (matchingTypes != null) {
					String tempRes = currentURI.toLowerCase();
					try {
						if (remoteFile)
							tempRes = tempRes.replace("_", "/");
						else {
							String relative = getRelativePath(tempRes);
							tempRes = StringUtils.getFileName(relative);
							String parent = "/";
							try {
								parent = StringUtils.getParentPath(relative);
							} catch (Exception e) {
							}
							tempRes = StringUtils
									.concatPath(parent, tempRes.replace("_", "\\").replace("/", "\\")).toLowerCase();
						}
					} catch (Exception e) {
					}

					boolean foundFile = false;
					for (String ty : matchingTypes) {
						if ((foundResult + "." + ty.toLowerCase()).equals(tempRes)
								|| (localPath2 + "." + ty.toLowerCase()).equals(tempRes)) {
							foundResult = currentURI;
							foundFile = true;
						}
					}

					if (foundFile)
						return foundResult;
				}

				try {
					String fileName = StringUtils.getFileName(getRelativePath(currentURI));
					String baseFileName = StringUtils.getBaseName(currentURI);
					
					// When the data source itself ends with the entry, the whole URI is compared
					// as the directory rather than its parent.
					boolean sameFolder = isSameDirectory(currentURI, datasource, datasource.endsWith(entry));
					// Remote name matches without subdirectories and without a dot in the entry
					// skip the folder check.
					boolean localSubDirCheckPassed = sameFolder || (remoteFile && !includeSubdirectories && !entry.contains("."));
					if ((entry.equalsIgnoreCase(fileName)
							|| (!entry.contains(".") && entry.equalsIgnoreCase(baseFileName))
							|| entry.equalsIgnoreCase(StringUtils.replaceLiteral(fileName, ".", "")))
							&& localSubDirCheckPassed) // also matches the file name with its dots removed
						return currentURI;
					else if (includeSubdirectories) {
						if (allowedUnixSubDirEntry.contains("/")) {
							String uriWithoutFileTypes = currentURI.substring(0,currentURI.contains(".") ? currentURI.lastIndexOf(".") : currentURI.length()).toLowerCase();
							if (uriWithoutFileTypes.endsWith(allowedUnixSubDirEntry.toLowerCase())) {
								foundResult = currentURI;
							}
							else if(currentURI.replace(".", "").toLowerCase().endsWith(allowedUnixSubDirEntry.toLowerCase())) {
								foundResult = currentURI;
							}
						}
						
						if (allowedWinSubDirEntry.contains("\\")) {
							String uriWithoutFileTypes = currentURI.substring(0,currentURI.contains(".") ? currentURI.lastIndexOf(".") : currentURI.length()).toLowerCase();
							if (uriWithoutFileTypes.endsWith(allowedWinSubDirEntry.toLowerCase())) {
								foundResult = currentURI;
							}
							else if(currentURI.replace(".", "").toLowerCase().endsWith(allowedWinSubDirEntry.toLowerCase())) {
								foundResult = currentURI;
							}
						}
					}
				} catch (Exception e) {
				}
			}
		}

		return foundResult;
	}

	/**
	 * Recursively collects the files below the root directory that match the path
	 * pattern, the file pattern and the include types
	 * 
	 * @param dirRoot       The root directory of the path property
	 * @param filePattern   The pattern to match the file names
	 * @param includeTypes  The file types captured by the include files property
	 * @param pathPattern   The pattern to match for recursively determining the path
	 *                      of the directories
	 * @param index         The current index
	 * @param dirSeparator  The pattern character
	 * @param curFiles      The current files hit during each iteration
	 * 
	 * @throws ConnectorException
	 */
	protected static void collectFiles(String dirRoot, String filePattern, String[] includeTypes,
			String[] pathPattern, int index, char dirSeparator, ArrayList<String> curFiles)
			throws ODataException {
		try {
			// Each recursion level consumes one path pattern segment; files are listed only once
			// all segments are expanded.
			if (index < pathPattern.length) {
				String[] subdirs = StringUtils.expandSegment(dirRoot, pathPattern[index]);
				for (String subdir : subdirs)
					collectFiles(subdir, filePattern, includeTypes, pathPattern, index + 1, dirSeparator, curFiles);
			} else {
				// A file pattern that is only the pattern character, or has none, lists every
				// entry and relies on the include types for filtering.
				if (filePattern.equals("" + dirSeparator) || filePattern.indexOf(dirSeparator) < 0) { // if we didn't
																										// strip the glob
																										// out already
					filePattern = "*";

					// do case-insensitive check
					for (int idx = 0; idx < includeTypes.length; idx++)
						includeTypes[idx] = includeTypes[idx].trim().toLowerCase();
				}

				for (String file : StringUtils.listEntries(dirRoot, filePattern)) {
					if (includeTypes != null && includeTypes.length != 0) {
						for (String type : includeTypes) {
							// A file matching more than one include type is added once per
							// matching type, so duplicates are possible.
							if (((StringUtils.matchesPattern(type, "*", false)
									|| StringUtils.hasWildcard(type))
									&& StringUtils.matchesWildcard(type, file.toLowerCase()))
									|| file.toLowerCase().endsWith(type))
								curFiles.add(file);
						}
					} else
						curFiles.add(file);
				}
			}
		} catch (Exception e) {
			// Any failure, including from listing, is wrapped into a connector exception.
			throw ExceptionWrapper.wrap(e);
		}
	}

	/**
	 * Returns the URI path for entries querying
	 * 
	 * Eg. sftp://203.0.113.20/test/folder/data.txt => test/folder/data.txt
	 */
	public static String getRelativePath(String uri) {
		String root = getUriRoot(uri);
		// An unrecognised URI has an empty root, so the whole URI is returned.
		return uri.substring(root.length());
	}

	/**
	 * Returns the root of the given storage URI
	 * 
	 * Eg. sftp://203.0.113.20/test/folder/data.txt => sftp://203.0.113.20/
	 * Eg. sftp://203.0.113.20 => sftp://203.0.113.20/ Eg.
	 * abfss://container@sampleaccount.dfs.core.windows.net/ => same
	 */
	public static String getUriRoot(String uri) {
		String root = null;
		// The root is built from the lowercased URI, so its case can differ from the input.
		uri = uri.toLowerCase();
		if (uri.startsWith("sp://https://") || uri.startsWith("sp://http://")) {
			RegexMatcher rex = new RegexMatcher("([a-zA-Z]+:\\/\\/[a-zA-Z]+:\\/\\/(?:[^\\/])+)(\\/.*){0,1}");
			if (rex.matches(uri) && rex.matcher(uri).group(1) != null)
				root = rex.matcher(uri).group(1) + "/";
		} else if (uri.startsWith("ftp://") || uri.startsWith("ftps://") || uri.startsWith("sftp://")
				|| uri.startsWith("webhdfs://") || uri.startsWith("webhdfss://")) {
			RegexMatcher rex = new RegexMatcher("([a-z]+:\\/\\/(?:[^\\/])+:[0-9]+)(\\/.*){0,1}");
			if (rex.matches(uri) && rex.matcher(uri).group(1) != null)
				root = rex.matcher(uri).group(1) + "/";
			else {
				rex = new RegexMatcher("([a-z]+:\\/\\/(?:[^\\/])+)(\\/.*){0,1}");
				if (rex.matches(uri) && rex.matcher(uri).group(1) != null)
					root = rex.matcher(uri).group(1) + "/";
			}
		} else if (uri.startsWith("abfs")) { // azureDataLakeGen2
			RegexMatcher rex = new RegexMatcher(
					"(abfs[s]{0,1}:\\/\\/[a-z0-9-]+@[a-z0-9]+\\.dfs\\.core\\.[a-z0-9.]+)(\\/.*){0,1}");
			RegexMatcher rex2 = new RegexMatcher("(abfs[s]{0,1}:\\/\\/[a-z0-9-]+)(\\/.*){0,1}");
			if (rex.matches(uri))
				root = rex.matcher(uri).group(1) + "/";
			else if (rex2.matches(uri))
				root = rex2.matcher(uri).group(1) + "/";
		} else if (uri.startsWith("onelake")) {
			// The onelake root keeps the first two segments after the scheme.
			String owner = getPathPrefix(uri, null, 2);
			root = "onelake://" + owner + "/";
		} else {
			boolean unknown = true;
			for (String s : new String[] { "s3://", "wasabi://", "os://", "gs://", "ibmobjectstorage://" }) {
				if (uri.startsWith(s)) {
					String account = getPath(uri, null);
					// Bucket-style stores put the first segment after the scheme into the root; an
					// empty segment leaves just the scheme.
					root = s + (StringUtils.isNullOrEmpty(account) ? "" : account + "/");
					unknown = false;
					break;
				}
			}

			if (unknown) {
				RegexMatcher rex = new RegexMatcher("(^[a-z0-9]+:\\/\\/).*");
				if (rex.matches(uri))
					root = rex.matcher(uri).group(1);
			}
		}

		// Never returns null; an unmatched URI gives "".
		return StringUtils.defaultIfEmpty(root, "");
	}

	/**
	 * Returns the first path segment of the given URI, without its scheme.
	 * 
	 * Eg. scheme://host/path => host
	 * 
	 * @param uri
	 * @return the first path segment of the given URI.
	 */
	public static String getPath(String uri, SchemaAccess config) {
		return getPathPrefix(uri, config, 1);
	}

	public static String getPathPrefix(String uri, SchemaAccess config, int segmentCount) {
		if (StringUtils.isNullOrEmpty(uri))
			return uri;

		String normalized = StringUtils.normalizeUri(uri);

		String scheme = StorageTypes.storageTypeFromUri(normalized, config).getUriScheme();
		int skip = scheme.length();

		// The scheme is cut from the original URI by the length measured on the normalized one, so
		// both must share a prefix length.
		if (!StringUtils.isNullOrEmpty(scheme) && StringUtils.startsWith(normalized, scheme, true))
			uri = uri.substring(skip);

		String[] parts = StringUtils.splitWithSeparator(uri, true, "/", true);
		return StringUtils.joinRange("/", parts, 0, Math.min(segmentCount, parts.length));
	}

	/**
	 * Compares with all separators turned to '\\' and a trailing '\\' added to each side, ignoring
	 * case.
	 */
	private static boolean isSameDirectory(String uri, String rootDirectory, boolean referToSiblingDir) {
		String normalizedDirUri = rootDirectory.replace("/", "\\");
		if (!normalizedDirUri.endsWith("\\")) {
			normalizedDirUri += "\\";
		}

		String normalizedFileUri = uri.replace("/", "\\");
		if (referToSiblingDir) {
			normalizedFileUri = normalizedFileUri;
		} else {
			// Otherwise the file name is dropped so only its directory is compared.
			normalizedFileUri = normalizedFileUri.substring(0, normalizedFileUri.lastIndexOf("\\"));
		}
		if (!normalizedFileUri.endsWith("\\")) {
			normalizedFileUri += "\\";
		}

		return StringUtils.equalsIgnoreCase(normalizedFileUri, normalizedDirUri);
	}

	private static Hashtable buildIndex(EntityMetadata[] tables, String[] fileTypes, String rootUri)
			throws ODataException {
		Hashtable fileIndex = new Hashtable();
		String datasourceNorm = StringUtils.replaceLiteral(rootUri, "/", "\\").toLowerCase();

		for (EntityMetadata table : tables) {
			String currentURI = table.getProperty("other:uri");
			if (!StringUtils.isNullOrEmpty(currentURI)) {
				String pathKey = StringUtils.replaceLiteral(currentURI, "/", "\\").toLowerCase();

				boolean match = false;
				String matchedType = null;
				for (String s : fileTypes) {
					// The last matching type in the list wins, since later matches overwrite
					// matchedType.
					match = pathKey.endsWith(s.toLowerCase());
					if (match)
						matchedType = s;
				}

				// The data source itself is never indexed.
				if (matchedType != null && pathKey.equals(datasourceNorm) == false) {
					if (pathKey.startsWith(datasourceNorm))
						pathKey = pathKey.substring(datasourceNorm.length());
					if (pathKey.startsWith("/") || pathKey.startsWith("\\"))
						pathKey = pathKey.substring(1);

					// Removes the type plus one character for its dot, for example "in\\a.csv"
					// with "csv" gives "in\\a".
					pathKey = pathKey.substring(0, pathKey.length() - (matchedType.length() + 1)); // strip the file type
					fileIndex.put(StringUtils.replaceLiteral(pathKey, "\\", "_"), matchedType.toLowerCase());
				}
			}
		}

		return fileIndex;
	}

	public static boolean isRemote(String fileName) {
		if (StringUtils.isNullOrEmpty(fileName))
			return false;

		return RemotePaths.isRemoteType(StorageTypes.storageTypeFromUri(fileName, null));
	}

	/**
	 * Prepares the connection with the local storage type as the default.
	 */
	public static void prepareConnection(ConfigSession session, Parameters moreProperties,
			Connection2 connection) throws ODataException {
		prepareScheme(SchemeType.LOCAL, session, moreProperties, connection);
	}

	/**
	 * Prepares the connection URI information as well as settings.
	 */
	public static void prepareScheme(StorageProvider storageType, ConfigSession session,
			Parameters moreProperties, Connection2 connection) throws ODataException {

		String uriList;
		String separator = StringUtils.defaultIfEmpty(moreProperties.getProperty("URISeparator"),
				connection.getProperty("URISeparator"));

		// InitiateOAuth=GETANDREFRESH: an OAuth connection without an access token, or whose token has expired, gets a new one
		if (StringUtils.equalsIgnoreCase(connection.getProperty("InitiateOAuth"), "GETANDREFRESH")
				&& StringUtils.startsWith(connection.getProperty("AuthScheme"), "OAuth", true)
				&& (StringUtils.isNullOrEmpty(connection.getProperty("OAuthAccessToken")) || OAuthUtil.isExpired(connection)))
			OAuthUtil.getAccessToken(session, moreProperties, connection);

		// The connection-wide URI list is built and cached once, failing if an entry cannot be
		// resolved.
		if (StringUtils.isNullOrEmpty(connection.getProperty("_URI"))) {
			uriList = buildUriList(connection, RecordFactory.createEmpty(),
					PathUtils.getDataSourceUri(connection, null), separator, true);
			connection.setProperty("_URI", uriList);
		}

		uriList = getDataSourceUri(connection, moreProperties);

		if (!StringUtils.isNullOrEmpty(moreProperties.getProperty("URI"))) {
			// A per-call URI is rebuilt without throwing on lookup failures.
			uriList = buildUriList(connection, moreProperties, uriList, separator, false);
		}
		moreProperties.setProperty("URI", uriList);

		// NOTE: Please double-check what the moreProperties and connection contain
		// before adding code required for settings checks here

		prepareProperties(uriList, storageType, moreProperties, connection, session);
	}

	public static void prepareSchemeWithContext(StorageProvider storageType, Parameters moreProperties,
			Connection2 connection, ConfigSession session) throws ODataException {
		prepareProperties(null, storageType, moreProperties, connection, session);
	}

	private static void prepareProperties(String uriList, StorageProvider storageType,
			Parameters moreProperties, Connection2 connection, ConfigSession session)
			throws ODataException {

		MetadataService.applySettings(moreProperties, connection);
		copyIfMissing(connection, moreProperties, "user");
		copyIfMissing(connection, moreProperties, "password");
		copyIfMissing(connection, moreProperties, "StorageBaseURL");

		if (StringUtils.isNullOrEmpty(moreProperties.getProperty("StorageBaseURL"))) {
			// The base URL falls back first to "url", then to "CustomURL".
			if (!StringUtils.isNullOrEmpty(connection.getProperty("url")))
				moreProperties.setProperty("StorageBaseURL", connection.getProperty("url"));
			else if (!StringUtils.isNullOrEmpty(connection.getProperty("CustomURL")))
				moreProperties.setProperty("StorageBaseURL", connection.getProperty("CustomURL"));
		}

		copyIfMissing(connection, moreProperties, "IncludeFiles");
		copyIfMissing(connection, moreProperties, "ExcludeFiles");

		if (StringUtils.isNullOrEmpty(moreProperties.getProperty("IncludeSubdirectories"))) {
			String fileinc = StringUtils.defaultIfEmpty(connection.getProperty("__IncludeSubdirectories"),
					connection.getProperty("IncludeSubdirectories"));
			if (!StringUtils.isNullOrEmpty(fileinc))
				moreProperties.setProperty("IncludeSubdirectories", fileinc);
		}
		copyIfMissing(connection, moreProperties, "DirectoryRetrievalDepth");
		copyIfMissing(connection, moreProperties, "OverrideCharset");
		copyIfMissing(connection, moreProperties, "kerberostoken");
		copyIfMissing(connection, moreProperties, "QuoteCharacter");
		copyIfMissing(connection, moreProperties, "QuoteEscapeCharacter");

		if (StringUtils.isNullOrEmpty(moreProperties.getProperty("authscheme"))) {
			String scheme = connection.getProperty("authscheme");
			if (!StringUtils.isNullOrEmpty(scheme)) {
				// Delegated Kerberos is passed on under another scheme name.
				if (StringUtils.equalsIgnoreCase(scheme, "KERBEROSDELEGATION"))
					scheme = "PROPRIETARY";
				moreProperties.setProperty("authscheme", scheme);
			}
		}

		copyIfMissing(connection, moreProperties, "BearerToken");

		copyIfMissing(connection, moreProperties, "APIKeyType");
		copyIfMissing(connection, moreProperties, "APIKeyName");
		copyIfMissing(connection, moreProperties, "APIKeyValue");
		applyOAuthSettings(moreProperties, connection);

		// LOCAL means no storage type was chosen, so the type is taken from the URI.
		if (storageType == SchemeType.LOCAL)
			storageType = StorageTypes.storageTypeFromUri(uriList, connection); // no storage type given, derive it from the URI
		storageType.write(connection, session, moreProperties);

		// Runs after the storage type has written its settings, so any base URL they set is
		// checked too.
		validateStorageBaseUrl(moreProperties, null);
	}

	public static void applyOAuthSettings(Parameters moreProperties, SchemaAccess connection)
			throws ODataException {
		if (!StringUtils.isNullOrEmpty(moreProperties.getProperty("OAuthVersion")))
			moreProperties.setProperty("version", moreProperties.getProperty("OAuthVersion"));
		// a version of "disabled" counts as unset
		else if ((StringUtils.isNullOrEmpty(moreProperties.getProperty("version"))
				|| moreProperties.getProperty("version").toLowerCase().equals("disabled"))
				&& !StringUtils.isNullOrEmpty(connection.getProperty("OAuthVersion"))
				&& !connection.getProperty("OAuthVersion").toLowerCase().equals("disabled"))
			moreProperties.setProperty("version", connection.getProperty("OAuthVersion"));

		if (!StringUtils.isNullOrEmpty(connection.getProperty("OAuthAccessToken"))) {
			moreProperties.setProperty("token", connection.getProperty("OAuthAccessToken"));
			moreProperties.setProperty("OAuthAccessToken", connection.getProperty("OAuthAccessToken"));
		}

		if (StringUtils.isNullOrEmpty(moreProperties.getProperty("token_secret"))
				&& !StringUtils.isNullOrEmpty(connection.getProperty("OAuthAccessTokenSecret")))
			moreProperties.setProperty("token_secret", connection.getProperty("OAuthAccessTokenSecret"));
		if (StringUtils.isNullOrEmpty(moreProperties.getProperty("client_id"))
				&& !StringUtils.isNullOrEmpty(connection.getProperty("OAuthClientId")))
			moreProperties.setProperty("client_id", connection.getProperty("OAuthClientId"));
		if (StringUtils.isNullOrEmpty(moreProperties.getProperty("client_secret"))
				&& !StringUtils.isNullOrEmpty(connection.getProperty("OAuthClientSecret")))
			moreProperties.setProperty("client_secret", connection.getProperty("OAuthClientSecret"));
		if (StringUtils.isNullOrEmpty(moreProperties.getProperty("launch_browser_cmd"))
				&& !StringUtils.isNullOrEmpty(connection.getProperty("OAuthLaunchBrowserCmd")))
			moreProperties.setProperty("launch_browser_cmd", connection.getProperty("OAuthLaunchBrowserCmd"));
	}

	public static void applyRegion(Parameters moreProperties, SchemaAccess connection, String defaultRegion)
			throws ODataException {
		try {
			CredentialsResolver.applyConnectionConfig((ConnectionProperties) moreProperties, (Connection2) connection);
		} catch (ConnectorException e) {
			throw ExceptionWrapper.wrap(e);
		}

		String region = connection.getProperty("Region");
		// A null default with no connection region leaves Region untouched.
		if (defaultRegion != null || !StringUtils.isNullOrEmpty(region)) {
			moreProperties.setProperty("Region", StringUtils.defaultIfEmpty(region, defaultRegion));
		}

		// Virtual hosting defaults to "true" when neither side sets it.
		if (StringUtils.isNullOrEmpty(moreProperties.getProperty("UseVirtualHosting")))
			moreProperties.setProperty("UseVirtualHosting",
					StringUtils.defaultIfEmpty(connection.getProperty("UseVirtualHosting"), "true"));
	}

	public static void applyAzureSettings(Parameters moreProperties, SchemaAccess connection)
			throws ODataException {
		MetadataService.applySettings(moreProperties, connection);
		moreProperties.setProperty("account",
				StringUtils.defaultIfEmpty(moreProperties.getProperty("account"), StringUtils
						.defaultIfEmpty(connection.getProperty("AzureStorageAccount"),
								StringUtils.defaultIfEmpty(connection.getProperty("AzureAccount"),
										connection.getProperty("Account")))));

		if (StringUtils.isNullOrEmpty(moreProperties.getProperty("accesskey")))
			if (!StringUtils.isNullOrEmpty(connection.getProperty("AzureAccessKey")))
				moreProperties.setProperty("accesskey", connection.getProperty("AzureAccessKey"));
			else if (!StringUtils.isNullOrEmpty(connection.getProperty("accesskey")))
				moreProperties.setProperty("accesskey", connection.getProperty("accesskey"));

		if (StringUtils.isNullOrEmpty(moreProperties.getProperty("AzureSharedAccessSignature")))
			if (!StringUtils.isNullOrEmpty(connection.getProperty("AzureSharedAccessSignature")))
				moreProperties.setProperty("AzureSharedAccessSignature",
						connection.getProperty("AzureSharedAccessSignature"));
			else if (!StringUtils.isNullOrEmpty(connection.getProperty("SharedAccessSignature")))
				moreProperties.setProperty("AzureSharedAccessSignature",
						connection.getProperty("SharedAccessSignature"));

		// The environment is always overwritten from the connection, defaulting to "GLOBAL".
		moreProperties.setProperty("AzureEnvironment",
				StringUtils.defaultIfEmpty(connection.getProperty("AzureEnvironment"), "GLOBAL"));
	}

	public static void validateStorageBaseUrl(Parameters moreProperties, String examples)
			throws ODataException {
		String value = moreProperties.getProperty("StorageBaseURL");
		if (value != null) {
			String low = value.toLowerCase();
			if (!(low.startsWith("http://") || low.startsWith("https://"))) {
				String message = "StorageBaseURL must start with 'http://' or 'https://'.";
				if (examples != null) {
					message += " Examples: " + examples;
				}
				throw Errors.newRuntimeError(message);
			}
		}
	}

	private static void copyIfMissing(SchemaAccess connection, Parameters moreProperties, String propName)
			throws ODataException {
		String config = connection.getProperty(propName);
		if (StringUtils.isNullOrEmpty(moreProperties.getProperty(propName)) && !StringUtils.isNullOrEmpty(config))
			moreProperties.setProperty(propName, config);
	}

	public static ArrayList<String> resolveDataSources(ConfigSession session, Parameters moreProperties,
			String separator, char pathSeparator) throws ODataException {
		ArrayList<String> files = null;

		// Without a separator the URI is taken as one source with '\\' turned to '/', and nothing
		// is listed or validated.
		if (StringUtils.isNullOrEmpty(separator)) {
			files = new ArrayList<String>();
			files.add(StringUtils.replaceLiteral(moreProperties.getProperty("URI"), "\\", "/"));
			return files;
		}

		String[] dataSources = StringUtils.split(
				StringUtils.replaceLiteral(moreProperties.getProperty("URI"), "\\", "/"), separator);
		files = new ArrayList<String>();

		if (dataSources != null) {
			Connection2 conn = (Connection2) session.getObject("connection");
			for (String datasource : dataSources) {
				StorageTypes.validateUri(conn, moreProperties, datasource);

				String[] listedFiles = PathUtils.listFiles(datasource, session, moreProperties, false, pathSeparator);
				// A source that lists no files is kept as given, so the result holds at least one
				// entry per source.
				if (listedFiles != null && listedFiles.length > 0)
					files.addAll(StringUtils.toList(listedFiles));
				else
					files.add(datasource);
			}
		}

		if (files.size() == 0)
			throw Errors.newRuntimeError(
					"The specified data source is not valid, please make sure the file or folder exists.");

		return files;
	}

	/**
	 * Returns if a collection of files has multiple files queued up.
	 * 
	 * @throws ConnectorException
	 */
	public static boolean hasMultipleFiles(Parameters moreProperties, ArrayList<String> dataSources,
			String separator, char pathSeparator) throws ODataException {
		boolean multipleFiles = false;
		String[] dataSources2 = StringUtils.split(
				StringUtils.replaceLiteral(moreProperties.getProperty("URI"), "\\", "/"), separator);

		int size = dataSources.size();
		if (dataSources2 != null) {
			// More than one listed source, or more than one resolved file, always counts as
			// multiple.
			if (dataSources2.length > 1)
				multipleFiles = true;
			else if (dataSources != null && size > 1)
				multipleFiles = true;
			else if (dataSources != null && size == 1) {
				String datasource = dataSources2[0];
				if (!datasource.startsWith("http://") && !datasource.startsWith("https://")) {
					if (isRemote(datasource)) {
						int loc = datasource.lastIndexOf("/");
						int locFileRoot = datasource.lastIndexOf(".");
						// A remote source with no '/' is multiple if it has no extension, or has
						// the pattern character after index 0.
						if (loc == -1) {
							if (locFileRoot != -1) {
								if (datasource.indexOf(pathSeparator) > 0)
									multipleFiles = true;
							} else
								multipleFiles = true;
						} else if (locFileRoot < loc || datasource.substring(loc).indexOf(pathSeparator) > 0)
							multipleFiles = true;
					} else if (datasource.indexOf('*') > 0)
						multipleFiles = true;
					else if (datasource.lastIndexOf('.') < datasource.lastIndexOf('/'))
						multipleFiles = true;
				}
			}
		}

		return multipleFiles;
	}

	/**
	 * Returns the URI or path for the given table.
	 * 
	 * @throws ConnectorException
	 */
	public static String getUriOrEntry(ConfigSession lookup, String entry) throws ODataException {
		String uri = lookup.getProperty("URI");
		EntityMetadata table = ConfigLoader.loadTableMetadata((Connection2) lookup.getObject("connection"), null, null, entry, false, false);
		// The URI property wins over the table's own URI.
		return (uri != null) ? uri : table.getProperty("other:uri");
	}

	/**
	 * Lists the files for a given table.
	 * 
	 * @throws ConnectorException
	 */
	public static String[] listFiles(String dataSource, ConfigSession lookup, Parameters moreProperties,
			boolean throwOnMultiple, char pathSeparator) throws ODataException {
		String[] files = PathUtils.getFiles(dataSource, moreProperties, throwOnMultiple, pathSeparator);

		// getFiles returns null for remote sources, so those are listed through the provider.
		if (files == null && !StringUtils.isNullOrEmpty(dataSource)) {
			String includeFiles = StringUtils.defaultIfEmpty(moreProperties.getProperty("IncludeFiles"), "")
					.toLowerCase();
			ArrayList<String> addedFiles = new ArrayList<String>();
			DataSession settings = new DataSession(lookup, moreProperties, dataSource);
			RequestHandler2 provider = settings.execute();

			try {
				String path = settings.getInternalPath();
				String sep = "" + pathSeparator;
				boolean doQuery = (path.endsWith("/") || (RemotePaths.isRemoteType(settings.getAuthMode())
						&& path.length() == 0));
				int srcLastSlash = path.lastIndexOf("/");
				// A last segment that begins with the pattern character lists its parent; a
				// segment that also ends with it adds the bare pattern character to the include
				// types.
				if (srcLastSlash != -1 && (srcLastSlash + 1) < path.length()
						&& path.substring(srcLastSlash + 1).charAt(0) == pathSeparator) {
					if (path.substring(srcLastSlash + 1).endsWith(sep))
						includeFiles += "," + sep;
					doQuery = true;
					path = path.substring(0, srcLastSlash + 1);
				}

				if (doQuery) {
					settings.setProperty("IncludeFiles", includeFiles);
					listChildren(provider, settings.getAuthMode(), path, addedFiles);
				} else {
					addedFiles.add(dataSource);
					// A single file is kept even without an extension through the NOEXT marker.
					includeFiles += ",NOEXT";
				}
			} finally {
				// The provider is reset even if listing fails.
				provider.reset();
			}

			files = mergePaths(StringUtils.split(includeFiles, ","), addedFiles, getUriRoot(dataSource));
		}

		return files;
	}

	public static String[] mergePaths(String[] patterns, ArrayList<String> relativePaths, String rootPath) {
		boolean includesWildcard = false;
		boolean includesNOEXT = false;
		for (String pattern : patterns) {
			if (pattern.equals("*"))
				includesWildcard = true;
			else if (StringUtils.equalsIgnoreCase(pattern, "NOEXT"))
				includesNOEXT = true;
		}

		ArrayList<String> mergedPaths = new ArrayList<String>();
		for (String path : relativePaths) {
			// A "*" pattern keeps every path, and NOEXT keeps only paths without any dot.
			if (includesWildcard || (includesNOEXT && path.indexOf('.') < 0)) {
				if (path.startsWith(rootPath))
					mergedPaths.add(path);
				else
					mergedPaths.add(rootPath + path);
			} else {
				for (String pattern : patterns) {
					// Patterns are compared against the lowercased path as given, so they are
					// expected in lowercase.
					if (path.toLowerCase().endsWith(pattern)) {
						if (path.startsWith(rootPath))
							mergedPaths.add(path);
						else
							mergedPaths.add(rootPath + path);

						break;
					}
				}
			}
		}

		return mergedPaths.toArray(new String[0]);
	}

	private static void listChildren(RequestHandler2 provider, StorageProvider storage, String relativePath,
			ArrayList<String> addedFiles) {
		Hashtable fileNamesIndex = new Hashtable();

		try {
			ObjectFilterList list = provider.query(new StorageNode(storage, relativePath));

			for (Iterator iterator = list.iterator(); iterator.hasNext();) {
				StorageNode dataEntry = (StorageNode) iterator.next();

				// Files are deduplicated by name, not full path, so equal names in different
				// folders keep only the first.
				if (dataEntry.isFile() && !fileNamesIndex.containsKey(dataEntry.getName())) {
					fileNamesIndex.put(dataEntry.getName(), "");
					addedFiles.add(dataEntry.getAbsolutePath());
				}
			}
		} catch (ConnectorException e) {
		}
	}

	public static String buildUriList(Connection2 connection, Parameters moreProperties, String uri,
			String separator, boolean throwUponFailure) throws ODataException {

		StatementFactory createdFactory = new StatementFactory();
		ConfigSession session = createdFactory.createContext();
		session.setObject("connection", connection);

		String[] uris = (StringUtils.isNullOrEmpty(separator)) ? new String[] { StringUtils.trimPath(uri) }
				: StringUtils.splitWithSeparator(uri, true, separator, true);

		StringBuilder uriBuilder = new StringBuilder();
		for (int idx = 0; idx < uris.length; idx++) {
			String part = uris[idx];

			// Empty parts are skipped without adding a separator.
			if (StringUtils.isNullOrEmpty(part)) continue;

			if (uriBuilder.length() > 0)
				uriBuilder.append(separator);

			StorageTypes.validateUri(connection, moreProperties, part);

			StorageProvider storage = StorageTypes.storageTypeFromUri(part, connection);

			String separatorSP = getSeparator(storage);

			// a local path without wildcards or placeholders must exist
			if (storage == SchemeType.LOCAL && StorageTypes.storageTypeFromUri(uri, connection) == SchemeType.LOCAL
					&& part.indexOf('*') < 0 && !part.startsWith("{") && !StringUtils.isPlaceholder(part)
					&& !StringUtils.isNamedPlaceholder(part)) {
				// the file or folder itself, or for a path through an archive the archive file
				String path = StringUtils.stripFileScheme(part), found = path;
				while (!StringUtils.isNullOrEmpty(found) && !StringUtils.exists(found))
					found = StringUtils.getParentPath(found);
				if (!path.equals(found) && (!StringUtils.isFile(found)
						|| ArchiveExtractor.detectType(found) == ArchiveExtractor.ArchiveType.UNKNOWN)) {
					throw Errors.newRuntimeError(
							"The specified data source '{0}' is not valid, please make sure the file or folder exists.",
							part);
				}
			}

			String flattenedUri;
			if (storage == SchemeType.LOCAL) {
				flattenedUri = RemotePaths.toNativeSeparators(getRelativePath(part));
			}
			else {
				flattenedUri = StringUtils.replaceLiteral(part, File.separator, "/");
				
				if (storage == SchemeType.SHAREPOINT) {
					if(flattenedUri.endsWith("://"))
						flattenedUri = "sp://Documents/";
				}
			}

			// Only remote entries not already ending in a separator are probed, and only when
			// failures should throw.
			if (throwUponFailure && storage != SchemeType.LOCAL && !flattenedUri.endsWith(separatorSP)
					&& !flattenedUri.endsWith(separatorSP + "*")) {
				// The probe uses a copy so the caller's properties keep their URI.
				Parameters detachedMoreProperties = RecordFactory.copyConfig(moreProperties);
				detachedMoreProperties.setProperty("URI", flattenedUri);
				prepareProperties(flattenedUri, storage, detachedMoreProperties, connection, session);

				StorageNode.NodeType uriEntryType = PathUtils.getEntryType(flattenedUri, session,
						detachedMoreProperties);
				// a directory gets a trailing separator
				if (uriEntryType == StorageNode.NodeType.DIRECTORY)
					flattenedUri += separatorSP;
			}

			uriBuilder.append(flattenedUri);
		}

		return uriBuilder.toString();
	}

	static public String getDataSourceUri(SchemaAccess connection, Parameters moreProperties)
			throws ODataException {
		String toRead = "";
		if (moreProperties != null)
			toRead = moreProperties.getProperty("URI");

		// Sources are tried in order: the given URI, the cached _URI, URI, DataSource, ExcelFile,
		// then "".
		String foundDataSource = StringUtils.defaultIfEmpty(
				StringUtils.defaultIfEmpty(
						StringUtils
								.defaultIfEmpty(
										StringUtils
												.defaultIfEmpty(
														StringUtils.defaultIfEmpty(toRead,
																connection.getProperty("_URI")),
														connection.getProperty("URI")),
										connection.getProperty("DataSource")),
						connection.getProperty("ExcelFile")),
				"");

		StorageTypes.validateUri(connection, moreProperties, foundDataSource);

		return foundDataSource;
	}

	// NOTE: Prepare properties before calling
	public static StorageNode.NodeType getEntryType(String uri, ConfigSession session,
			Parameters moreProperties) throws ODataException {
		String path = StringUtils.trimPath(uri);
		DataSession settings = new DataSession(session, moreProperties, path);
		StorageProvider storage = settings.getAuthMode();
		StorageNode dataEntry = new StorageNode(storage, settings.getInternalPath());

		// Stream storage is always a single file and is never probed.
		if (storage.isStreamStorage())
			return StorageNode.NodeType.FILE;
		else if (storage == SchemeType.LOCAL) {
			RequestHandler2 provider = settings.execute();

			try {
				NodeStatus entryType = provider.prepare(dataEntry);
				if (entryType.nodeType == NodeStatus.NodeType.FILE)
					return StorageNode.NodeType.FILE;
				else if (entryType.nodeType == NodeStatus.NodeType.DIRECTORY)
					return StorageNode.NodeType.DIRECTORY;
			} catch (Exception e) {
				// A failed probe on a file system falls through to the separator check below.
				settings.getPool().log(1, LogCategory.DATA_SOURCE, e);
			}
			finally {
				provider.reset();
			}
		}

		String separator = getSeparator(storage);
		// An empty path or one ending in the storage separator counts as a directory without a
		// query.
		if (StringUtils.isNullOrEmpty(path) || StringUtils.endsWith(path, separator, false)) {
			return StorageNode.NodeType.DIRECTORY;
		} else {
			RequestHandler2 pool = settings.execute();
			try {
				NodeStatus entryType = pool.prepare(dataEntry);
				switch (entryType.nodeType) {
				case FILE:
					return StorageNode.NodeType.FILE;
				case DIRECTORY:
					return StorageNode.NodeType.DIRECTORY;
				case NOT_FOUND:
					return StorageNode.NodeType.UNKNOWN;
				}
			} catch (Exception e) {
				settings.getPool().log(1, LogCategory.DATA_SOURCE, e);
			}
			finally {
				pool.reset();
			}
		}

		return StorageNode.NodeType.UNKNOWN;
	}

	public static boolean isDirectoryUri(String uri) {
		if (StringUtils.isNullOrEmpty(uri))
			return false;
		else
			return StringUtils.endsWith(uri, "/", false) || StringUtils.endsWith(uri, File.separator, false);
	}

	public static boolean isAbsoluteUri(String uri) {
		if (StringUtils.isNullOrEmpty(uri))
			return false;

		return (StringUtils.startsWith(uri, "/", false) || StringUtils.startsWith(uri, File.separator, false));
	}

	public static String removeLeadingSeparator(String uri) {
		if (StringUtils.isNullOrEmpty(uri))
			return uri;
		else if (StringUtils.startsWith(uri, "/", false))
			return uri.substring(1);
		else
			return uri;
	}

	public static String removeTrailingSeparator(String uri) {
		if (StringUtils.isNullOrEmpty(uri))
			return uri;
		else if (StringUtils.endsWith(uri, "/", false))
			return uri.substring(0, uri.length() - 1);
		else
			return uri;
	}

	public static String toDirectoryPath(String uri) {
		return ensureTrailingSeparator(uri, "");
	}

	public static String ensureTrailingSeparator(String uri, String emptyUri) {
		if (StringUtils.isNullOrEmpty(uri))
			return emptyUri;
		else if (!isDirectoryUri(uri))
			return uri + "/";
		else
			return uri;
	}

	public static String getSeparator(StorageProvider storageType) {
		return RemotePaths.isRemoteType(storageType) ? "/" : File.separator;
	}

	public static String joinPath(String uri1, String uri2) {
		return joinPathWithSeparator(uri1, uri2, "/");
	}

	/** path without the '/' and '\\' characters at its start and end; null stays null. */
	public static String trimSlashes(String path) {
		if (path == null)
			return null;
		int begin = 0;
		int end = path.length();
		while (begin < end && (path.charAt(begin) == '/' || path.charAt(begin) == '\\'))
			begin++;
		while (end > begin && (path.charAt(end - 1) == '/' || path.charAt(end - 1) == '\\'))
			end--;
		return path.substring(begin, end);
	}

	public static String joinPathWithSeparator(String uri1, String uri2, String separator) {
		if (StringUtils.isNullOrEmpty(uri1) && StringUtils.isNullOrEmpty(uri2))
			return "";
		else if (StringUtils.isNullOrEmpty(uri1))
			return uri2;
		else if (StringUtils.isNullOrEmpty(uri2))
			return uri1;
		else if (isDirectoryUri(uri1) || isAbsoluteUri(uri2))
			return uri1 + uri2;
		else
			return uri1 + separator + uri2;
	}

	public static boolean shouldIncludeSubdirectories(DataSession settings) throws ODataException {
		// A depth of 0 turns subdirectories off even when they are enabled.
		return settings.getBooleanProperty("IncludeSubdirectories", false) &&
				settings.getIntProperty("DirectoryRetrievalDepth", -1) != 0;
	}

	public static ObjectFilterList listResources(RequestHandler2 provider, StorageNode dataEntry, Logger2 log)
			throws ODataException {
		try {
			return provider.query(dataEntry);
		} catch (HttpErrorException e) {
			int errorCode = e.getCode();
			// These listing error codes give an empty list instead of failing; every other code is
			// rethrown.
			if (errorCode == 524290 || errorCode == 524294
					|| errorCode == 524289
					|| errorCode == 524291
					|| errorCode == 524292) {
				if (log != null) {
					log.log(3, LogCategory.LISTING, "Ignored an error while listing resources under '"
							+ dataEntry.getAbsolutePath()
							+ "', returning an empty resource list: " + StringUtils.describe(e));
					log.log(3, LogCategory.LISTING, e);
				}

				return RemotePaths.noFileFilter();
			} else
				throw e;
		}
	}

	public static JsonPathReader createTextParser(String text) {
		JsonPathReader reader = new JsonPathReader();
		reader.setStrict(true);
		reader.getStringProperty("StringProcessingOptions=3");
		reader.setRoot(text);
		reader.finish();
		return reader;
	}

	/**
	 * Resolves a relative metadata URI against the directory of the discovery base.
	 * Absolute paths and URIs with a scheme are returned unmodified.
	 * 
	 * @param connectionStorage The source type, where "Local" is special, allowing
	 *                          prefixed remote URIs, but not path-type ones
	 * @param discoveryBase     The absolute or relative source document URL (if
	 *                          the data source also has one)
	 * @param configurationUri  An absolute or relative path to resolve
	 * @return The resolved URI
	 */
	public static String resolveRelativeUri(StorageProvider connectionStorage, String discoveryBase,
			String configurationUri) throws ODataException {
		if (StringUtils.isNullOrEmpty(configurationUri))
			return configurationUri;

		// The file scheme is removed and the rest resolved the same way.
		if (StringUtils.startsWith(configurationUri, "file://", true))
			return resolveRelativeUri(connectionStorage, discoveryBase,
					configurationUri.substring("file://".length())); // share the rest of the path resolution logic

		if (isAbsolutePath(configurationUri)) {
			return configurationUri;
		} else if (configurationUri.contains("://")) {
			// A URI with a scheme must use the connection's storage unless that storage is LOCAL
			// or null.
			checkMetadataUri(configurationUri, connectionStorage);
			return configurationUri;
		} else if (StringUtils.isNullOrEmpty(discoveryBase)) {
			return configurationUri;
		} else {
			String resolvedUri = getParentDirectory(discoveryBase);
			// A base with no separator gives no directory, so the URI stays relative.
			if (StringUtils.isNullOrEmpty(resolvedUri))
				return configurationUri;
			else
				return resolvedUri + configurationUri;
		}
	}

	public static void setUriAndType(Parameters properties, String uri) throws ODataException {
		properties.setProperty("URI", uri);

		if (StorageTypes.storageTypeFromUri(uri, null) == SchemeType.LOCAL) {
			properties.setProperty("ConnectionType", SchemeType.LOCAL.getType());
		}
	}

	private static void checkMetadataUri(String uri, StorageProvider storage) throws ODataException {
		if (storage == null || storage == SchemeType.LOCAL)
			return;

		StorageProvider uriStorage = StorageTypes.storageTypeFromUri(uri, null);
		if (uriStorage != storage)
			throw Errors.newRuntimeError(
					"MetadataDiscoveryURI must be a relative path or point to the same storage as the connection (expected prefix: '{0}', provided prefix: '{1}').",
					storage.getUriScheme(), uriStorage.getUriScheme());
	}

	public static boolean isAbsolutePath(String path) {
		if (StringUtils.isNullOrEmpty(path))
			return false;

		char first = path.charAt(0);
		if (first == '/' || first == '\\')
			return true;

		// A drive path needs a letter, a colon and a separator, for example "C:\\x"; "C:x" is
		// relative.
		if (path.length() < 3 || !Character.isLetter(first) || path.charAt(1) != ':')
			return false;

		char sep = path.charAt(2);
		return sep == '/' || sep == '\\';
	}

	public static String getParentDirectory(String path) {
		if (StringUtils.isNullOrEmpty(path))
			return "";

		// A path ending in a separator is already a directory and is returned whole.
		if (path.endsWith("/") || path.endsWith("\\"))
			return path;

		int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		if (slash >= 0)
			return path.substring(0, slash + 1);

		return "";
	}

    /**
     * @return The folder for temporary files (the <code>java.io.tmpdir</code> property).
     */
    public static String tempDirectory()
    {
        return System.getProperty("java.io.tmpdir");
    }

    /**
     * Combines a directory and a file name. If either value is empty the other is returned; if
     * <code>filename</code> starts with '\' or '/' it is returned as is. Otherwise the two are joined
     * with the system's file separator.
     *
     * @param dir      One part of the full file name.
     * @param filename The rest of the file name.
     */
    public static String joinPaths(String dir, String filename)
    {
        // Null and empty are treated the same; when both are empty, filename is returned.
        if (dir == null || dir.length() == 0)
            return filename;
        else if (filename == null || filename.length() == 0)
            return dir;
        else if (filename.startsWith("\\") || filename.startsWith("/"))
            return filename;
        else
        {
            // Accept both '\' and '/' as separators in the input.
            String tmp = dir.replaceAll("\\\\", "/");
            String ours = filename.replaceAll("\\\\", "/");
            String theRetVal = tmp;
            if (!theRetVal.endsWith("/"))
                theRetVal += "/";
            theRetVal = theRetVal + ours;

            // In a replaceAll replacement a backslash is an escape, so it is doubled. Example:
            // "C:\tmp" and "a/b" give "C:/tmp/a/b", which becomes "C:\tmp\a\b" where the separator
            // is '\'.
            return theRetVal.replaceAll("/", File.separator.replaceAll("\\\\", "\\\\\\\\"));
        }
    }
}
