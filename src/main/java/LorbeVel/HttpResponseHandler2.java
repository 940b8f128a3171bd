package LorbeVel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

public class HttpResponseHandler2 extends NoOpListener2 implements CharWriter {

	enum AuthScheme { NONE, BASIC, DIGEST, NTLM, NEGOTIATE, UNKNOWN }
	
	private final CharSink charSink;
	private BinaryStream bodyStream;
	private final ByteSink byteSink;
    private final CancelToken abortCheck;

    
	private RequestHandler2 abortHandler;
	private final Logger4 logger;
	private final int verbosity;
    private int debugBytesLogged = 0;
    private final ArrayList<String> proxyHeaders;
	
    private DataSourceException.Builder requestState;
    private boolean accepting = true;
    private int authAttempts = 0;
    private final AuthScheme authScheme;

	private TlsChannelWrapper gzipInflater;
	private boolean gzipped;
	private final String defaultCharset;
	private final boolean ignoreCharset;
	private String serverCertificate;
	private StreamDecoder charsetDecoder;

    private final Hashtable<String, String> responseHeaders;
    private String contentType;
    private long totalBytes = 0;
    private long pendingBytes;
    private final BodyBuffer bodyBuffer = new BodyBuffer();
    protected boolean closed;
    private final DataSession config;
    private boolean autoRetry = true;
	public Exception error;

	public HttpResponseHandler2(DataSession config) throws ODataException {
		this.config = config;
		verbosity = StringUtils.toInt(config.getProperty("Verbosity"), 0);
		this.bodyStream = config.getEventHandler();
        defaultCharset = config.getCharset();
		ignoreCharset = config.isOverrideCharset();
		this.responseHeaders = new Hashtable<String, String>();
		this.proxyHeaders = ConnectionConfigurer.getSensitiveUrlParams(config);
		this.authScheme = parseAuthScheme(config.getProperty("authscheme"));
		try { this.serverCertificate = StringUtils.coalesce(config.getProperty("SSLServerCert"), config.getProperty("SSLCert")); } catch (ODataException ex) { this.serverCertificate = ""; }
		this.charSink = config.getListener();
		this.byteSink = config.getDataHandler();
		this.logger = config.getPool();
		this.abortCheck = config.getCancellation();
    }

	private AuthScheme parseAuthScheme(String schemeTypeStr) {
		if (!StringUtils.isEmpty(schemeTypeStr)) {
			if (StringUtils.equalsIgnoreCase(schemeTypeStr, "None")) return AuthScheme.NONE;
			if (StringUtils.equalsIgnoreCase(schemeTypeStr, "Basic")) return AuthScheme.BASIC;
			if (StringUtils.equalsIgnoreCase(schemeTypeStr, "Digest")) return AuthScheme.DIGEST;
			if (StringUtils.equalsIgnoreCase(schemeTypeStr, "NTLM")) return AuthScheme.NTLM;
			if (StringUtils.equalsIgnoreCase(schemeTypeStr, "Negotiate")) return AuthScheme.NEGOTIATE;
		}
		return AuthScheme.UNKNOWN;
	}

	public void finish() {
		closeStreams(false);
	}
	
	public void abort() {
		closeStreams(true);
	}

	private void closeStreams(boolean abort) {
		if (closed || bodyStream != null) return;

		closed = true;
		try { if (charsetDecoder != null) charsetDecoder.finish(abort); } catch (Exception ex) { }
		try { if (charSink != null) charSink.flush(); } catch (Exception ex) { recordError(ex); }
		try { if (byteSink != null) byteSink.flush(); } catch (Exception ex) { recordError(ex); }
	}

	@Override
	public void onHeadersDone(int dir, String name, String value) {
		flushPending();
	}

	@Override
	public void onBlock(int dir, String name, String value, long blockOffset, int level, byte[] value2, boolean[] cancel) {
		handleBlock(dir, blockOffset, level, value2, 0, value2.length);
	}

	public void handleBlock(int dir, long blockOffset, int end, byte[] value2, int offset, int length) {
		if (!accepting || closed) {
			return;
		}
		if (abortCheck != null && abortCheck.isCancelled()) {
			abortHandler.close();
			return;
		}

		if (dir == 1) {
            if (config.getAuthMode().logTransferBytes()) logBuffer(value2, offset, length);
			if (error == null) {
				if (bodyStream != null) {
					pendingBytes = blockOffset;
					writeToStream(value2, offset, length);
				} else if (charSink != null || byteSink != null) {
					pendingBytes = blockOffset;
					if (gzipped) {
						writeGzip(value2, offset, length);
					} else {
						writeData(value2, offset, length);
					}
				}
			}
		}
	}

