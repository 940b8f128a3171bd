package LorbeVel;

import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Base of the operations that send one HTTP request built from the operation's settings and read
 * the response into rows (configure runs it). The request (a RequestConfig filled from the
 * settings) gets its content type from setContentType, its authorization from addAuthHeaders and
 * the path of the service's error message from configureErrorPaths. The response body goes
 * through the parser getNextPage gives (pageProvider); the rows it hands to this handler are
 * pushed as the operation's output. The response headers reach setHeader before the body is
 * read, a failed request reaches handleException, and an error met while reading the response
 * (pendingError) is raised once the body is read.
 */
public class BaseHandler implements Authenticator, ParameterValidator {

	/** The operation's settings (the session the operation runs in). */
	protected ConfigSession settings;
	/** The request being sent. */
	protected RequestConfig request;
	/** Sends the request; its status and headers are the response's. */
	protected HttpRequestExecutor response;
	/** The parser of the response body. */
	protected OutputHandler pageProvider;
	/** The first error met while reading the response, raised once the body is read. */
	protected ODataException pendingError;

	public BaseHandler() {
	}

	@Override
	public String getAuthUrl() {
		return null;
	}

	/**
	 * Sends the request of the operation and pushes the rows of its response.
	 */
	@Override
	public void configure(ConfigSession session) throws ConnectorException {
		settings = session;
		pendingError = null;
		request = new RequestConfig();
		request.configure(session.getConfig(), (Logger2) session.getObject("logger"));
		request.applyHeadersAndCookies(session.getConfig());
		session.setObject("OpSettings", request);
		setContentType();
		addAuthHeaders();
		configureErrorPaths(session.getProperty("errormsgxpath"));
		pageProvider = getNextPage();

		response = new HttpRequestExecutor(request);
		ResponseBuffer body = new ResponseBuffer();
		response.setListener(body);
		try {
			response.sendRequest(request.getRequestType());
		} catch (Exception e) {
			handleException(e);
			return;
		} finally {
			session.setObject("OpSettings", null);
			response.releaseResources();
		}

		Hashtable headers = response.getResponseHeaders();
		for (Enumeration names = headers.keys(); names.hasMoreElements();) {
			String name = (String) names.nextElement();
			setHeader(name, String.valueOf(headers.get(name)));
		}
		if (pendingError != null)
			throw pendingError;

		String charset = response.getContentCharset();
		char[] text = new String(body.getBytes(),
				StringUtils.isEmpty(charset) ? Charset.forName("UTF-8") : Charset.forName(charset)).toCharArray();
		try {
			pageProvider.writeChars(text, 0, text.length);
		} catch (ODataException e) {
			throw e;
		} catch (Exception e) {
			throw ExceptionWrapper.wrap(e);
		}
		pageProvider.finish();
	}

	/**
	 * The parser of the response body: the one of the request's format.
	 */
	public OutputHandler getNextPage() throws ODataException {
		return OutputHandler.create(request.getFormat(), settings);
	}

	/**
	 * A header of the response: its content type tells the parser the markup it reads.
	 */
	public void setHeader(String name, String value) {
		if (StringUtils.equalsIgnoreCase(name, "content-type") && pageProvider != null)
			pageProvider.writeString(value);
	}

	/**
	 * Authorizes the request with the settings' access token, if one is set.
	 */
	public void addAuthHeaders() throws ODataException {
		if (!StringUtils.isEmpty(settings.getString("token")))
			request.setAuthorization("Bearer " + settings.getString("token"));
	}

	/**
	 * The content type of the request's format: JSON or XML (CSV for CSV); a raw request keeps
	 * the content type of the settings.
	 */
	public void setContentType() throws ODataException {
		String name = request.getFormat().name();
		if (name.startsWith("JSON"))
			request.setContentType("application/json");
		else if (name.startsWith("XML"))
			request.setContentType("application/xml");
		else if (request.getFormat() == ExportFormat.CSV)
			request.setContentType("text/csv");
	}

	/**
	 * Where the service puts the message of an error: path is the element whose text it is (none
	 * when empty).
	 */
	public void configureErrorPaths(String path) throws ODataException {
		if (StringUtils.isEmpty(path))
			return;
		Hashtable<String, String[]> paths = new Hashtable<String, String[]>();
		paths.put("errormessagepath", new String[] { path });
		request.setErrorPaths(paths);
	}

	/**
	 * A failed request: the error is raised, wrapped unless it is the driver's own.
	 */
	public void handleException(Exception e) throws ODataException {
		if (e instanceof ODataException)
			throw (ODataException) e;
		throw ExceptionWrapper.wrap(e);
	}

	/**
	 * A row the parser read: it is pushed as a row of the operation.
	 */
	@Override
	public void onCommand(ConfigSession row) throws ConnectorException {
		row.save();
	}
}
