package LorbeVel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Sends the HTTP request described by an {@link HttpRequest} (URL, method, headers, authorization,
 * proxy, timeout, redirects) and hands the response to the listeners set on it. The body is given
 * as text, bytes, form parameters or multipart parts; a body read from a stream of unknown length
 * goes out chunked, and a Content-Encoding of gzip or deflate set on the request compresses it.
 * Compressed and chunked responses are decoded before the listeners see them. The status, the
 * response headers (keyed in lower case) and the cookies stay readable after the request ends.
 * An error status is raised as an HttpException with the message the server sent, unless status
 * checking is turned off. The transport is the JDK's java.net.http client.
 */
public class HttpRequestExecutor {

	private static final int BLOCK_SIZE = 16384;
	private static final int ERROR_BODY_LIMIT = 1024 * 1024;

	private final HttpRequest request;
	private final boolean checkStatus;

	private ExtendedResult listener;
	private ResponseBuffer buffer;
	private HttpResponseHandler2 handler;
	private HttpResponseHandler2 secondary;

	private byte[] body;
	private final List<String[]> parameters = new ArrayList<String[]>();
	private final List<Object[]> parts = new ArrayList<Object[]>();

	private int statusCode = 0;
	private String reason = "";
	private String httpVersion = "HTTP/1.1";
	private final Hashtable<String, String> responseHeaders = new Hashtable<String, String>();
	private final Hashtable<String, String> cookies = new Hashtable<String, String>();

	private volatile boolean cancelled = false;
	private volatile InputStream responseStream = null;
	private HttpClient client = null;

	/**
	 * An executor that raises an error status as an exception.
	 */
	public HttpRequestExecutor(HttpRequest request) {
		this(request, true);
	}

	/**
	 * @param checkStatus when false, an error status is not raised and its body goes to the
	 *                    listeners like any other response (e.g. a SOAP fault the caller parses).
	 */
	public HttpRequestExecutor(HttpRequest request, boolean checkStatus) {
		this.request = request;
		this.checkStatus = checkStatus;
	}

	//region body

	/** The body as text, in the request's charset. */
	public void setBody(String text) {
		this.body = text == null ? null : text.getBytes(charset(request.getEncoding()));
	}

	public void setPostData(String text) {
		setBody(text);
	}

	public void setBodyBytes(byte[] bytes) {
		this.body = bytes;
	}

	/** The body set as text or bytes, decoded in the request's charset; "" when there is none. */
	public String getBody() {
		return body == null ? "" : new String(body, charset(request.getEncoding()));
	}

	/** A form parameter: URL-encoded into the body, or into the query for a request with no body. */
	public void addParameter(String name, String value) {
		parameters.add(new String[] { name, value == null ? "" : value });
	}

	/** A binary form field; its presence makes the body multipart/form-data. */
	public void addBinaryParameter(String name, byte[] data) {
		parts.add(new Object[] { name, null, "application/octet-stream", data });
	}

	/** A file read from disk, sent as a multipart part named after the file. */
	public void addFile(String name, String path) throws ODataException {
		try (InputStream in = new FileInputStream(path)) {
			String fileName = new java.io.File(path).getName();
			parts.add(new Object[] { name, fileName, "application/octet-stream", readAll(in, -1) });
		} catch (IOException ex) {
			throw ExceptionWrapper.wrap(ex);
		}
	}

	public void addFileData(String name, String fileName, byte[] data) {
		parts.add(new Object[] { name, fileName, "application/octet-stream", data });
	}

	/** A text form field with its own content type ("" for none). */
	public void addFormField(String name, String value, String contentType) {
		parts.add(new Object[] { name, null, StringUtils.isEmpty(contentType) ? null : contentType,
				(value == null ? "" : value).getBytes(charset(request.getEncoding())) });
	}

	public void addFormData(String name, String value) {
		addFormField(name, value, null);
	}

	//endregion

	//region listeners

	/** Gets the transfer events (status, headers, body blocks); null removes it. */
	public void setListener(ExtendedResult listener) {
		this.listener = listener;
	}

	/** Collects the body; null removes it. */
	public void setListener(ResponseBuffer buffer) {
		this.buffer = buffer;
	}

	public void setListener(HttpResponseHandler2 handler) {
		this.handler = handler;
	}

	public void setResponseHandler(HttpResponseHandler2 handler) {
		this.handler = handler;
	}

