package LorbeVel;

import java.util.ArrayList;

public class DataRequest {
	HeaderRecordingResponse reader;
	protected JsonStreamReader responseHandler;
	protected JsonStreamRow resultHandler;
	protected ODataException pendingError = null;
	protected boolean wrapHandlers = true;
	private boolean closed = false;
	protected boolean finished = false;
	protected RequestHandler2 result = null;
	private ErrorResponseHandler resultChecker;
	
	/**
	 * A non-empty location wins over the text attribute; one of them is required.
	 */
	protected void runRequest(ConfigSession config, String location) throws ODataException {
		SchemaAccess files = (SchemaAccess)config.getObject("connection");
		boolean failed = false;
		closed = false;
		String folder = config.getProperty("filelocation");
		String data = config.getProperty("text");
		boolean ignoreType = StringUtils.toBoolean(config.getProperty("ignorecontenttype"), false);
		boolean skipParsing = !StringUtils.toBoolean(config.getProperty("parsedata"), true);
		if (StringUtils.isEmpty(location) && StringUtils.isEmpty(data))
			throw ErrorFactory2.wrap(new DataSourceException("The uri or text attribute must be specified."));
		
		if (!StringUtils.isEmpty(location)) {
			try {
				StorageProvider scheme = StorageTypes.storageTypeFromUri(location, files);
				if (scheme == SchemeType.UNRESOLVED)
					throw ErrorFactory2.wrap(new DataSourceException(
						ErrorCategory.DATA_SOURCE, 327683, "Could not resolve URI " + location + ", check that a file exists there"));
				if (scheme == SchemeType.RELATIVE)
					location = StringUtils.combinePath(folder, StringUtils.toFilePath(location));
				
				Parameters remConfig = config.getRootConfig();
				Parameters cfg = config.getConfig();
				StringUtils.copyParameters(cfg, remConfig, false);
				remConfig.set("URI", location);
				PathUtils.prepareConnection(config, remConfig, (Connection2) files);
				DataSession session = new DataSession(config, remConfig);
				// Listener priority: responseHandler, then resultHandler, then a discarding
				// handler only when parsedata is false; otherwise no listener is set.
				if (responseHandler != null) {
					// ErrorResponseHandler is built from remConfig, so the result* settings are
					// copied under the error* names first.
					remConfig.put("errorcodepath", remConfig.get("resultcodexpath"));
					remConfig.put("successstatuscode", remConfig.get("resultsuccesscode"));
					remConfig.put("errormessagepath", remConfig.get("errormsgxpath"));
					resultChecker = new ErrorResponseHandler(remConfig);
					responseHandler.setListener(resultChecker);
					if (wrapHandlers)
						session.setListener(responseHandler);
					else
						session.setListener(new DelegatingWriter(responseHandler));
				}
				else if (resultHandler != null) {
					if (wrapHandlers)
						session.setListener(resultHandler);
					else
						session.setListener(new DelegatingWriter(resultHandler));
				}
				else if (skipParsing) {
					// Dummy parsing
					session.setListener(new DiscardingHandler(this));
				}
				
				if (scheme == SchemeType.HTTP || scheme == SchemeType.HTTPS) {
					// Track the response headers.
					if (responseHandler != null)
						this.reader = new HeaderRecordingResponse(session, responseHandler);
					else
						this.reader = new HeaderRecordingResponse(session, resultHandler);
					this.reader.closeStreams(ignoreType);
					result = session.executeWith(this.reader);
				}
				else {
					result = session.execute();
				}
				StorageNode expression = new StorageNode(session.getAuthMode(), session.getInternalPath());
				result.run(expression);
				if (wrapHandlers)
					finish();
				else if (responseHandler != null)
					// the parser reads a document at its end, which the wrapper keeps from it
					responseHandler.finishParse();
			}
			catch (Exception e) {
				// An exception after close() is swallowed; failed is cleared so a pending error
				// from the handlers is still raised below.
				failed = true;
				if (!closed)
					// Disregard closed connection.
					throw ErrorFactory2.wrap((Throwable) e);
				failed = false;
			}
			finally {
				releaseResult();
				// Raise a pending error unless the request failed on its own.
				if (!failed && pendingError != null)
					throw pendingError;
			}
		}
		else {
			writeText(data);
			if (this.wrapHandlers)
				this.finish();
		}
	}
	
	private void releaseResult() {
		if (result != null)
			result.reset();
	}
	
	/**
	 * Runs once; closed is set before finishing, so an exception in a running request is then
	 * swallowed.
	 */
	public void close() {
		if (this.closed)
			return;
		try {
			this.closed = true;
			this.finish();
			if (this.result != null) {
				this.result.close();
			}
		}
		catch (Exception e) {
		}
	}
	
