package LorbeVel;

import java.io.FileInputStream;
import java.util.Hashtable;

/**
 * Sends a POST, PUT or PATCH request and writes the status, body, cookies and headers back into
 * config.
 */
public class HttpPostAction
   extends ScriptFunctionBase
   implements Authenticator
{

	@Override
	public String getAuthUrl()
	{
		// Keep this input list in step with the properties that configure and execute read.
		return("<rsb:info desc='Post data to a URL using the HTTP post method.'>" +
         HttpRequestHelper.AllInputs +
         HttpRequestHelper.AuthInputs +
         HttpRequestHelper.OAuthInputs +
			"<input name=header:name# " +
			"           desc='The name for each custom header to pass with the request.' />" +
			"<input name=header:value# " +
			"          desc='The value for each custom header to pass with the request.' />" +
			HttpRequestHelper.CustomParamInputs +
			"<input name=url " +
			"                desc='The destination URL. It is required. Default is empty'/>" +
			"<input name=postdata " +
			"           desc='Data to include in the post. Use file:// followed by a file path to post the contents of a file. Default is empty' />" +
			"<input name=contenttype " +
			"        desc='The content type for the post. Default is application/x-www-form-urlencoded' />" +
			"<input name=formencoding " +
			"       desc='When encoding paramname# and paramvalue#, " +
			"the format to use. Valid values are URLENCODED and FORMDATA. Default is URLENCODED' />" +
			"<input name=method " +
			"             desc='The HTTP Method. Valid values are POST,PUT, and PATCH. " +
			"Default is POST' /></rsb:info>");
	} // End getDescription

	@Override
	public void configure(ConfigSession config)
		throws ODataException
	{
		// A blank method is allowed here, and execute then picks one. The checks ignore case.
		if (!StringUtils.isBlank(config.getProperty("method")) &&
			 !StringUtils.equalsIgnoreCase(config.getProperty("method"), "PUT") &&
			 !StringUtils.equalsIgnoreCase(config.getProperty("method"), "PATCH") &&
			 !StringUtils.equalsIgnoreCase(config.getProperty("method"), "POST"))
		{
			throw(new ProtocolException("method should be set to one of these values: PUT, PATCH, POST"));
		} // End if

		if (!StringUtils.isBlank(config.getProperty("formencoding")) &&
			 !StringUtils.equalsIgnoreCase(config.getProperty("formencoding"), "URLENCODED") &&
			 !StringUtils.equalsIgnoreCase(config.getProperty("formencoding"), "FORMDATA"))
		{
			throw(new ProtocolException("formencoding should be set to one of these values: URLENCODED, FORMDATA"));
		} // End if

		HttpRequestHelper.validateInputs(config);
		// Both checks come first, so execute only sees a blank or listed method and formencoding.
		execute(config);
	} // End validate

	protected void execute(ConfigSession config)
		throws ODataException {
		String method = config.getProperty("method");
		// With no method given, putdata selects PUT and anything else selects POST.
		if (StringUtils.isBlank(method)) {
			if (!StringUtils.isBlank(config.getProperty("putdata"))) {
				method = "PUT";
			} else {
				method = "POST";
			} // End if
		}
		// End if

		boolean bBase64Response = StringUtils.getBooleanOption(config.getProperty("Base64EncodeResponse"), false);

		if (StringUtils.isEqual(method, "POST") && StringUtils.isTraceEnabled()) {
			StringUtils.logRequest(config, (String[]) null);
		}
		// End if

		this.config = config;
		SchemaAccess source = (SchemaAccess) config.getObject("connection");
		Parameters settings = HttpRequestHelper.getRequestSettings(config);
		boolean bNoThrowRedirect = HttpRequestHelper.handleNoThrowRedirects(settings);
		HttpRequest request1 = HttpRequestHelper.createHttpConnection(config, settings);
		request1.addConfigLine("GetOn302Redirect=true");
		HttpRequestExecutor executor = new HttpRequestExecutor(request1);
		// postdata wins. putdata is used only when postdata is blank.
		String data = config.getProperty("postdata");

		if (StringUtils.isBlank(data)) {
			data = config.getProperty("putdata");
		} // End if
		String contentType = config.getProperty("contenttype");
		boolean omitcontenttype = StringUtils.getBooleanFlag(config.getProperty("omitcontenttype"), false);
		String oauthver = config.getProperty("version");
		StringBuffer buff = new StringBuffer();
		byte [] buffer = null;

		if (StringUtils.isBlank(data)) {

			// Parameters are used only when paramname has at least one entry, and paramvalue must
			// have exactly as many.
			if (config.getIntProperty("paramname") > 0) {
				int paramCount = config.getIntProperty("paramname");

				if (paramCount != config.getIntProperty("paramvalue")) {
					throw(new ProtocolException("Mismatch between the paramname and paramvalue parameters."));
				} // End if

				boolean bFormData =
					StringUtils.equalsIgnoreCase(config.getProperty("formencoding"), "FORMDATA");

				if (bFormData) {
					request1.setBodyType("MULTIPARTFORMDATA");
				} // End if

				for (int t = 0; t < paramCount; t++) {
					String name = config.getPropertyOr("paramname", t);
					String value = config.getPropertyOr("paramvalue", t);
					if (bFormData) {
						if (value.startsWith("file:///")) {
							if (source instanceof SettingsProvider2) {
								// The 8192 reservation is made only when the connection is a
								// SettingsProvider2.
								ConfigLoader.reserveMemory((SettingsProvider2) source, 8192, "httpPost");
							} // End if
							try {
								executor.addBinaryParameter(name, StringUtils.readStream(new FileInputStream(value.substring("file:///".length()))));
							} catch (Exception e) {
								throw(new ProtocolException("Unable to open the file."));
							}
							// End try/catch
						} else {
							executor.addParameter(name, value);
						} // End if
					} else {
						if (value.startsWith("file:///")) {
							throw(new ProtocolException("file:///filename is only supported for FORMDATA formencoding (URLENCODED,FORMDATA)."));
						} // End if

						// This builds name1=v1&name2=v2. Only the values are URL-encoded; names
						// are appended as given.
						if (t > 0) {
							buff.append("&");
						} // End if
						buff.append(name).append("=");
						// OAuth 1.0 selects the legacy encoder. Any other version, or none, uses
						// urlEncode.
						if (!StringUtils.isBlank(oauthver) && oauthver.equals("1.0")) {
							buff.append(StringUtils.urlEncodeLegacy(value));
						} else {
							buff.append(StringUtils.urlEncode(value));
						}
						// End if
					}
					// End if
				}
				// End for
			}
			// End if
		} else if (data.startsWith("file://")) {
			if (source instanceof SettingsProvider2) {
				ConfigLoader.reserveMemory((SettingsProvider2) source, 8192, "httpPost");
			} // End if
			if (!omitcontenttype && StringUtils.isBlank(contentType)) {
				contentType = guessContentType(data.substring(7));
			}
			// End if
			try {
				buffer = StringUtils.readStream(new FileInputStream(StringUtils.toFilePath(data)));
			} catch (Exception e) {
				throw(new ProtocolException(e));
			}
		} else {
			// Without an explicit type, POST defaults to form-urlencoded and PUT or PATCH to
			// text/html. omitcontenttype leaves the type unset.
			if (!omitcontenttype && StringUtils.isBlank(contentType)) {
				if (StringUtils.isEqual(method, "POST")) {
					contentType = "application/x-www-form-urlencoded";
				} else {
					contentType = "text/html";
				}
				// End if
			}
			// End if
			if (contentType != null && contentType.equals("application/x-www-form-urlencoded")) {
				if (!StringUtils.isBlank(oauthver) && oauthver.equals("1.0")) {
					buff.append(encodeFormBody(data, true));
				} else {
					buff.append(encodeFormBody(data, false));
				}
			} else {
				buff.append(data);
			}
			// End if
		}
		// End if

		if (buffer != null) {
			// File bytes take precedence over the text body. An empty text body sets no body at
			// all.
			executor.setBodyBytes(buffer);
		} else if (buff.length() > 0) {
			executor.setBody(buff.toString());
		}
		// End if

		if (!StringUtils.isBlank(oauthver) &&
			 (oauthver.equals("1.0") || oauthver.equals("2.0"))) {
			OAuthBuilder oAuth = OAuthBuilder.create(config);
			oAuth.setContentType(contentType);
			if (buffer != null) {
				// When signing, a file body is passed as hashBytes of its bytes, while a text body
				// is passed as the executor holds it.
				oAuth.setBody(StringUtils.hashBytes(buffer));
			} else if (buff.length() > 0) {
				oAuth.setBody(executor.getBody());
			} // End if

			// The signature uses the content type given to oAuth above and any Cookie header
			// already on the request.
			request1.addHeader("Authorization", OAuthFlows.signRequest(oAuth, method, request1.getRequestHeader("Cookie")));
		}
		// End if

		request1.setContentType(contentType);

		String resultString = "";

		FrameDispatcher dispatcher = new FrameDispatcher();
		try {
			dispatcher.sendRequest(executor, method);
		} catch (ODataException ex) {
			// With no-throw redirects enabled, a failure on a redirect response is ignored and its
			// body is still read below.
			boolean redirected = bNoThrowRedirect && HttpRequestHelper.isRedirect(executor);
			if (!redirected) {
				throw(ex);
			} // End if
		} finally {
			// Resources are released even when the send fails. The response is read from the
			// dispatcher afterwards.
			executor.releaseResources();
		}
		// End try/catch/finally

		if (bBase64Response) {
			// In Base64 mode the raw bytes are encoded. Otherwise they are decoded using the
			// charset from the response Content-Type.
			resultString = StringUtils.encodeBase64(dispatcher.readBytes());
		} else {
			String contentTypeHeader = executor.getContentTypeHeader();
			resultString =
				StringUtils.decode(dispatcher.readBytes(),
					HttpRequestHelper.extractCharset(contentTypeHeader));
		}
		// End if

		config.setProperty("statuscode", executor.getStatusLine());
		config.setProperty("rss:guid", HttpRequestHelper.encodeString(resultString));

		// These two properties are set only when both the type and the charset are non-empty.
		if (!executor.getContentType().equals("") && !executor.getContentCharset().equals("")) {
			config.setProperty("ssl:issuer", executor.getContentType());
			config.setProperty("ssl:subject", executor.getContentCharset());
		}
		// End if

		Hashtable cookies = executor.getCookies();
		Hashtable headers = executor.getResponseHeaders();

		HttpRequestHelper.setCookies(config, cookies);
		HttpRequestHelper.setHeaders(config, headers);
		config.setProperty("content", resultString);
		// The result is also stored under a key built as method + " to " + url.
		config.setPropertyValue(method + " to " + config.getProperty("url"), resultString);
	} // End execute

	/**
	 * Encodes each side of every pair and keeps the separators. The split limit -1 keeps empty
	 * trailing pairs. Only the first '=' splits a pair, so in "q=x=y" the value "x=y" is encoded
	 * whole, including its '='.
	 */
	private static String encodeFormBody(String data, boolean legacy)
	{
		StringBuffer sb = new StringBuffer();
		String[] pairs = data.split("&", -1);
		for (int i = 0; i < pairs.length; i++) {
			if (i > 0) {
				sb.append("&");
			} // End if
			String[] parts = pairs[i].split("=", 2);
			for (int j = 0; j < parts.length; j++) {
				if (j > 0) {
					sb.append("=");
				} // End if
				sb.append(legacy ? StringUtils.urlEncodeLegacy(parts[j]) : StringUtils.urlEncode(parts[j]));
			} // End for
		} // End for
		return (sb.toString());
	} // End encodeFormBody(String, boolean)

	/**
	 * Lower-cases the extension and compares it with its leading dot. Unlisted or missing
	 * extensions give application/octet-stream.
	 */
	private static String guessContentType(String filename)
	{
		String contentType = "application/octet-stream";

		String extension = StringUtils.toLowerCase(StringUtils.getExtension(StringUtils.getFileName(filename), ""));
		if (extension.equals(".txt"))
		{
			contentType = "text/plain";
		}
		else if (extension.equals(".xml"))
		{
			contentType = "application/xml";
		}
		else if (extension.equals(".jpg") || extension.equals(".jpeg"))
		{
			contentType = "image/jpeg";
		}
		else if (extension.equals(".png"))
		{
			contentType = "image/png";
		}
		else if (extension.equals(".json"))
		{
			contentType = "application/json";
		}
		// End if
		return (contentType);
	} // End guessContentType(String)

} // End HttpPostAction
