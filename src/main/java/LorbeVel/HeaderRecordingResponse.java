package LorbeVel;

/**
 * The response handler of a data request over HTTP: besides the usual handling it gives the
 * response's Content-Type to the parser of the data as its markup, until closeStreams(true) stops
 * that (a gzipped response gives no markup), and keeps the cookies the response sets.
 */
class HeaderRecordingResponse extends HttpResponseHandler2 {

	private final JsonPathHelper parser;
	private boolean suppressed;
	private final java.util.Hashtable<String, String> cookies = new java.util.Hashtable<String, String>();

	public HeaderRecordingResponse(DataSession session, JsonPathHelper parser) throws ODataException {
		super(session);
		this.parser = parser;
	}

	/** When true, later Content-Type headers no longer update the parser's markup. */
	public void closeStreams(boolean value) {
		suppressed = value;
	}

	/** The cookies the response sets (Set-Cookie), by name: their values without the attributes. */
	public java.util.Hashtable<String, String> getCookies() {
		return cookies;
	}

	@Override
	public void onHeader(String name, String value) {
		super.onHeader(name, value);
		if (StringUtils.equalsIgnoreCase(name, "Set-Cookie") && value != null) {
			String pair = value.indexOf(';') >= 0 ? value.substring(0, value.indexOf(';')) : value;
			int eq = pair.indexOf('=');
			if (eq > 0)
				cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
		}
		if (parser != null && !suppressed && StringUtils.equalsIgnoreCase(name, "Content-Type"))
			parser.setMarkup(isGzipped() ? null : value);
	}
}
