package LorbeVel;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Builds a URL from its parts: scheme, host, port, path segments and query parameters, or starts
 * from a URL given as text. Path segments and query values are kept unencoded and percent-encoded
 * (UTF-8) when the URL is written, unless encoding is turned off; query text added whole is taken
 * as already encoded.
 */
class UrlBuilder {
	private String scheme;
	private String host;
	private int port = -1;
	private final List<String> segments = new ArrayList<String>();
	private boolean absolute = true;
	private boolean trailingSlash;
	private boolean encoded = true;
	/** Each entry is a name and a value, or a raw (encoded) piece with a null value and raw set. */
	private final List<String[]> query = new ArrayList<String[]>();
	private String fragment;

	UrlBuilder() {
	}

	/** Starts from a URL (scheme://host[:port]/path?query#fragment), or from a path alone. */
	UrlBuilder(String url) {
		if (url == null)
			return;
		String rest = url.trim();
		int hash = rest.indexOf('#');
		if (hash >= 0) {
			fragment = rest.substring(hash + 1);
			rest = rest.substring(0, hash);
		}
		int q = rest.indexOf('?');
		if (q >= 0) {
			addQuery(rest.substring(q + 1));
			rest = rest.substring(0, q);
		}
		int sep = rest.indexOf("://");
		if (sep > 0) {
			scheme = rest.substring(0, sep);
			rest = rest.substring(sep + 3);
			int slash = rest.indexOf('/');
			String authority = slash < 0 ? rest : rest.substring(0, slash);
			rest = slash < 0 ? "" : rest.substring(slash);
			int at = authority.lastIndexOf('@');
			if (at >= 0)
				authority = authority.substring(at + 1);
			int colon = authority.lastIndexOf(':');
			if (colon > 0 && authority.indexOf(']', colon) < 0) {
				port = StringUtils.toInt(authority.substring(colon + 1), -1);
				authority = authority.substring(0, colon);
			}
			host = authority;
		} else {
			absolute = rest.startsWith("/");
		}
		setPath(rest);
	}

	public UrlBuilder scheme(String scheme) {
		this.scheme = scheme;
		return this;
	}

	public UrlBuilder setScheme(String scheme) {
		return scheme(scheme);
	}

	public UrlBuilder host(String host) {
		this.host = host;
		return this;
	}

	public UrlBuilder setHost(String host) {
		return host(host);
	}

	/** The port; a negative one is left out of the URL. */
	public UrlBuilder setPort(int port) {
		this.port = port;
		return this;
	}

	/** Whether a path without a host starts with '/'. */
	public UrlBuilder setAbsolute(boolean absolute) {
		this.absolute = absolute;
		return this;
	}

	/** Marks the parts given so far as the whole URL: a path with a host is rooted at '/'. */
	public UrlBuilder complete() {
		return setAbsolute(true);
	}

	/** Whether path segments and query values are percent-encoded when the URL is written. */
	public UrlBuilder setEncoded(boolean encoded) {
		this.encoded = encoded;
		return this;
	}

	/** Replaces the path with the given segments. */
	public UrlBuilder setPathSegments(String[] parts) {
		segments.clear();
		trailingSlash = false;
		return addPathSegments(parts);
	}

	/** Adds segments to the end of the path; a segment may itself hold '/'-separated parts. */
	public UrlBuilder addPathSegments(String[] parts) {
		if (parts != null) {
			for (String part : parts)
				addSegments(part);
		}
		return this;
	}

	public UrlBuilder appendPath(String[] parts) {
		return addPathSegments(parts);
	}

	/** The (unencoded) segments of the path. */
	public String[] getPathSegments() {
		return segments.toArray(new String[0]);
	}

	/** The URL reduced to its path: the query and fragment are dropped. */
	public UrlBuilder resetPath() {
		query.clear();
		fragment = null;
		return this;
	}

	/** Adds the segments of a '/'-separated path under the current path. */
	public UrlBuilder setPath(String path) {
		addSegments(path);
		return this;
	}

	private void addSegments(String path) {
		if (path == null)
			return;
		for (String s : path.split("/")) {
			if (s.length() > 0)
				segments.add(s);
		}
		trailingSlash = path.endsWith("/") && !segments.isEmpty();
	}

