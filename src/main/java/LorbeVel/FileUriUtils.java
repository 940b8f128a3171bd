package LorbeVel;

/**
 * Helpers for the URIs and paths of file data sources (local paths, "file://" URIs and the paths of
 * cloud storage).
 */
final class FileUriUtils {
	private FileUriUtils() {
	}

	/** The scheme part of a URI with "://" (as "s3://"), or the text before the first '/' when it has none. */
	static String getUriRoot(String uri) {
		if (uri == null) {
			return "";
		}
		int i = uri.indexOf("://");
		if (i >= 0) {
			return uri.substring(0, i + 3);
		}
		int s = uri.indexOf('/');
		return s < 0 ? uri : uri.substring(0, s);
	}

	/** Whether the URI is a local path or a "file://" URI (no other scheme). */
	static boolean isLocal(String uri) {
		if (StringUtils.isBlank(uri)) {
			return false;
		}
		if (uri.regionMatches(true, 0, "file://", 0, 7)) {
			return true;
		}
		int i = uri.indexOf("://");
		return i < 0;
	}

	static boolean isLocalPath(String uri) {
		return isLocal(uri);
	}

	/** Whether a path holds a NUL character or a ".." segment. */
	static boolean isInvalid(String path) {
		if (path == null) {
			return false;
		}
		if (path.indexOf('\0') >= 0) {
			return true;
		}
		for (String seg : path.replace('\\', '/').split("/")) {
			if (seg.equals("..")) {
				return true;
			}
		}
		return false;
	}

	/** folder and name joined with exactly one '/'. */
	static String joinPath(String folder, String name) {
		if (StringUtils.isNullOrEmpty(folder)) {
			return name;
		}
		if (StringUtils.isNullOrEmpty(name)) {
			return folder;
		}
		return removeTrailingSlash(folder) + "/" + removeLeadingSeparator(name);
	}

	/**
	 * The first segment of a path with the separators before it: "/container/dir/a.txt" gives
	 * "/container", so the rest of the path starts after its length. "" for an empty path.
	 */
	static String firstSegment(String path) {
		if (path == null) {
			return "";
		}
		int start = path.length() - removeLeadingSeparator(path).length();
		int end = start;
		while (end < path.length() && path.charAt(end) != '/' && path.charAt(end) != '\\') {
			end++;
		}
		return end == start ? "" : path.substring(0, end);
	}

	static String removeLeadingSeparator(String path) {
		if (path == null) {
			return null;
		}
		int i = 0;
		while (i < path.length() && (path.charAt(i) == '/' || path.charAt(i) == '\\')) {
			i++;
		}
		return path.substring(i);
	}

	static String removeTrailingSlash(String path) {
		if (path == null) {
			return null;
		}
		int e = path.length();
		while (e > 1 && (path.charAt(e - 1) == '/' || path.charAt(e - 1) == '\\')) {
			e--;
		}
		return path.substring(0, e);
	}

	static String removeTrailingSeparator(String path) {
		return removeTrailingSlash(path);
	}

	static boolean startsWithSlash(String path) {
		return path != null && (path.startsWith("/") || path.startsWith("\\"));
	}
}
