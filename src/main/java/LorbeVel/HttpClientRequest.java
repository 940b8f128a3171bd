package LorbeVel;

/**
 * One API call (Dropbox, Google Drive): the request is sent, with a JSON body when setHeader gave
 * one, and the response body goes to a ResponseBuffer, or is written to a CharSink (e.g. a
 * JsonStreamReader) once it has arrived, or is streamed to an HttpResponseHandler2 (a download).
 */
class HttpClientRequest {
	private final HttpRequest request;
	private final HttpRequestExecutor executor;
	private final ResponseBuffer buffer;
	private final CharSink sink;
	private final HttpResponseHandler2 handler;

	HttpClientRequest(HttpRequest request, ResponseBuffer buffer) {
		this.request = request;
		this.executor = new HttpRequestExecutor(request);
		this.buffer = buffer;
		this.sink = null;
		this.handler = null;
	}

	HttpClientRequest(HttpRequest request, CharSink sink) {
		this.request = request;
		this.executor = new HttpRequestExecutor(request);
		this.buffer = new ResponseBuffer();
		this.sink = sink;
		this.handler = null;
	}

	/** A call whose response body is streamed to handler (none kept when it is null). */
	HttpClientRequest(HttpRequest request, HttpResponseHandler2 handler) {
		this.request = request;
		this.executor = new HttpRequestExecutor(request);
		this.buffer = new ResponseBuffer();
		this.sink = null;
		this.handler = handler;
	}

	/** The JSON argument of the call, sent as the request body. */
	void setHeader(String body) {
		executor.setBody(body);
	}

	/** Sends the request with its method (POST unless set otherwise) and hands the response on. */
	void execute() throws ODataException {
		if (handler != null) {
			executor.setListener(handler);
		} else {
			executor.setListener(buffer);
		}
		executor.sendRequest(request.getMethod());
		if (sink != null) {
			char[] text = buffer.getText().toCharArray();
			try {
				sink.write(text, 0, text.length);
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

	/** Stops the call in progress. */
	void abort() {
		executor.abort();
	}
}
