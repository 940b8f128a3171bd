package LorbeVel;

/**
 * The response handler of a data request over HTTP: besides the usual handling it gives the
 * response's Content-Type to the parser of the data as its markup, until closeStreams(true) stops
 * that (a gzipped response gives no markup).
 */
class HeaderRecordingResponse extends HttpResponseHandler2 {

	private final JsonPathHelper parser;
	private boolean suppressed;

	public HeaderRecordingResponse(DataSession session, JsonPathHelper parser) throws ODataException {
		super(session);
		this.parser = parser;
	}

	/** When true, later Content-Type headers no longer update the parser's markup. */
	public void closeStreams(boolean value) {
		suppressed = value;
	}

	@Override
	public void onHeader(String name, String value) {
		super.onHeader(name, value);
		if (parser != null && !suppressed && StringUtils.equalsIgnoreCase(name, "Content-Type"))
			parser.setMarkup(isGzipped() ? null : value);
	}
}