	@Override
	public void onTransferEnd(int dir, String name, String value) {		
		flushPending();
        if (accepting && autoRetry) {
        	if (dir == 1) {
        		finish();
        	}
        }
	}

	@Override
	public void onHttpStatus(String httpVersion, int code, String reason) {
		if (code == 401) {
			authAttempts++;
			if (authScheme == AuthScheme.DIGEST) {
				accepting = authAttempts > 1;
			} else if (authScheme == AuthScheme.NTLM || authScheme == AuthScheme.NEGOTIATE) {
				accepting = authAttempts > 2;
			} else {
				accepting = true;
			}
		} else {
			ODataException error = ErrorMapper.retryError(code, reason, requestState, this.config.getProperties());
			requestState = null;
			if (error != null) {
				this.error = error;
			}
			accepting = true;
		}
	}

	@Override
	public void onHeader(String name, String value) {
		if (StringUtils.equalsIgnoreCase(name, "Content-Type")) {
			if (!gzipped) {
				int paramIndex = value.indexOf(';');
				String value2 = (paramIndex < 0) ? value : value.substring(0, paramIndex);
				gzipped = StringUtils.equalsIgnoreCase(value2.trim(), "application/gzip") || StringUtils.equalsIgnoreCase(value2.trim(), "application/x-gzip");
			}
			try {
				if (!ignoreCharset) {
					contentType = value;
					int charsetIndex = value.indexOf("charset=");
					if (charsetIndex >= 0) {
						charsetIndex += 8;
						int paramEnd = value.indexOf(';', charsetIndex);
	                    int spaceIndex = value.indexOf(' ', charsetIndex);
	
						String charset;
						if (paramEnd > 0 && (spaceIndex < 0 || paramEnd < spaceIndex)){
							charset = value.substring(charsetIndex, paramEnd);
						} else if (spaceIndex > 0) {
							charset = value.substring(charsetIndex, spaceIndex);
						} else {
							charset = value.substring(charsetIndex).trim();
						}
						charsetDecoder = new StreamDecoder(charset, this);
					}
				}
			} catch (Exception ex) {
				charsetDecoder = null;
			}
		}
		if (!StringUtils.equalsIgnoreCase(name, "Set-Cookie")) {
			name = name.toLowerCase();
			if (responseHeaders.containsKey(name)) {
				value = responseHeaders.get(name) + "," + value;
			}
			responseHeaders.put(name, value);
		}
	}
	
	@Override
	public void write(byte[] bytes, String name, String value, String value2, boolean[] cancel) {
		if (!cancel[0]) try {
			cancel[0] = ScriptFunctionBase.checkCertificate(this.serverCertificate, this.logger, value2, bytes, false);
		} catch (ODataException ignore) { }
	}

	@Override
	public void logLine(int level, String line) {
		ConnectionConfigurer.logMessage(logger, level, line);		
	}

	@Override
	public void onError(int dir, String name, String value) {
		ConnectionConfigurer.logSensitive(config, proxyHeaders, logger, dir, name, value);
	}
	
	@Override
	public void write(char[] buffer, int offset, int length) throws Exception {
		if (!accepting || closed) {
			return;
		}
		charSink.write(buffer, offset, length);
		appendText(buffer, offset, length);
	}

	public void appendText(char[] buffer, int offset, int length) {
		if (bodyBuffer.size() >= 1024) return;
		try {
			byte[] bytes = StringUtils.getBytes(new String(buffer, offset, length));
			bodyBuffer.append(bytes, 0, bytes.length);
		} catch (ODataException ignore) { }
	}

	@Override
	public void onBody(byte[] bytes) {
		writeData(bytes, 0, bytes.length);
	}

	public void writeData(byte[] bytes, int offset, int length) {
		if (byteSink != null) try {
			byteSink.write(bytes, offset, length);
		} catch (Exception ex) {
			recordError(ex);
		}
		if (charSink != null) {
			writeCharset(bytes, offset, length);
		}
	}
	