	public void setResponseHandler(ResponseBuffer buffer) {
		this.buffer = buffer;
	}

	public void setResponseListener(HttpResponseHandler2 handler) {
		this.handler = handler;
	}

	/** A second handler that gets the same status, headers and body as the first. */
	public void setSecondaryListener(HttpResponseHandler2 handler) {
		this.secondary = handler;
	}

	//endregion

	//region sending

	public void doGet() throws ODataException {
		sendRequest("GET");
	}

	public void post() throws ODataException {
		sendRequest("POST");
	}

	public void execute(String method) throws ODataException {
		sendRequest(method);
	}

	/**
	 * Sends the request with the given method (the request's own method when empty), follows
	 * redirects up to the request's limit and streams the response to the listeners.
	 */
	public void sendRequest(String method) throws ODataException {
		if (StringUtils.isEmpty(method))
			method = request.getMethod();
		method = method.toUpperCase(Locale.ROOT);
		// "upload" is the multipart form post of the upload functions.
		if ("UPLOAD".equals(method))
			method = "POST";

		CallLimiter limiter = request.getCallLimiter();
		if (limiter != null) {
			limiter.increment();
			limiter.flush();
		}

		reset();
		cancelled = false;
		String url = request.getUrl();
		if (StringUtils.isEmpty(url))
			throw ExceptionWrapper.wrap("No URL is set for the HTTP request.");

		Hashtable headers = request.getAllHeaders();
		byte[] payload = null;
		InputStream streamed = null;
		String contentType = request.getContentType();
		if (!parts.isEmpty() || "MULTIPARTFORMDATA".equalsIgnoreCase(request.getBodyType())) {
			String boundary = "----boundary" + Long.toHexString(System.nanoTime());
			payload = buildMultipart(boundary);
			contentType = "multipart/form-data; boundary=" + boundary;
		} else if (body != null) {
			payload = body;
		} else if (!parameters.isEmpty() && !isBodyless(method)) {
			payload = encodeParameters().getBytes(charset(request.getEncoding()));
		} else if (request.isInputStreamSet() && request.getInputStream() != null) {
			streamed = request.getInputStream();
		}
		if (!parameters.isEmpty() && (payload == null && streamed == null))
			url = url + (url.indexOf('?') < 0 ? "?" : "&") + encodeParameters();
		if (isBodyless(method) && (payload != null || streamed != null) && !request.isAllowGetWithPostData()
				&& !"DELETE".equals(method)) {
			payload = null;
			streamed = null;
		}

		String requestEncoding = findHeader(headers, "Content-Encoding");
		if (payload != null && requestEncoding != null)
			payload = compress(payload, requestEncoding);

		int redirects = 0;
		while (true) {
			HttpResponse<InputStream> response = send(url, method, headers, contentType, payload, streamed);
			readStatus(response);
			String location = response.headers().firstValue("location").orElse(null);
			if (statusCode >= 300 && statusCode < 400 && statusCode != 304 && location != null
					&& redirects < request.getMaxRedirects()) {
				boolean[] accept = new boolean[] { true };
				if (listener != null)
					listener.onRedirect(location, accept);
				if (accept[0]) {
					closeQuietly(response.body());
					redirects++;
					url = URI.create(url).resolve(location).toString();
					// 303, and 301/302 after a POST, continue as a GET without the body.
					if (statusCode == 303 || ((statusCode == 301 || statusCode == 302) && "POST".equals(method))) {
						method = "GET";
						payload = null;
						streamed = null;
					}
					continue;
				}
			}
			readResponse(response);
			return;
		}
	}

