package LorbeVel;

import java.util.Hashtable;

/**
 * The script operation that gets a URL with the HTTP GET method (its paramname#/paramvalue# pairs go
 * into the query string) and writes the response onto the item: content, status code, headers and
 * cookies. It is HttpPostAction's counterpart for requests without a body.
 */
public class HttpGetFunction
   extends ScriptFunctionBase
   implements Authenticator
{

	@Override
	public String getAuthUrl()
	{
		return("<rsb:info desc='Get the contents of a URL using the HTTP get method.'>" +
         HttpRequestHelper.AllInputs +
         HttpRequestHelper.AuthInputs +
         HttpRequestHelper.OAuthInputs +
			"<input name=header:name# " +
			"           desc='The name for each custom header to pass with the request.' />" +
			"<input name=header:value# " +
			"          desc='The value for each custom header to pass with the request.' />" +
			HttpRequestHelper.CustomParamInputs +
			"<input name=url " +
			"                desc='The URL to get. It is required. Default is empty'/></rsb:info>");
	}

	@Override
	public void configure(ConfigSession config)
		throws ODataException
	{
		HttpRequestHelper.validateInputs(config);
		execute(config);
	}

	protected void execute(ConfigSession config)
		throws ODataException {
		boolean bBase64Response = StringUtils.getBooleanOption(config.getProperty("Base64EncodeResponse"), false);

		this.config = config;
		Parameters settings = HttpRequestHelper.getRequestSettings(config);
		boolean bNoThrowRedirect = HttpRequestHelper.handleNoThrowRedirects(settings);
		HttpRequest request1 = HttpRequestHelper.createHttpConnection(config, settings);
		HttpRequestExecutor executor = new HttpRequestExecutor(request1);

		int paramCount = config.getIntProperty("paramname");
		if (paramCount > 0) {
			if (paramCount != config.getIntProperty("paramvalue")) {
				throw(new ProtocolException("Mismatch between the paramname and paramvalue parameters."));
			}
			for (int t = 0; t < paramCount; t++) {
				executor.addParameter(config.getPropertyOr("paramname", t), config.getPropertyOr("paramvalue", t));
			}
		}

		String oauthver = config.getProperty("version");
		if (!StringUtils.isBlank(oauthver) &&
			 (oauthver.equals("1.0") || oauthver.equals("2.0"))) {
			OAuthBuilder oAuth = OAuthBuilder.create(config);
			request1.addHeader("Authorization", OAuthFlows.signRequest(oAuth, "GET", request1.getUrl()));
		}

		FrameDispatcher dispatcher = new FrameDispatcher();
		try {
			dispatcher.sendRequest(executor, "GET");
		} catch (ODataException ex) {
			if (!(bNoThrowRedirect && HttpRequestHelper.isRedirect(executor))) {
				throw(ex);
			}
		} finally {
			executor.releaseResources();
		}

		String resultString;
		if (bBase64Response) {
			resultString = StringUtils.encodeBase64(dispatcher.readBytes());
		} else {
			resultString = StringUtils.decode(dispatcher.readBytes(),
					HttpRequestHelper.extractCharset(executor.getContentTypeHeader()));
		}

		config.setProperty("statuscode", executor.getStatusLine());
		Hashtable cookies = executor.getCookies();
		Hashtable headers = executor.getResponseHeaders();
		HttpRequestHelper.setCookies(config, cookies);
		HttpRequestHelper.setHeaders(config, headers);
		config.setProperty("content", resultString);
		config.setPropertyValue("GET " + config.getProperty("url"), resultString);
	}
}
