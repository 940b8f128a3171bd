package LorbeVel;

import java.util.ArrayList;

/**
 * Sends one HTTP request built from the session config. The response body goes through a charset
 * decoder into the transport. Transport, HTTP and body-level errors become ODataException once the
 * request ends.
 */
public class QueryHandler extends BaseHandler implements CharWriter, ExtendedResult, TokenHandler, CommandListener, ParameterValidator {
	protected Exception lastError = null;

	public HttpRequestExecutor executor;
	public HttpRequest settings;
	public OutputHandler transport;

	protected ByteBuffer responseBuffer = new ByteBuffer();
	private int maxBufferSize = 1024;

	private StreamDecoder decoder;
	private final String charsetOverride;

	public QueryHandler() {
		charsetOverride = null;
		resetDecoder();
	}

	public QueryHandler(ConfigSession sql) throws ODataException {
		this.config = sql;
		this.settings = new RequestConfig();
		this.transport = this.createTransport();
		this.charsetOverride = null;
		resetDecoder();
	}

	@Override
	public void open() throws ODataException {
		if (this.config.getObject("OpSettings") != null) {
			this.settings = (RequestConfig) this.config.getObject("OpSettings");
		} else {
			this.settings = new RequestConfig();
		}
		// A failure here is kept in lastError rather than thrown, so the request is still built
		// and sent. execute rethrows it afterwards through checkError.
		try {
			((RequestConfig) this.settings).applyHeadersAndCookies(this.config.getConfig());
			this.config.setObject("OpSettings", this.settings);
		} catch (Exception e) {
			this.lastError = e;
		}
		// Built from the loaded settings' format before configure runs, because applyContentType
		// reads the format copied back onto settings.
		this.transport = createTransport();
		((RequestConfig) this.settings).setFormat(this.transport.getFormat());
		configure(((RequestConfig) this.settings).getPostData(), this.settings.getCookieHeader());
		if ((((RequestConfig) this.settings).isUseTransformSink()) && (this.transport != null)) {
			this.transport.writeValue(this);
		}
		// Rebuilt after the new transport exists, so a CharsetAware transport receives the
		// configured charset.
		resetDecoder();
		execute(((RequestConfig) this.settings).getRequestType());
	}

	public void configure(String payload, String cookies) throws ODataException {
		prepareRequest(cookies);
		startSession(payload);
	}

	/**
	 * OpSettings is cleared and executor resources are released on every path. The next open
	 * therefore starts from fresh settings, even after a failure.
	 */
	public void execute(String method) throws ODataException {
		try {
			this.executor.sendRequest(method);
		} catch (ODataException zte) {
			checkError(zte);
			if ((this.lastError != null) && ((this.lastError instanceof HttpErrorException))
					&& ((((HttpErrorException) this.lastError).getFault() instanceof Fault))) {
				this.lastError = null;
			}
		} finally {
			this.config.setObject("OpSettings", null);
			this.executor.releaseResources();
		}
		// With a null lastError this still runs the converter and response-body error checks.
		checkError(this.lastError);
	}

	public void prepareRequest(String cookies) throws ODataException {
		if (this.settings == null) {
			this.settings = new RequestConfig();
		}
		this.settings.configure(this.config.getConfig(), MetadataService.resolveDefaults(this.config),
				MetadataService.resolveOverrides(this.config));
		this.settings.setCookieHeader(cookies);
		this.settings.setUseCookies(true);
		applyContentType();
		applyAuthHeader();
	}

	public void startSession(String postData) throws ODataException {
		this.executor = new HttpRequestExecutor(this.settings);
		this.executor.setListener(this);
		this.executor.setBody(postData);
	}

	public void connect() {
		try {
			this.transport.finish();
		} catch (ODataException zte) {
			this.lastError = zte;
		}
	}

