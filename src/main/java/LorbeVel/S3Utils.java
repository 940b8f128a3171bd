package LorbeVel;

import java.util.HashMap;

/**
 * Bucket storages reached through the S3 API (Amazon S3 and compatible object stores): a URI names
 * the bucket, then the object path, e.g. s3://bucket/folder/file.csv.
 */
final class S3Utils {
	private S3Utils() {
	}

	/**
	 * The bucket ("BucketName") and the object path ("cdata_internal_absolute_path") of the URI;
	 * scheme is the provider's URI scheme, dropped from the front. A trailing slash is kept so the
	 * path still reads as a folder.
	 */
	static HashMap<String, String> getMetadata(String uri, String scheme) throws ODataException {
		String rest = uri;
		if (!StringUtils.isNullOrEmpty(scheme) && rest.regionMatches(true, 0, scheme, 0, scheme.length()))
			rest = rest.substring(scheme.length());
		else if (rest.contains("://"))
			rest = rest.substring(rest.indexOf("://") + 3);
		rest = FileUriUtils.removeLeadingSeparator(rest);
		int slash = rest.indexOf('/');
		String bucket = slash < 0 ? rest : rest.substring(0, slash);
		String path = slash < 0 ? "" : rest.substring(slash + 1);
		if (StringUtils.isNullOrEmpty(bucket))
			throw ErrorFactory3.newRuntimeError("The bucket must be specified in the URI (e.g. {0}bucket/folder).", scheme);
		HashMap<String, String> properties = new HashMap<String, String>();
		properties.put("BucketName", bucket);
		properties.put("cdata_internal_absolute_path", path);
		return properties;
	}

	/** The storage of a bucket: the S3 requests, with listings limited to the configured depth. */
	static RequestHandler2 createProvider(DataSession session, HttpResponseHandler2 listener) throws ODataException {
		return new DepthLimitedDelegate(new S3StorageSource(session, listener), session);
	}
}
