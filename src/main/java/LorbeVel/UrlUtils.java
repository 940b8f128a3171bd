package LorbeVel;

import java.net.URI;

/**
 * Helpers for the URLs of OData feeds: joining links, the entity set of a feed and URLs fit for logs.
 */
final class UrlUtils {
	private UrlUtils() {
	}

	/** href resolved against baseUrl; an absolute href is returned as it is. */
	static String combine(String baseUrl, String href) {
		if (StringUtils.isNullOrEmpty(href)) {
			return baseUrl;
		}
		if (StringUtils.isNullOrEmpty(baseUrl) || href.contains("://")) {
			return href;
		}
		try {
			String base = baseUrl.endsWith("/") || href.startsWith("/") ? baseUrl : baseUrl + "/";
			return new URI(base).resolve(href).toString();
		} catch (Exception ex) {
			return (baseUrl.endsWith("/") ? baseUrl : baseUrl + "/") + (href.startsWith("/") ? href.substring(1) : href);
		}
	}

	/** A URL without surrounding blanks and trailing '/'. */
	static String normalize(String url) {
		return StringUtils.trimPath(url);
	}

	/** The entity set a feed URL reads: its last path segment, without query and key. */
	static String getEntitySet(String feedUrl) {
		if (feedUrl == null) {
			return null;
		}
		String u = feedUrl;
		int q = u.indexOf('?');
		if (q >= 0) {
			u = u.substring(0, q);
		}
		u = StringUtils.trimPath(u);
		String seg = u.substring(u.lastIndexOf('/') + 1);
		int p = seg.indexOf('(');
		return StringUtils.urlDecode(p >= 0 ? seg.substring(0, p) : seg);
	}

	/** A URL fit for logs and errors: user information and query string left out. */
	static String sanitize(String url) {
		if (url == null) {
			return null;
		}
		String u = url;
		int q = u.indexOf('?');
		if (q >= 0) {
			u = u.substring(0, q);
		}
		int scheme = u.indexOf("://");
		int at = u.indexOf('@', scheme < 0 ? 0 : scheme + 3);
		int slash = u.indexOf('/', scheme < 0 ? 0 : scheme + 3);
		if (scheme >= 0 && at > 0 && (slash < 0 || at < slash)) {
			u = u.substring(0, scheme + 3) + u.substring(at + 1);
		}
		return u;
	}
}
