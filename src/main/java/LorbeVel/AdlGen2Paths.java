package LorbeVel;

/**
 * The resource part of Azure Data Lake Storage Gen2 request URLs (what follows the account's
 * domain): the file system, then the path, each segment URL-encoded.
 */
final class AdlGen2Paths {
	private AdlGen2Paths() {
	}

	/** "fs/dir/a%20b.csv" for the file system fs and the path "dir/a b.csv"; just "fs" for an empty path. */
	static String encodePath(String fileSystem, String path) {
		String encoded = StringUtils.urlEncode(fileSystem);
		String rest = FileUriUtils.removeLeadingSeparator(path);
		return StringUtils.isNullOrEmpty(rest) ? encoded : encoded + "/" + StringUtils.encodePath(rest);
	}
}