	private HttpResponse<InputStream> send(String url, String method, Hashtable headers, String contentType,
			byte[] payload, InputStream streamed) throws ODataException {
		java.net.http.HttpRequest.Builder builder;
		try {
			builder = java.net.http.HttpRequest.newBuilder(URI.create(url));
		} catch (IllegalArgumentException ex) {
			throw ExceptionWrapper.wrap("Invalid URL: " + UrlUtils.sanitize(url));
		}
		String host = URI.create(url).getHost();
		String originalHost = URI.create(request.getUrl()).getHost();
		boolean sameHost = host == null ? originalHost == null : host.equalsIgnoreCase(originalHost);
		int timeout = request.getTimeout();
		if (timeout > 0)
			builder.timeout(Duration.ofSeconds(timeout));
		for (Enumeration e = headers.keys(); e.hasMoreElements();) {
			String name = String.valueOf(e.nextElement());
			Object value = headers.get(name);
			if (value == null || isRestricted(name) || StringUtils.equalsIgnoreCase(name, "Content-Type")
					|| (!sameHost && StringUtils.equalsIgnoreCase(name, "Authorization")))
				continue;
			builder.header(name, String.valueOf(value));
		}
		if (sameHost && findHeader(headers, "Authorization") == null && !StringUtils.isEmpty(request.getUsername())
				&& (StringUtils.isEmpty(request.getAuthScheme()) || StringUtils.equalsIgnoreCase(request.getAuthScheme(), "Basic"))) {
			String credentials = request.getUsername() + ":" + StringUtils.defaultString(request.getPassword(), "");
			builder.header("Authorization", "Basic " + java.util.Base64.getEncoder()
					.encodeToString(credentials.getBytes(charset("utf-8"))));
		}
		String cookieHeader = buildCookieHeader(findHeader(headers, "Cookie"));
		if (cookieHeader != null)
			builder.setHeader("Cookie", cookieHeader);
		boolean hasBody = payload != null || streamed != null;
		if (hasBody && !StringUtils.isEmpty(contentType))
			builder.header("Content-Type", contentType);
		if (payload != null)
			builder.method(method, java.net.http.HttpRequest.BodyPublishers.ofByteArray(payload));
		else if (streamed != null) {
			final InputStream in = streamed;
			builder.method(method, java.net.http.HttpRequest.BodyPublishers.ofInputStream(() -> in));
		} else
			builder.method(method, java.net.http.HttpRequest.BodyPublishers.noBody());
		if ("2.0".equals(request.getHttpVersion()))
			builder.version(HttpClient.Version.HTTP_2);
		else
			builder.version(HttpClient.Version.HTTP_1_1);

		log(2, "Sending " + method + " request to " + UrlUtils.sanitize(url));
		if (listener != null)
			listener.onStartTransfer(0);
		try {
			return client().send(builder.build(), HttpResponse.BodyHandlers.ofInputStream());
		} catch (java.net.http.HttpTimeoutException ex) {
			throw ExceptionWrapper.wrap(ex, createErrorTelemetry().setMessage("Timeout: the server did not respond within " + timeout + " seconds."));
		} catch (IOException ex) {
			if (cancelled)
				throw ExceptionWrapper.wrap(ex, createErrorTelemetry().setMessage("The request was cancelled."));
			throw ExceptionWrapper.wrap(ex, createErrorTelemetry().setMessage(StringUtils.defaultString(ex.getMessage(), ex.toString())));
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			throw ExceptionWrapper.wrap(ex, createErrorTelemetry().setMessage("The request was interrupted."));
		}
	}

