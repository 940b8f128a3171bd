package LorbeVel;

/**
 * Works out the storage provider from an explicit tag, ConnectionType, or the URI scheme.
 */
public class StorageTypes {
	public static void setStorageType(Parameters p, StorageProvider storageType) throws ODataException {
		if (p == null || storageType == null || storageType == SchemeType.UNKNOWN)
			return;
		p.put("_StorageType", storageType.getType());
	}

	public static StorageProvider getStorageType(SchemaAccess scheme, Parameters p)
			throws ODataException {
		// A cached _StorageType tag wins; an unknown tag falls back to full resolution.
		String tag = (p == null) ? null : p.get("_StorageType");
		if (!StringUtils.isEmpty(tag)) {
			StorageProvider res = SchemeType.fromName(StringUtils.normalize(tag));
			if (res != null)
				return res;
		}
		return resolveStorageType(scheme, p);
	}

	public static StorageProvider resolveStorageType(SchemaAccess scheme, Parameters p)
			throws ODataException {
		// The ConnectionType in parameters takes precedence over the one in the scheme.
		String type = StringUtils.firstNonEmpty(
				(p == null) ? null : p.get("ConnectionType"), scheme.get("ConnectionType"));
		StorageProvider result = storageTypeOf(type);
		if (result == SchemeType.UNKNOWN) {
			String uri = resolveDataSource(scheme, p);
			result = storageTypeFromUri(uri, scheme);
		}
		return result;
	}

	public static String resolveDataSource(SchemaAccess scheme, Parameters p) throws ODataException {
		// Order is DataSource, then scheme URI, then parameter URI.
		return StringUtils.firstNonEmpty(scheme.get("DataSource"),
				StringUtils.firstNonEmpty(scheme.get("URI"), (p == null) ? null : p.get("URI")));
	}

	public static StorageProvider storageTypeFromUri(String uri, SchemaAccess scheme) {
		if (StringUtils.isEmpty(uri))
			return SchemeType.UNKNOWN;
		uri = StringUtils.normalize(uri);
		for (StorageProvider storageType : SchemeType.all()) {
			// The first provider whose scheme prefixes the URI wins, so the order of all()
			// matters.
			if (uri.startsWith(storageType.getUriScheme())) {
				if (storageType == SchemeType.S3 && usesCustomEndpoint(scheme))
					return SchemeType.S3_CUSTOM;
				return storageType;
			}
		}
		if (uri.contains("://") && !uri.startsWith("file://"))
			return SchemeType.UNKNOWN;
		return SchemeType.LOCAL;
	}

	// A base URL without any of the standard S3 host prefixes points at a custom endpoint
	private static boolean usesCustomEndpoint(SchemaAccess scheme) {
		if (scheme == null)
			return false;
		// StorageBaseURL is preferred over CustomURL.
		String baseUrl = StringUtils.firstNonEmpty(scheme.get("StorageBaseURL"), scheme.get("CustomURL"));
		if (!StringUtils.isEmpty(baseUrl)) {
			String[] standardPrefixes = new String[] {
					"s3.dualstack.", "s3-accesspoint.", "s3-website-", "s3-website.", "s3-fips-", "s3-fips.", "s3-"
			};
			for (String prefix : standardPrefixes) {
				if (StringUtils.contains(baseUrl, prefix, true))
					return false;
			}
			return true;
		}
		return false;
	}

	public static void validateUri(SchemaAccess scheme, Parameters p, String uri)
			throws ODataException {
		if (StringUtils.isEmpty(uri))
			return;
		String type = null;
		if (p != null)
			type = p.get("ConnectionType");
		type = StringUtils.firstNonEmpty(type, scheme.get("ConnectionType"));
		if (StringUtils.isEmpty(type))
			return;
		StorageProvider storageType = storageTypeOf(type);
		StorageProvider actual = storageTypeFromUri(uri, null);
		// A local connection type tolerates a URI of unrecognized scheme.
		if (storageType == SchemeType.LOCAL && actual == SchemeType.UNKNOWN)
			return;
		if (actual != storageType) {
			String expectedStorageTypeName = StringUtils.capitalize(storageType.getType());
			String requiredUriScheme = storageType.getUriScheme();
			String actualUriRoot = FileUriUtils.getUriRoot(uri);
			throw ErrorFactory3.newRuntimeError(
					"URI for connection type {0} must start with the prefix: {1}. Provided prefix: {2}.",
					new Object[] { expectedStorageTypeName, requiredUriScheme, actualUriRoot });
		}
	}

	/**
	 * Empty yields UNKNOWN, while a non-empty but unknown name throws.
	 */
	public static StorageProvider storageTypeOf(String type) throws ODataException {
		if (StringUtils.isEmpty(type))
			return SchemeType.UNKNOWN;
		StorageProvider res = SchemeType.fromName(StringUtils.normalize(type));
		if (res == null)
			throw ErrorFactory3.newRuntimeError("Invalid ConnectionType specified {0}", new Object[] { type });
		return res;
	}
}
