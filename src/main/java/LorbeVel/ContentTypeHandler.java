package LorbeVel;

import java.util.Hashtable;

/**
 * The response handler of an XML document fetched over HTTP for an RsbXmlBase parser: besides the
 * usual handling it gives the response's Content-Type to the parser as its markup type (checked
 * before parsing), unless the content type is to be ignored or the body is gzipped; the response
 * headers stay readable (getHeaders) for rows that push them.
 */
class ContentTypeHandler extends HttpResponseHandler2 {

	private final RsbXmlBase parser;
	private boolean ignoreContentType = false;

	ContentTypeHandler(DataSession session, RsbXmlBase parser) throws ODataException {
		super(session);
		this.parser = parser;
	}

	void setIgnoreContentType(boolean ignoreContentType) {
		this.ignoreContentType = ignoreContentType;
	}

	/** The response headers, by lower-case name. */
	Hashtable<String, String> getHeaders() {
		return getResponseHeaders();
	}

	@Override
	public void onHeader(String name, String value) {
		super.onHeader(name, value);
		if (parser != null && !ignoreContentType && !isGzipped() && StringUtils.equalsIgnoreCase(name, "Content-Type"))
			parser.setMarkupType(value);
	}
}