	/**
	 * Parse errors are not thrown here; only the first is kept in pendingError.
	 */
	public void writeText(String text) {
		try {
			if (this.responseHandler != null)
				this.responseHandler.parseMarkup(text);
			if (this.resultHandler != null)
				this.resultHandler.parseJson(text);
		}
		catch (ODataException errorEvent) {
			if (this.pendingError == null)
				this.pendingError = errorEvent;
		}
	}
	
	/**
	 * Errors are stored, not thrown, and the first wins. Since finished is shared, resultHandler
	 * gets no endDocument once responseHandler has finished.
	 */
	public void finish() {
		try {
			if (this.responseHandler != null) {
				if (pendingError == null) {
					// Raise the exception resent in the response.
					if (resultChecker != null) {
						ODataException error = resultChecker.build();
						if (error != null) 
						    throw error;
					}
					else if (responseHandler instanceof JsonRowHandler) {
						// With no code value, a non-empty message alone is an error; otherwise the
						// code must equal the success code, ignoring case.
						if (StringUtils.isEmpty(((JsonRowHandler)responseHandler).getColumnValue("resultcodexpath"))) {
							if (!StringUtils.isEmpty(((JsonRowHandler)responseHandler).getColumnValue("errormsgxpath")))
								throw ErrorFactory2.wrap(new DataSourceException(((JsonRowHandler)responseHandler).getColumnValue("errormsgxpath")));
						}
						else if (!StringUtils.equalsIgnoreCase(((JsonRowHandler)responseHandler).getColumnValue("resultcodexpath"), ((JsonRowHandler)responseHandler).getColumnValue("resultsuccesscode"))) {
							throw ErrorFactory2.wrap(new DataSourceException(((JsonRowHandler)responseHandler).getColumnValue("errormsgxpath")));
						}
					}
				}
				if (!finished) {
					responseHandler.finishParse();
					finished = true;
				}
			}
			if (this.resultHandler != null && !finished) {
				resultHandler.endDocument();
				finished = true;
			}
		}
		catch (ODataException e) {
			if (pendingError == null)
				pendingError = e;
		}
		catch (Exception e) {
			if (pendingError == null)
				pendingError = new ProtocolException(e);
		}
	}
	
	/**
	 * With escape set, backslash escapes are kept and trim is ignored; otherwise the path is
	 * tokenized on '/'.
	 */
	public static ArrayList<String> splitPath(String path, boolean escape, boolean trim) {
		ArrayList<String> columns = new ArrayList();
		if (escape) {
			for (String p : splitPathBy(path, false, '\\')) {
				columns.add(p);
			}
		}
		else {
			String[] p = StringUtils.tokenize(path, trim, "/");
			for (int i = 0; i < p.length; ++i) {
				columns.add(p[i]);
			}
		}
		return columns;
	}
	
	/**
	 * The escape char and the char after it both stay in the piece, and empty pieces are dropped:
	 * "/a\/b//c/" gives [a\/b, c].
	 */
	public static ArrayList<String> splitPathBy(String path, boolean basis, char escape) {
		ArrayList<String> pieces = new ArrayList();
		StringBuilder buffer = new StringBuilder();
		boolean escaped = false;
		if (basis) {
			if (path.equals("/json")) {
				// A single empty piece stands for the /json root.
				pieces.add("");
				return pieces;
			}
			// Any path with this prefix loses five chars, so "/jsonx/a" gives [x, a].
			if (StringUtils.startsWith(path, "/json", false)) {
				path = path.substring(5);
			}
		}
		for (int i = 0; i < path.length(); ++i) {
			char ch = path.charAt(i);
			if (escaped) {
				buffer.append(ch);
				escaped = false;
			}
			else if (ch == escape) {
				buffer.append(ch);
				escaped = true;
			}
			else if (ch == '/') {
				if (buffer.length() > 0)
					pieces.add(buffer.toString());
				buffer.setLength(0);
			}
			else {
				buffer.append(ch);
			}
		}
		if (buffer.length() > 0)
			pieces.add(buffer.toString());
		return pieces;
	}
	
	/**
	 * A backslash before '/', '\' or '[' yields that char; before anything else, or at the end, it
	 * is dropped: "a\/b\x" gives "a/bx".
	 */
	public static String unescapePath(String path) {
		StringBuilder buffer = new StringBuilder();
		for (int i = 0; i < path.length(); ++i) {
			char ch = path.charAt(i);
			char next = (char)0;
			if (i + 1 < path.length())
				next = path.charAt(i + 1);
			if (ch == '\\') {
				if (next == '/' || next == '\\' || next == '[') {
					buffer.append(next);
					++i;
				}
			}
			else {
				buffer.append(ch);
			}
		}
		return buffer.toString();
	}
}
