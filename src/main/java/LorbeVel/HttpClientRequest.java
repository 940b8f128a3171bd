package LorbeVel;

/**
 * One Dropbox API call: the request is sent with a JSON body (setHeader) and the response body goes
 * to a ResponseBuffer, or is written to a CharSink (e.g. a JsonStreamReader) once it has arrived.
 */
class HttpClientRequest {
	private final HttpRequest request;
	private final HttpRequestExecutor executor;
	private final ResponseBuffer buffer;
	private final CharSink sink;

	HttpClientRequest(HttpRequest request, ResponseBuffer buffer) {
		this.request = request;
		this.executor = new HttpRequestExecutor(request);
		this.buffer = buffer;
		this.sink = null;
	}

	HttpClientRequest(HttpRequest request, CharSink sink) {
		this.request = request;
		this.executor = new HttpRequestExecutor(request);
		this.buffer = new ResponseBuffer();
		this.sink = sink;
	}

	/** The JSON argument of the call, sent as the request body. */
	void setHeader(String body) {
		executor.setBody(body);
	}

	/** Sends the request with its method (POST unless set otherwise) and hands the response on. */
	void execute() throws ODataException {
		executor.setListener(buffer);
		executor.sendRequest(request.getMethod());
		if (sink != null) {
			char[] text = buffer.getText().toCharArray();
			try {
				sink.write2(text, 0, text.length);
				sink.flush();
			} catch (ODataException e) {
				throw e;
			} catch (Exception e) {
				throw ExceptionWrapper.wrap(e);
			}
		}
	}

	void send() throws ODataException {
		execute();
	}

	void close() {
		executor.releaseResources();
	}
}