	private HttpClient client() throws ODataException {
		if (client != null)
			return client;
		HttpClient.Builder builder = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER);
		if (!StringUtils.isEmpty(request.getProxyServer())) {
			int port = request.getProxyPort() > 0 ? request.getProxyPort() : 80;
			builder.proxy(ProxySelector.of(new InetSocketAddress(request.getProxyServer(), port)));
			final String user = request.getProxyUser();
			final String password = request.getProxyPassword();
			if (!StringUtils.isEmpty(user)) {
				builder.authenticator(new Authenticator() {
					@Override
					protected PasswordAuthentication getPasswordAuthentication() {
						if (getRequestorType() != RequestorType.PROXY)
							return null;
						return new PasswordAuthentication(user, StringUtils.defaultString(password, "").toCharArray());
					}
				});
			}
		}
		int timeout = request.getTimeout();
		if (timeout > 0)
			builder.connectTimeout(Duration.ofSeconds(timeout));
		// "*" as the server certificate accepts any certificate the server presents.
		if ("*".equals(request.getSslCert())) {
			try {
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, new TrustManager[] { new X509TrustManager() {
					public void checkClientTrusted(X509Certificate[] chain, String authType) {
					}

					public void checkServerTrusted(X509Certificate[] chain, String authType) {
					}

					public X509Certificate[] getAcceptedIssuers() {
						return new X509Certificate[0];
					}
				} }, new SecureRandom());
				builder.sslContext(context);
			} catch (Exception ex) {
				throw ExceptionWrapper.wrap(ex);
			}
		} else if (request.getResponseHandler() instanceof PlatformSslValidator || !StringUtils.isEmpty(request.getSslCert())) {
			// The platform validator (UsePlatformSSLValidator) trusts its trust store alone; else the
			// certificate SSLServerCert names (a file or the encoded certificate) is trusted beside
			// the JDK's default trust.
			try {
				TrustManager[] trust;
				if (request.getResponseHandler() instanceof PlatformSslValidator)
					trust = new TrustManager[] { ((PlatformSslValidator) request.getResponseHandler()).getTrustManager() };
				else {
					TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
					factory.init((KeyStore) null);
					KeyStore anchors = KeyStore.getInstance(KeyStore.getDefaultType());
					anchors.load(null, null);
					for (X509Certificate ca : ((X509TrustManager) factory.getTrustManagers()[0]).getAcceptedIssuers())
						anchors.setCertificateEntry("ca" + anchors.size(), ca);
					try {
						anchors.setCertificateEntry("server", new Certificate2(9, StringUtils.toCertData(request.getSslCert(), false), "", "*").getX509());
					} catch (Exception ex) {
						log(4, "SSLServerCert Encoded: " + StringUtils.defaultString(ex.getMessage(), ex.toString()));
					}
					factory.init(anchors);
					trust = factory.getTrustManagers();
				}
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, trust, new SecureRandom());
				builder.sslContext(context);
			} catch (Exception ex) {
				throw ExceptionWrapper.wrap(ex);
			}
		}
		client = builder.build();
		return client;
	}

	private void readStatus(HttpResponse<InputStream> response) {
		responseHeaders.clear();
		statusCode = response.statusCode();
		httpVersion = response.version() == HttpClient.Version.HTTP_2 ? "HTTP/2.0" : "HTTP/1.1";
		reason = reasonPhrase(statusCode);
		HttpHeaders headers = response.headers();
		for (Map.Entry<String, List<String>> entry : headers.map().entrySet()) {
			String name = entry.getKey().toLowerCase(Locale.ROOT);
			if (name.startsWith(":"))
				continue;
			if ("set-cookie".equals(name)) {
				for (String cookie : entry.getValue())
					readCookie(cookie);
			}
			responseHeaders.put(name, String.join(",", entry.getValue()));
		}
	}

	/**
	 * Reports status and headers, then reads the body in blocks, decoding its Content-Encoding, and
	 * hands each block to the listeners. An error status (when checked, and not on a SOAP request,
	 * whose fault the caller reads) is raised afterwards with the server's message.
	 */
	private void readResponse(HttpResponse<InputStream> response) throws ODataException {
		boolean failed = checkStatus && !request.isSoapRequest() && statusCode >= 400;
		if (listener != null) {
			listener.onStatusLine(httpVersion, statusCode, reason);
			for (Map.Entry<String, List<String>> entry : response.headers().map().entrySet()) {
				if (entry.getKey().startsWith(":"))
					continue;
				for (String value : entry.getValue())
					listener.onHeader(entry.getKey(), value);
			}
		}
		for (HttpResponseHandler2 h : handlers()) {
			h.onHttpStatus(httpVersion, statusCode, reason);
			for (Map.Entry<String, List<String>> entry : response.headers().map().entrySet()) {
				if (entry.getKey().startsWith(":"))
					continue;
				for (String value : entry.getValue())
					h.onHeader(entry.getKey(), value);
			}
			h.onHeadersDone(1, null, null);
		}
		log(2, "Response: " + getStatusLine());

		ByteArrayOutputStream errorBody = failed ? new ByteArrayOutputStream() : null;
		OutputStream local = request.getOutputStream();
		boolean ownLocal = false;
		long total = 0;
		try {
			// With no stream given, a local file set on the request receives the body.
			if (local == null && !failed && !StringUtils.isEmpty(request.getLocalFile())) {
				local = new java.io.FileOutputStream(request.getLocalFile());
				ownLocal = true;
			}
			InputStream in = decode(response.body(), responseHeaders.get("content-encoding"));
			responseStream = in;
			if (listener != null)
				listener.onStartTransfer(1);
			long length = StringUtils.toInt(responseHeaders.get("content-length"), -1);
			byte[] block = new byte[BLOCK_SIZE];
			int n;
			while (!cancelled && (n = in.read(block)) > 0) {
				total += n;
				// The body of an error status reaches the listeners too (a caller may read it),
				// and is kept for the error's message.
				if (failed && errorBody.size() < ERROR_BODY_LIMIT)
					errorBody.write(block, 0, n);
				byte[] chunk = java.util.Arrays.copyOf(block, n);
				if (listener != null)
					listener.onData(1, total, length > 0 ? (int) (total * 100 / length) : -1, chunk);
				if (buffer != null)
					buffer.append(chunk, 0, n);
				for (HttpResponseHandler2 h : handlers())
					h.handleBlock(1, total, 0, chunk, 0, n);
				if (local != null && !failed)
					local.write(chunk, 0, n);
			}
		} catch (IOException ex) {
			if (!cancelled)
				throw ExceptionWrapper.wrap(ex, createErrorTelemetry().setMessage(StringUtils.defaultString(ex.getMessage(), ex.toString())));
		} finally {
			closeQuietly(responseStream);
			responseStream = null;
			if (ownLocal) {
				try {
					local.close();
				} catch (IOException ignore) {
				}
			}
		}
		if (listener != null)
			listener.onEndTransfer(1);
		for (HttpResponseHandler2 h : handlers())
			h.onTransferEnd(1, null, null);

		if (failed)
			throw statusError(errorBody.toByteArray());
		for (HttpResponseHandler2 h : handlers()) {
			if (h.error != null)
				throw h.error instanceof ODataException ? (ODataException) h.error : ExceptionWrapper.wrap(h.error);
		}
	}

	/**
	 * The error for an error status: the code and message found at the request's error paths, else
	 * the status line followed by the text the server sent.
	 */
	private ODataException statusError(byte[] errorBody) throws ODataException {
		ODataException error = null;
		String text = new String(errorBody, charset(getContentCharset())).trim();
		try {
			ResponseReader reader = new ResponseReader(this, request);
			reader.setResponseInfo(statusCode, responseHeaders, reason);
			error = reader.parseResponseError(errorBody, 0, errorBody.length);
			// The code and message found at the error paths stand for the whole body.
			if (error == null && !StringUtils.isEmpty(reader.getMessage()))
				text = reader.getMessage().trim();
			if (error == null)
				error = reader.httpStatusError(statusCode, null);
		} catch (ODataException ex) {
			error = null;
		}
		if (error == null) {
			String message = "HTTP " + statusCode + (StringUtils.isEmpty(reason) ? "" : " " + reason)
					+ (text.length() == 0 ? "" : ": " + text);
			HttpErrorException httpError = new HttpErrorException(createErrorTelemetry()
					.setMessage(message).status(statusCode)
					.addProperty("http.status_code", statusCode + "")
					.addProperty("exception.code", statusCode + ""));
			httpError.setBody(text);
			error = httpError;
		}
		ResponseReader.applyRetryAfter(error, responseHeaders);
		log(1, error.getMessage());
		return error;
	}

	//endregion

	//region response

	public int getStatusCode() {
		return statusCode;
	}

	public int getResponseCode() {
		return statusCode;
	}

	/** The status line, e.g. "HTTP/1.1 200 OK"; "" before a response. */
	public String getStatusLine() {
		if (statusCode == 0)
			return "";
		return httpVersion + " " + statusCode + (StringUtils.isEmpty(reason) ? "" : " " + reason);
	}

	/** The response headers, keyed in lower case; repeated headers are joined with commas. */
	public Hashtable getResponseHeaders() {
		return responseHeaders;
	}

	/** The cookies the response set, name to value. */
	public Hashtable getCookies() {
		return cookies;
	}

	/** The whole Content-Type header of the response, or "" when it sent none. */
	public String getContentTypeHeader() {
		return StringUtils.defaultString(responseHeaders.get("content-type"), "");
	}

	/** The media type of the response, without parameters; "" when none. */
	public String getContentType() {
		String header = getContentTypeHeader();
		int semi = header.indexOf(';');
		return (semi < 0 ? header : header.substring(0, semi)).trim();
	}

	/** The charset parameter of the response's Content-Type; "" when none. */
	public String getContentCharset() {
		for (String param : getContentTypeHeader().split(";")) {
			param = param.trim();
			if (param.toLowerCase(Locale.ROOT).startsWith("charset=")) {
				String value = param.substring(8).trim();
				if (value.startsWith("\"") && value.endsWith("\"") && value.length() > 1)
					value = value.substring(1, value.length() - 1);
				return value;
			}
		}
		return "";
	}

	/** A builder for an error of this request, carrying its URL. */
	public ErrorBuilder.Builder createErrorTelemetry() {
		return request.buildHttpRequest(request.getUrl());
	}

	//endregion

	//region ending

	/** Stops a running request; the response read so far is dropped. */
	public void cancel() {
		cancelled = true;
		closeQuietly(responseStream);
	}

	public void abort() {
		cancel();
	}

	public void interrupt() {
		cancel();
	}

	/** Ends the request and frees its connection; status, headers and cookies stay readable. */
	public void close() {
		releaseResources();
	}

	public void disconnect() {
		releaseResources();
	}

	public void releaseResources() {
		closeQuietly(responseStream);
		responseStream = null;
		client = null;
		body = null;
		parameters.clear();
		parts.clear();
	}

	//endregion

	//region helpers

	private void reset() {
		statusCode = 0;
		reason = "";
		responseHeaders.clear();
		cookies.clear();
		for (HttpResponseHandler2 h : handlers())
			h.reset();
	}

	private List<HttpResponseHandler2> handlers() {
		List<HttpResponseHandler2> list = new ArrayList<HttpResponseHandler2>(2);
		if (handler != null)
			list.add(handler);
		if (secondary != null && secondary != handler)
			list.add(secondary);
		return list;
	}

	private static boolean isBodyless(String method) {
		return "GET".equals(method) || "HEAD".equals(method) || "DELETE".equals(method) || "OPTIONS".equals(method);
	}

	/** Headers the JDK client sets itself and refuses from callers. */
	private static boolean isRestricted(String name) {
		String n = name.toLowerCase(Locale.ROOT);
		return n.equals("host") || n.equals("connection") || n.equals("content-length") || n.equals("expect")
				|| n.equals("upgrade") || n.equals("cookie");
	}

	private static String findHeader(Hashtable headers, String name) {
		for (Enumeration e = headers.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			if (name.equalsIgnoreCase(String.valueOf(key)))
				return String.valueOf(headers.get(key));
		}
		return null;
	}

	/** The Cookie header: the one set on the request plus the cookies configured on it. */
	private String buildCookieHeader(String current) {
		StringBuilder sb = new StringBuilder(StringUtils.defaultString(current, ""));
		Hashtable<String, String> configured = request.getResponseHeaders();
		if (configured != null) {
			for (Map.Entry<String, String> cookie : configured.entrySet()) {
				if (sb.length() > 0)
					sb.append("; ");
				sb.append(cookie.getKey()).append('=').append(cookie.getValue());
			}
		}
		return sb.length() == 0 ? null : sb.toString();
	}

	private void readCookie(String header) {
		String[] attributes = header.split(";");
		int eq = attributes[0].indexOf('=');
		if (eq <= 0)
			return;
		String name = attributes[0].substring(0, eq).trim();
		String value = attributes[0].substring(eq + 1).trim();
		cookies.put(name, value);
		if (listener != null) {
			String expires = "", domain = "", path = "";
			boolean secure = false;
			for (int i = 1; i < attributes.length; i++) {
				String attribute = attributes[i].trim();
				String lower = attribute.toLowerCase(Locale.ROOT);
				if (lower.startsWith("expires="))
					expires = attribute.substring(8);
				else if (lower.startsWith("domain="))
					domain = attribute.substring(7);
				else if (lower.startsWith("path="))
					path = attribute.substring(5);
				else if (lower.equals("secure"))
					secure = true;
			}
			listener.onCookie(name, value, expires, domain, path, secure);
		}
	}

	private String encodeParameters() {
		StringBuilder sb = new StringBuilder();
		for (String[] p : parameters) {
			if (sb.length() > 0)
				sb.append('&');
			sb.append(urlEncode(p[0])).append('=').append(urlEncode(p[1]));
		}
		return sb.toString();
	}

	private String urlEncode(String value) {
		return java.net.URLEncoder.encode(value, charset(request.getEncoding()));
	}

	private byte[] buildMultipart(String boundary) throws ODataException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Charset cs = charset(request.getEncoding());
		try {
			for (String[] p : parameters)
				writePart(out, boundary, p[0], null, null, p[1].getBytes(cs), cs);
			for (Object[] part : parts)
				writePart(out, boundary, (String) part[0], (String) part[1], (String) part[2], (byte[]) part[3], cs);
			if (body != null)
				writePart(out, boundary, "data", null, request.getContentType(), body, cs);
			out.write(("--" + boundary + "--\r\n").getBytes(cs));
		} catch (IOException ex) {
			throw ExceptionWrapper.wrap(ex);
		}
		return out.toByteArray();
	}

	private static void writePart(OutputStream out, String boundary, String name, String fileName, String contentType,
			byte[] data, Charset cs) throws IOException {
		StringBuilder head = new StringBuilder();
		head.append("--").append(boundary).append("\r\n");
		head.append("Content-Disposition: form-data; name=\"").append(name).append('"');
		if (fileName != null)
			head.append("; filename=\"").append(fileName).append('"');
		head.append("\r\n");
		if (contentType != null)
			head.append("Content-Type: ").append(contentType).append("\r\n");
		head.append("\r\n");
		out.write(head.toString().getBytes(cs));
		out.write(data);
		out.write("\r\n".getBytes(cs));
	}

	private static byte[] compress(byte[] data, String encoding) throws ODataException {
		String e = encoding.trim().toLowerCase(Locale.ROOT);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (e.equals("gzip") || e.equals("x-gzip")) {
				try (java.util.zip.GZIPOutputStream gz = new java.util.zip.GZIPOutputStream(out)) {
					gz.write(data);
				}
			} else if (e.equals("deflate")) {
				try (java.util.zip.DeflaterOutputStream d = new java.util.zip.DeflaterOutputStream(out)) {
					d.write(data);
				}
			} else {
				return data;
			}
			return out.toByteArray();
		} catch (IOException ex) {
			throw ExceptionWrapper.wrap(ex);
		}
	}

	/** Undoes the response's Content-Encoding (gzip or deflate); other bodies pass as they are. */
	private static InputStream decode(InputStream in, String encoding) throws IOException {
		if (StringUtils.isEmpty(encoding))
			return in;
		String e = encoding.trim().toLowerCase(Locale.ROOT);
		if (e.equals("gzip") || e.equals("x-gzip"))
			return new GZIPInputStream(in, BLOCK_SIZE);
		if (e.equals("deflate"))
			return new InflaterInputStream(in);
		return in;
	}

	private static byte[] readAll(InputStream in, int limit) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] block = new byte[BLOCK_SIZE];
		int n;
		while ((n = in.read(block)) > 0 && (limit < 0 || out.size() < limit))
			out.write(block, 0, n);
		return out.toByteArray();
	}

	private static Charset charset(String name) {
		try {
			if (!StringUtils.isEmpty(name))
				return Charset.forName(name);
		} catch (Exception ex) {
			// an unknown charset falls back to UTF-8
		}
		return Charset.forName("UTF-8");
	}

	private static void closeQuietly(InputStream in) {
		if (in == null)
			return;
		try {
			in.close();
		} catch (Exception ignore) {
		}
	}

	private void log(int level, String message) {
		Logger2 logger = request.getLogger();
		if (logger != null)
			logger.log(level, LogCategory.HTTP, message);
		if (listener != null)
			listener.onError(level, message, "Info");
	}

	private static String reasonPhrase(int code) {
		switch (code) {
		case 200: return "OK";
		case 201: return "Created";
		case 202: return "Accepted";
		case 204: return "No Content";
		case 206: return "Partial Content";
		case 301: return "Moved Permanently";
		case 302: return "Found";
		case 303: return "See Other";
		case 304: return "Not Modified";
		case 307: return "Temporary Redirect";
		case 308: return "Permanent Redirect";
		case 400: return "Bad Request";
		case 401: return "Unauthorized";
		case 403: return "Forbidden";
		case 404: return "Not Found";
		case 405: return "Method Not Allowed";
		case 409: return "Conflict";
		case 412: return "Precondition Failed";
		case 413: return "Payload Too Large";
		case 415: return "Unsupported Media Type";
		case 429: return "Too Many Requests";
		case 500: return "Internal Server Error";
		case 501: return "Not Implemented";
		case 502: return "Bad Gateway";
		case 503: return "Service Unavailable";
		case 504: return "Gateway Timeout";
		default: return "";
		}
	}

	//endregion
}
