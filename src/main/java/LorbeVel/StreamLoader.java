package LorbeVel;

import java.util.Hashtable;

/**
 * The response handler of an XML document fetched over HTTP: besides the usual handling it gives
 * the response's Content-Type to the content writer (unless the content type is to be ignored, or
 * the body is gzipped: then the type is not the document's) and keeps the response's cookies, so
 * the loader can put headers and cookies into its rows.
 */
class StreamLoader extends HttpResponseHandler2 {

	private final ContentWriter writer;
	private final Hashtable<String, String> cookies = new Hashtable<String, String>();
	private boolean ignoreContentType = false;

	StreamLoader(DataSession session, ContentWriter writer) throws ODataException {
		super(session);
		this.writer = writer;
	}

	void setIgnoreContentType(boolean ignoreContentType) {
		this.ignoreContentType = ignoreContentType;
	}

	/** The response headers, by lower-case name. */
	Hashtable<String, String> getHeaders() {
		return getResponseHeaders();
	}

	/** The cookies the response sets, by name. */
	Hashtable<String, String> getCookies() {
		return cookies;
	}

	@Override
	public void onHeader(String name, String value) {
		super.onHeader(name, value);
		if (StringUtils.equalsIgnoreCase(name, "Set-Cookie") && value != null) {
			String pair = value.indexOf(';') < 0 ? value : value.substring(0, value.indexOf(';'));
			int eq = pair.indexOf('=');
			if (eq > 0)
				cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
		} else if (writer != null && !ignoreContentType && !isGzipped() && StringUtils.equalsIgnoreCase(name, "Content-Type")) {
			writer.setMarkupType(value);
		}
	}
}