	/** Adds query text as it is given ("a=1&b=2", already encoded). */
	public UrlBuilder addQuery(String rawQuery) {
		if (!StringUtils.isEmpty(rawQuery)) {
			for (String piece : rawQuery.split("&")) {
				if (piece.length() > 0)
					query.add(new String[] { piece, null });
			}
		}
		return this;
	}

	/** Adds one query parameter; a null value adds nothing. */
	public UrlBuilder addQuery(String name, String value) {
		if (name != null && value != null)
			query.add(new String[] { name, value });
		return this;
	}

	/** A copy that can be changed without changing this one. */
	public UrlBuilder copy() {
		UrlBuilder b = new UrlBuilder();
		b.scheme = scheme;
		b.host = host;
		b.port = port;
		b.segments.addAll(segments);
		b.absolute = absolute;
		b.trailingSlash = trailingSlash;
		b.encoded = encoded;
		for (String[] p : query)
			b.query.add(p.clone());
		b.fragment = fragment;
		return b;
	}

	public UrlBuilder normalize() {
		return normalize(false);
	}

	/**
	 * Lower-cases scheme and host, drops the scheme's default port, resolves "." and ".." segments
	 * and, when dropTrailingSlash is set, the path's trailing slash.
	 */
	public UrlBuilder normalize(boolean dropTrailingSlash) {
		if (scheme != null)
			scheme = scheme.toLowerCase(Locale.ROOT);
		if (host != null)
			host = host.toLowerCase(Locale.ROOT);
		if (("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443))
			port = -1;
		List<String> out = new ArrayList<String>();
		for (String s : segments) {
			if (".".equals(s))
				continue;
			if ("..".equals(s)) {
				if (!out.isEmpty())
					out.remove(out.size() - 1);
				continue;
			}
			out.add(s);
		}
		segments.clear();
		segments.addAll(out);
		if (dropTrailingSlash || segments.isEmpty())
			trailingSlash = false;
		return this;
	}

	/** The path, and the query when withQuery is set. */
	public String toPathString(boolean withQuery) {
		return pathAndQuery(encoded, withQuery);
	}

	public String build() {
		return build(encoded);
	}

	/** The whole URL, with path segments and query values encoded when encode is set. */
	public String build(boolean encode) {
		StringBuilder sb = new StringBuilder();
		if (!StringUtils.isEmpty(host)) {
			if (!StringUtils.isEmpty(scheme))
				sb.append(scheme).append("://");
			else
				sb.append("//");
			sb.append(host);
			if (port >= 0)
				sb.append(':').append(port);
		} else if (!StringUtils.isEmpty(scheme)) {
			sb.append(scheme).append(':');
		}
		sb.append(pathAndQuery(encode, true));
		if (fragment != null)
			sb.append('#').append(fragment);
		return sb.toString();
	}

	private String pathAndQuery(boolean encode, boolean withQuery) {
		StringBuilder sb = new StringBuilder();
		boolean rooted = absolute || !StringUtils.isEmpty(host);
		for (int i = 0; i < segments.size(); i++) {
			if (i > 0 || rooted)
				sb.append('/');
			sb.append(encode ? encodeSegment(segments.get(i)) : segments.get(i));
		}
		if (trailingSlash || (segments.isEmpty() && rooted && StringUtils.isEmpty(host)))
			sb.append('/');
		if (withQuery && !query.isEmpty()) {
			sb.append('?');
			for (int i = 0; i < query.size(); i++) {
				String[] p = query.get(i);
				if (i > 0)
					sb.append('&');
				if (p[1] == null) {
					sb.append(p[0]);
				} else {
					sb.append(encode ? encodeComponent(p[0]) : p[0]).append('=');
					sb.append(encode ? encodeComponent(p[1]) : p[1]);
				}
			}
		}
		return sb.toString();
	}

	private static String encodeComponent(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
	}

	/** Encodes a path segment, keeping the characters a path may hold as they are. */
	private static String encodeSegment(String s) {
		StringBuilder sb = new StringBuilder();
		for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
			int c = b & 0xff;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| "-._~!$&'()*+,;=:@".indexOf(c) >= 0) {
				sb.append((char) c);
			} else {
				sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
					.append(Character.toUpperCase(Character.forDigit(c & 15, 16)));
			}
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return build();
	}
}
