package LorbeVel;

import java.io.File;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

/**
 * Helpers of the feed and item code: names of attributes, escaping for HTML and XML, list values and
 * file paths, sharing StringUtils.
 */
final class ItemUtils {
	private ItemUtils() {
	}

	static boolean isEmpty(String s) {
		return StringUtils.isNullOrEmpty(s);
	}

	static boolean isBlank(String s) {
		return StringUtils.isBlank(s);
	}

	static boolean equalsIgnoreCase(String a, String b) {
		return StringUtils.equalsIgnoreCase(a, b);
	}

	static String escapeHtml(String s) {
		return StringUtils.escapeHtml(s);
	}

	static String escapeXml(String s) {
		return StringUtils.escapeXml(s);
	}

	static String combinePath(String dir, String name) {
		return StringUtils.combinePath(dir, name);
	}

	static String resolvePath(String path) {
		return StringUtils.resolvePath(path);
	}

	/** The path made absolute; a relative one is taken from the folder of the script the context runs. */
	static String resolvePath(CallContext2 context, String path) {
		String base = context != null && context.request != null ? StringUtils.getDirectory(context.request.file) : null;
		return StringUtils.resolvePath(StringUtils.resolvePath(base, path));
	}

	/** path taken against the folder base when relative, then made absolute as above. */
	static String resolvePath(CallContext2 context, String base, String path) {
		return resolvePath(context, StringUtils.resolvePath(base, path));
	}

	/** path against the folder base when relative, made absolute as above (an included file). */
	static String resolveRelative(CallContext2 context, String base, String path) {
		return resolvePath(context, base, path);
	}

	/**
	 * The path with "~" (the root of the scripts' web application) mapped to a file path: by the
	 * web host when there is one, else from the working folder.
	 */
	static String expandHome(CallContext2 context, String path) {
		HostContext host = HostContextProvider.current();
		if (host != null) {
			return host.mapPath(path);
		}
		return resolvePath(context, "." + path.substring(path.indexOf('~') + 1));
	}

	static String resolveHomePath(CallContext2 context, String path) {
		return expandHome(context, path);
	}

	/** The script path (name) and the client that includes it, by default its folder (value). */
	static NameValuePair splitPath(CallContext2 context, String path) {
		NameValuePair pair = new NameValuePair();
		pair.name = path;
		pair.value = getDirectory(path);
		return pair;
	}

	/** The compiled script of that name known to the context; null when there is none or no context. */
	static RequestSender findSource(CallContext2 context, String path, String parentName) throws ODataException {
		MethodLookup lookup = context == null ? null : context.getStore().openFile(path, 5);
		return lookup == null || lookup.targetClass == null ? null : context.getRequestSender(path);
	}

	/** The script file at path, loaded; null when there is no such file. */
	static RequestSender loadSource(CallContext2 context, String path, String baseUri, String originalPath) throws ODataException {
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		BatchCall script = new BatchCall(path, baseUri);
		script.load();
		return script;
	}

	/** The text of the file at path. */
	static String readText(ConfigSession session, String path) throws ODataException {
		return StringUtils.readText(path);
	}

	/** A path for messages, with '/' as separator. */
	static String formatPath(String path) {
		return path == null ? null : path.replace('\\', '/');
	}

	static String getDirectory(String path) {
		return StringUtils.getDirectory(path);
	}

	/** Makes the folder and the folders above it when they are missing. */
	static void ensureDirectory(String path) {
		if (!StringUtils.isNullOrEmpty(path)) {
			new File(path).mkdirs();
		}
	}

	/** A path relative to the working folder when it lies below it, else the path itself. */
	static String getRelativePath(String path) {
		if (path == null) {
			return null;
		}
		String base = new File("").getAbsolutePath();
		String abs = new File(path).getAbsolutePath();
		if (abs.startsWith(base + File.separator)) {
			return abs.substring(base.length() + 1);
		}
		return path;
	}

	static String stackTraceOf(Throwable t) {
		return StringUtils.getStackTrace(t);
	}

	/** The parts of a list, trimmed, without empty parts. */
	static Vector split(String s, String sep) {
		return new Vector<String>(StringUtils.toList(StringUtils.split(s, true, sep, true)));
	}