	public void applyContentType() throws ODataException {
		ExportFormat format = ((RequestConfig) this.settings).getFormat();
		if ((format == ExportFormat.JSON) || (format == ExportFormat.JSON_STREAM)
				|| (format == ExportFormat.JSON_STREAM_AGGREGATES) || (format == ExportFormat.JSON_STREAM_FLATTEN)
				|| (format == ExportFormat.JSON_STREAM_INDEXED) || (format == ExportFormat.JSON_STREAM_ROW)
				|| (format == ExportFormat.RAW)) {
			this.settings.setAccept("application/json");
			this.settings.setContentType("application/json");
		} else if ((format == ExportFormat.XML) || (format == ExportFormat.XML_STREAM)
				|| (format == ExportFormat.XML_STREAM_AGGREGATES) || (format == ExportFormat.XML_STREAM_FLATTEN)
				|| (format == ExportFormat.XML_STREAM_INDEXED)) {
			this.settings.setAccept("application/xml");
			this.settings.setContentType("application/xml");
		} else if (format == ExportFormat.CSV) {
			this.settings.setContentType("text/csv");
		}
	}



	public OutputHandler createTransport() throws ODataException {
		OutputHandler transport = OutputHandler.create(((RequestConfig) this.settings).getFormat(), this.config);
		if (((RequestConfig) this.settings).isUseTransformSink()) {
			transport.writeValue(this);
		}
		return transport;
	}

	private void rethrowIfChecked(Exception e) throws ODataException {
		if ((ExceptionWrapper.isConnectorException(e)) || (ExceptionWrapper.isHttpException(e))
				|| (ExceptionWrapper.isPassThrough(e))) {
			throw ((ODataException) e);
		}
	}

	/**
	 * A non-null argument is always thrown. Connector, HTTP and pass-through exceptions go as they
	 * are; anything else is wrapped. With null, a pending converter error is thrown. Otherwise, at
	 * depth 0 or 1, the buffered start of the body is parsed for an error message.
	 */
	public void checkError(Exception e) throws ODataException {
		if (e != null) {
			rethrowIfChecked(e);
			throw ExceptionWrapper.wrap(e);
		}
		if (this.transport.converter != null) {
			ODataException error = this.transport.converter.takeError();
			if (error != null) {
				rethrowIfChecked(error);
				throw ExceptionWrapper.wrap(error);
			}
		} else if ((this.transport.depth == 0) || (this.transport.depth == 1)) {
			ResponseReader reader = new ResponseReader(this.executor, this.settings);
			reader.setPreferLeafName(true);
			reader.parseResponse(this.responseBuffer.toBytes());
			// When __httptestfile is set, the buffer is cleared after parsing.
			if (!StringUtils.isBlank(this.config.getProperty("__httptestfile"))) {
				this.responseBuffer.reset();
			}
			if (!StringUtils.isBlank(reader.getMessage())) {
				ArrayList<String[]> props = new ArrayList();
				props.add(new String[] { "exception.code", reader.getErrorCode() });
				throw ExceptionFactory.newException(0, ErrorCategory.DATA_SOURCE,
						reader.getMessage(), props);
			}
		}
	}

	/**
	 * Precedence: token, then authtoken, sent as Bearer. Next, Basic when authscheme is basic and
	 * user or password is set; a missing one is appended as the text "null". authscheme none sends
	 * no header, and anything else throws.
	 */
	public void applyAuthHeader() throws ODataException {
		String token = this.config.getProperty("token");
		if (StringUtils.isBlank(token)) {
			token = this.config.getProperty("authtoken");
		}
		String username = this.config.getProperty("user");
		String password = this.config.getProperty("password");
		boolean basicAuth = StringUtils.equalsIgnoreCase(this.config.getProperty("authscheme"), "basic");
		if (!StringUtils.isBlank(token)) {
			this.settings.setAuthorization("Bearer " + token);
		} else if ((basicAuth) && ((username != null) || (password != null))) {
			this.settings.setAuthorization("Basic " + StringUtils.base64Encode(new StringBuilder().append(username).append(":").append(password).toString()));
		} else if (StringUtils.equalsIgnoreCase(this.config.getProperty("authscheme"), "none")) {
			return;
		}
		else {
			if (basicAuth) {
				throw ExceptionFactory.newException(327683,
						"Username and Password must be specified.", new Object[0]);
			}
			throw ExceptionFactory.newException(196611, ErrorCategory.OAUTH,
					"You must provide the OAuth access token. Refer to the help documentation to obtain the access token.");
		}
	}

