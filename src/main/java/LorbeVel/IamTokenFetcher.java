package LorbeVel;

import java.util.ArrayList;

/**
 * IAM token fetcher
 */
public class IamTokenFetcher implements Authenticator {

	@Override
	public void configure(ConfigSession context) throws ODataException {
		HttpRequest request = new HttpRequest(context.getConfig(), (Logger2) context.getObject("logger"));
		request.setUrl("https://iam.bluemix.net/identity/token");
		request.setAuthorization("Basic " + StringUtils.base64Encode("<client_id>:<client_secret>"));

		request.setContentType("application/x-www-form-urlencoded");
		request.setEncodingSensitivePostData(true);
		// The refresh token and both returned tokens are listed as sensitive values of this
		// request.
		request.getSensitiveUrlParams().add("refresh_token");
		request.setEncodingSensitiveAttributes(true);
		request.getSensitiveResponseAttributes().add("access_token");
		request.getSensitiveResponseAttributes().add("refresh_token");
		// Server error text and codes are read from these paths under the JSON response.
		request.getErrorMessagePaths().add("/json/errorMessage");
		request.getErrorCodePaths().add("/json/errorCode");

		HttpRequestExecutor exc = new HttpRequestExecutor(request);

		// isRefreshToken chooses the refresh-token grant. Otherwise the API key grant is used.
		if (StringUtils.parseBoolean(context.getProperty("isRefreshToken"), false)) {

			String refresh_token = String.valueOf(context.getProperty("oauthrefreshtoken"));

			exc.setBody("refresh_token=" + refresh_token
					+ "&grant_type=refresh_token");
		} else {
			String apikey = String.valueOf(context.getProperty("apikey"));
			exc.setBody("apikey=" + apikey
					+ "&grant_type=urn:ibm:params:oauth:grant-type:apikey");

		}

		String body = new FrameDispatcher().sendRequest(exc, "POST");

		JsonBase json = new JsonBase(context);
		// read the items found under the /json path
		json.initWithPath(null, "/json", true);
		json.parse(body);

		ArrayList<Parameters> params = json.getItems();
		String accessToken;
		String refresh_token;
		String expires_in;

		// Only the first parsed item is used. With no items, no token properties are set and
		// nothing is saved.
		if (params.size() > 0) {
			accessToken = params.get(0).get("access_token");
			refresh_token = params.get(0).get("refresh_token");
			expires_in = params.get(0).get("expires_in");

			// Stored under these names and saved, so a later call can send OAuthRefreshToken back
			// as the refresh token.
			context.setProperty("OAuthAccessToken", accessToken);
			context.setProperty("OAuthRefreshToken", refresh_token);
			context.setProperty("ExpiresIn", expires_in);
			context.save();
		}
	}

	@Override
	public String getAuthUrl() {
		return null;
	}
}