	static Enumeration keys(Map map) {
		return StringUtils.keys(map);
	}

	static Enumeration<String> keysOf(Map<String, String> map) {
		return java.util.Collections.enumeration(new java.util.ArrayList<String>(map.keySet()));
	}

	/**
	 * The name an attribute is stored under: trimmed and lower case; null when the name is empty or
	 * holds characters a name may not hold.
	 */
	static String normalizeName(String name) {
		if (StringUtils.isBlank(name)) {
			return null;
		}
		String n = name.trim();
		for (int i = 0; i < n.length(); i++) {
			char c = n.charAt(i);
			if (!(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == ':' || c == '#' || c == '@')) {
				return null;
			}
		}
		return n.toLowerCase(java.util.Locale.ROOT);
	}

	/**
	 * Parses an attribute key of an item: "[scope:]name", with "#n" for the n-th value (counted
	 * from 1) or "#" for the number of values, and "*" or "?" in scope or name for every name that
	 * matches. Names are put in lower case unless caseSensitive. Null for an empty key.
	 */
	static KeyInfo2 parseKey(String key, boolean caseSensitive) {
		if (key == null || key.trim().length() == 0) {
			return null;
		}
		String k = key.trim();
		if (!caseSensitive) {
			k = k.toLowerCase(java.util.Locale.ROOT);
		}
		KeyInfo2 info = new KeyInfo2();
		info.name = key;
		int hash = k.lastIndexOf('#');
		if (hash >= 0) {
			String n = k.substring(hash + 1);
			if (n.length() == 0) {
				info.isPublic = true;
				k = k.substring(0, hash);
			} else if (n.chars().allMatch(Character::isDigit)) {
				info.isPublic = true;
				info.algorithm = Integer.parseInt(n);
				k = k.substring(0, hash);
			}
		}
		if (k.length() == 0) {
			return null;
		}
		info.format = k;
		info.comment = k;
		int colon = k.indexOf(':');
		int at = k.indexOf('@');
		if (colon >= 0 && !(at >= 0 && colon > at)) {
			info.source = k.substring(0, colon);
			info.passphrase = k.substring(colon + 1);
		} else {
			info.passphrase = k;
		}
		info.hasPrivate = k.indexOf('*') >= 0 || k.indexOf('?') >= 0;
		return info;
	}

	/** The item as an RSS &lt;item&gt; element (see ElementWriter), the form an item is posted to a remote feed in. */
	static String serialize(AttributeItem item) {
		return new ElementWriter(new java.util.Hashtable(), false, item).render();
	}

	/**
	 * The namespace declarations (" xmlns:p=\"uri\"") of the prefixes the item's attribute names use that are not
	 * declared yet (prefix "rss" is the document's own); each one written is added to namespaceDecls, so the
	 * elements written after it (ElementWriter) do not declare it again. With checkForKids the names of child
	 * items count too.
	 */
	static String toAttributes(AttributeItem item, java.util.Hashtable namespaceDecls, boolean checkForKids) {
		StringBuilder sb = new StringBuilder();
		Vector names = item.matchNames("*:*", checkForKids);
		for (int i = 0; i < names.size(); i++) {
			String name = (String) names.elementAt(i);
			int colon = name.indexOf(':');
			String prefix = colon < 0 ? "" : name.substring(0, colon);
			if (prefix.length() == 0 || prefix.equals("rss") || namespaceDecls.get(prefix) != null) {
				continue;
			}
			String uri = item.getNamespaceUri(prefix);
			if (uri != null) {
				String decl = "xmlns:" + prefix + "=\"" + escapeXml(uri) + "\"";
				namespaceDecls.put(prefix, decl);
				sb.append(' ').append(decl);
			}
		}
		return sb.toString();
	}

	static String normalize(String name) {
		String n = normalizeName(name);
		return n == null ? StringUtils.trim(name) : n;
	}

	static String normalizeKey(String key) {
		return StringUtils.toLowerCase(StringUtils.trim(key));
	}