	public int getMaxBufferSize() {
		return this.maxBufferSize;
	}

	/**
	 * Defaults to utf-8. A non-blank charset property wins, and a failure reading it is ignored.
	 * This handler is passed to the decoder as its character sink.
	 */
	private void resetDecoder() {
		String charset = "utf-8";
		if (this.config != null) {
			try {
				String c = this.config.getProperty("charset");
				if (!StringUtils.isBlank(c)) {
					charset = c;
				}
			} catch (ODataException e) {
			}
		}
		this.decoder = new StreamDecoder(4096, charset, this.charsetOverride, this);
		if ((this.transport instanceof CharsetAware)) {
			((CharsetAware) this.transport).setCharset(charset);
		}
	}

	@Override
	public void onStateChanged(int state) {
		// State 1 finishes the transport; its error is kept in lastError.
		if (state == 1) {
			connect();
		}
	}

	@Override
	public void onNotice(int p1, String p2) {
	}

	@Override
	public void onHeader(String header, String value) {
		if (StringUtils.equalsIgnoreCase(header, "Content-Type")) {
			this.transport.writeString(value);
			if (value.toLowerCase().contains("charset")) {
				// Adding 8 skips "charset" plus the following "=". For "text/xml; charset=UTF-8;
				// q=1" this yields "UTF-8", taken from the original value so its case is kept.
				int idx = value.toLowerCase().indexOf("charset") + 8;
				String charset = value.substring(idx);
				if (charset.contains(";")) {
					charset = charset.substring(0, charset.indexOf(";"));
				}
				charset = StringUtils.normalizeCharsetName(charset);
				// An unusable charset is logged, and the decoder falls back to the configured or
				// default charset.
				try {
					this.decoder = new StreamDecoder(4096, charset, this.charsetOverride, this);
					if ((this.transport instanceof CharsetAware)) {
						((CharsetAware) this.transport).setCharset(charset);
					}
				} catch (Exception e) {
					try {
						SchemaAccess conn = (SchemaAccess) this.config.getObject("connection");
						conn.getLogger().log(3, LogCategory.CONNECTION, e);
					} catch (ODataException e2) {
					}
					resetDecoder();
				}
			}
		}
	}

	@Override
	public void onWarning(int state, String msg) {
	}

	@Override
	public void onDiagnostic(String p1, int p2, String p3) {
	}

	@Override
	public void onInfo(int p1, String p2) {
	}

	@Override
	public void onError(int level, String message, String logType) {
	}

	@Override
	public void onSchema(String p1, boolean[] p2) {
	}

	@Override
	public void onColumn(String p1, String p2, String p3, String p4, String p5, boolean p6) {
	}

	@Override
	public void onBlob(byte[] p1, String p2, String p3, String p4, boolean[] p5) {
	}

	@Override
	public void onText(String p1) {
	}

	@Override
	public void onFinish(int p1) {
		this.responseBuffer.reset();
	}

	@Override
	public void onField(String p1, int p2, String p3) {
	}

	@Override
	public void onData(int type, long offset, int count, byte[] data) {
		// Only type 1 data is handled, and nothing after the first stored error. The buffer
		// appends while below maxBufferSize, so a whole chunk can pass it: at 1000 bytes, a
		// 4096-byte chunk leaves 5096. Every chunk is still decoded.
		if ((type == 1) && (this.lastError == null)) {
			try {
				if (this.responseBuffer.size() < this.maxBufferSize) {
					this.responseBuffer.append(data);
				}
				this.decoder.decode(data, 0, data.length);
			} catch (Exception e) {
				this.lastError = e;
			}
		}
	}

	@Override
	public void write(char[] value, int offset, int length) throws Exception {
		this.transport.writeChars(value, offset, length);
	}

	@Override
	public void onCommand(ConfigSession source) throws ODataException {
		super.handleConfig(source.getSettings());
	}

	@Override
	public void onMessages(ArrayList<Parameters> messages) throws ODataException {
	}

	public static class Fault extends Term {
	}
}