	public void writeToStream(byte[] bytes, int offset, int length) {
		try {
			if (bodyStream != null)	bodyStream.write(bytes, offset, length);
		} catch (IOException e) {
			error = e;
		}
	}
	
	private void logBuffer(byte[] value2, int offset, int length) {
		if (debugBytesLogged < 2*1024*1024 && logger != null && verbosity >= 3) {
			logger.log(3, LogCategory.DATA, "Current buffer data:");
			logger.logBytes(3, LogCategory.DATA, value2, offset, length);
			debugBytesLogged += value2.length;
		}
	}

	private void writeGzip(byte[] value2, int offset, int length) {	
		if (gzipInflater == null) {
			gzipInflater = new TlsChannelWrapper(this);
			gzipInflater.setMode(2);
		}
		try {
			gzipInflater.write(value2, offset, length);
			gzipInflater.finish();
		} catch (Exception ex) {
			recordError(ex);
		}
	}

	private void writeCharset(byte[] value2, int offset, int length) {
		if (charsetDecoder == null) {
			int[] offsetAndLength = detectCharset(value2, offset, length);
			offset = offsetAndLength[0];
			length = offsetAndLength[1];
		}
		try {
			charsetDecoder.decode(value2, offset, length);
		} catch (Exception ex) {
			recordError(ex);
		}
	}

	private int[] detectCharset(byte[] value2, int offset, int length) {
		if (ignoreCharset) {
			charsetDecoder = new StreamDecoder(defaultCharset, this);
		} else {
			boolean[] utfDetected = new boolean[1];
			final int[] utfLength = new int[1];
			String detectedCharset = this.detectCharsetFromBody(value2, defaultCharset, utfDetected, utfLength);
			if (utfDetected[0]) {
				length -= utfLength[0];
				offset = utfLength[0];
			}
			charsetDecoder = new StreamDecoder(detectedCharset, this);
		}
		return new int[] { offset, length };
	}
	
    /**
     * Tries to detect the charset from the leading bytes of the response body,
     * falling back to the given default charset.
     */
    protected String detectCharsetFromBody(byte[] value2, String defaultCharset, boolean[] utfDetected, final int[] utfLength) {
    	String detectedCharset = StringUtils.detectBomCharset(value2, utfDetected, utfLength);
    	return utfDetected[0] ? detectedCharset : defaultCharset;
    }

	public long getPendingBytes() {
		return pendingBytes;
	}

	public Hashtable<String, String> getResponseHeaders() {
		return responseHeaders;
	}

	public String getContentType() {
		return contentType;
	}

	public BodyBuffer getBodyBuffer() {
		return bodyBuffer;
	}

	public BinaryStream getBodyStream() {
		return bodyStream;
	}
	
	public void setBodyStream(BinaryStream bodyStream) {
		this.bodyStream = bodyStream;
	}
	
	public void setAbortHandler(RequestHandler2 abortHandler) {
		this.abortHandler = abortHandler;
	}

	public void setGzipped(boolean gzipped) {
		this.gzipped = gzipped;
	}
	
	public boolean isGzipped() {
		return gzipped;
	}
	
	public void setAutoRetry(boolean autoRetry) {
		this.autoRetry = autoRetry;
	}

    public void recordError(Exception ex) {
    	if (this.error == null) {
    		this.error = ex;
    	}
    }

	public long flushPending() {
		totalBytes += pendingBytes;
		pendingBytes = 0;
		return totalBytes;
	}

	public void setRequestState(DataSourceException.Builder errorBuilder) {
        this.requestState = errorBuilder;
	}

	public void reset() {
		responseHeaders.clear();
		contentType = null;
		requestState = null;
		error = null;
		authAttempts = 0;
		accepting = true;
	}

	public boolean isCapturing() {
		return (charSink != null || byteSink != null) && bodyStream == null;
	}

/**
 * Callbacks for the lifecycle of one tagged request: start, steps, completion, cancel and failure.
 */
public interface RequestLifecycle {

	void onStart(Tag request);
	void onFinish(Tag request);
	void onCancel(Tag request);
	void onTaskStart(Tag request, Task stepState);
	void onTaskFinish(Tag request, Task processState);
	void onTaskError(Tag request, Task processState, Exception exception);
	void onMessage(String exception);
	

}
}