	/** What keys of the request the web host serves on this thread start with (its path), so keys of different scripts differ; "" when there is none. */
	static String getKeyPrefix() {
		RequestInfo info = RequestInfoHolder.current();
		return info == null || info.getRequest() == null ? "" : info.getRequest().getRequestURI();
	}

	/** Sets the modification time of the file (a path as resolvePath takes it) to now. */
	static void touch(CallContext2 context, String fileName) {
		new java.io.File(resolvePath(context, fileName)).setLastModified(System.currentTimeMillis());
	}

	/** The URL of the request the web host serves on this thread (see RequestInfoHolder); "" when there is none. */
	static String getRequestUrl() {
		RequestInfo info = RequestInfoHolder.current();
		return info == null || info.getRequest() == null ? "" : info.getRequest().getRequestURL().toString();
	}

	/**
	 * Stand-in: prepares the web host's response once the feed formatter is chosen. The driver
	 * serves scripts for no web host (see RequestInfoHolder), so there is no response to prepare.
	 */
	static void prepareContext(CallContext2 context) {
	}

	/** The key as it is when it names an attribute of a scope ("scope:name"), which keeps its case; null for a plain name. */
	static String findParameter(String key) {
		KeyInfo2 info = parseKey(key, true);
		return info != null && info.source != null ? key : null;
	}

	/** The map as a query string "name=value&..." with names and values URL-encoded. */
	static String toQueryString(Map map) {
		StringBuilder sb = new StringBuilder();
		for (Object k : map.keySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			Object v = map.get(k);
			sb.append(StringUtils.urlEncode(String.valueOf(k))).append('=').append(StringUtils.urlEncode(v == null ? "" : v.toString()));
		}
		return sb.toString();
	}

	static String normalizePath(String path) {
		return StringUtils.normalizePath(path);
	}

	/**
	 * The source a cached feed is filled from: a URL ("scheme://...") is read as a remote feed, anything else
	 * is an operation call "name?param=value&...". The cache name is the script the feed belongs to.
	 */
	static ChunkHandler openCache(String cacheName, String source) throws ODataException {
		return openCache(null, cacheName, source);
	}

	static ChunkHandler openCache(CallContext2 context, String cacheName, String source) throws ODataException {
		if (source != null && source.matches("^[A-Za-z][A-Za-z0-9+.-]*://.*")) {
			return new RemoteFeedReader(source);
		}
		return new OperationWrapper(source);
	}

	/** The item's attributes as a query string "name=value&..." (one pair a value), names and values URL-encoded. */
	static String encodeParams(AttributeItem params) {
		StringBuilder sb = new StringBuilder();
		if (params == null) {
			return "";
		}
		Vector names = params.matchNames("*:*", false);
		for (int i = 0; i < names.size(); i++) {
			String name = (String) names.elementAt(i);
			Vector values = params.getValues(name, false);
			for (int j = 0; values != null && j < values.size(); j++) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				Object v = values.elementAt(j);
				sb.append(StringUtils.urlEncode(name)).append('=').append(StringUtils.urlEncode(v == null ? "" : v.toString()));
			}
		}
		return sb.toString();
	}

	/** Whether name matches a pattern with '*' and '?' (case is ignored). */
	static boolean matchesPattern(String name, String pattern) {
		return StringUtils.wildcardMatch(pattern, name, true);
	}

	/** Whether option is one of the ','-or-'&'-separated options in query. */
	static boolean containsOption(String option, String query) {
		return !StringUtils.isNullOrEmpty(query)
				&& StringUtils.contains(StringUtils.split(query.replace('&', ','), true, ",", true), option, true);
	}

	/** A value with its '/' escapes undone. */
	static String decodeValue(String s) {
		if (s == null || s.indexOf('/') < 0) {
			return s;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '/' && i + 1 < s.length()) {
				c = s.charAt(++i);
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/** s with each of the special characters (and escape itself) preceded by escape. */
	static String escape(String s, char[] special, char escape) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length() + 8);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			boolean esc = c == escape;
			for (char x : special) {
				esc |= c == x;
			}
			if (esc) {
				sb.append(escape);
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/** The protocols of a comma-separated list, as "TLSv1.2,TLSv1.3". */
	static String[] parseProtocols(String s) {
		return StringUtils.split(s, true, ",", true);
	}
}
