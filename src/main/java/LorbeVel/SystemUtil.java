package LorbeVel;

/**
 * The text and settings helpers of the SharePoint (Graph) connector, sharing StringUtils; adds the
 * URL pieces and error text that connector needs.
 */
final class SystemUtil {
	private SystemUtil() {
	}

	static boolean isEmpty(String s) {
		return StringUtils.isEmpty(s);
	}

	static boolean parseBoolean(String s, boolean def) {
		return StringUtils.parseBoolean(s, def);
	}

	static void registerErrorPaths(Parameters params, String[] messagePaths, String[] codePaths) throws ODataException {
		StringUtils.registerErrorPaths(params, messagePaths, codePaths);
	}

	static String[] split(String s, boolean trim, String sep, boolean removeEmpty) {
		return StringUtils.split(s, trim, sep, removeEmpty);
	}

	static boolean equalsIgnoreCase(String a, String b) {
		return StringUtils.equalsIgnoreCase(a, b);
	}

	static String[] tokenize(String s, String sep) {
		return StringUtils.tokenize(s, sep);
	}

	static String format(String pattern, String... args) {
		return StringUtils.format(pattern, args);
	}

	static void copyProperties(Parameters from, Parameters to, boolean overwrite) throws ODataException {
		StringUtils.copyProperties(from, to, overwrite);
	}

	static boolean contains(String s, String part, boolean ignoreCase) {
		return StringUtils.contains(s, part, ignoreCase);
	}

	/** One path segment percent-encoded for a URL ("/" is encoded too). */
	static String encodePathSegment(String segment) {
		return StringUtils.urlEncode(segment);
	}

	/**
	 * The host of the URL, e.g. "contoso.sharepoint.com" for "https://contoso.sharepoint.com/sites/a";
	 * with withPort a port given in the URL is kept ("host:8080").
	 */
	static String extractHost(String url, boolean withPort) {
		if (url == null)
			return null;
		String rest = url.contains("://") ? url.substring(url.indexOf("://") + 3) : url;
		int end = rest.length();
		for (char c : new char[] { '/', '?', '#' }) {
			int i = rest.indexOf(c);
			if (i >= 0 && i < end)
				end = i;
		}
		String authority = rest.substring(0, end);
		int at = authority.lastIndexOf('@');
		if (at >= 0)
			authority = authority.substring(at + 1);
		if (!withPort) {
			int colon = authority.lastIndexOf(':');
			if (colon >= 0 && authority.indexOf(']') < colon)
				authority = authority.substring(0, colon);
		}
		return authority;
	}

	/** What the server said about the error: the error's message and the response body, if any. */
	static String getErrorText(HttpException ex) {
		String message = StringUtils.getMessage(ex);
		String body = ex.getBody();
		return StringUtils.isEmpty(body) ? message : message + " " + body;
	}
}
