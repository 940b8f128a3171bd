package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

class OAuthTokenFlowTest {

	private HttpServer server;
	private final Map<String, String> seen = new ConcurrentHashMap<>();
	private volatile String tokenAnswer;
	private volatile int tokenStatus = 200;

	@BeforeEach
	void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/token", ex -> {
			seen.put("tokenBody", new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			ex.getResponseHeaders().add("Content-Type", "application/json");
			reply(ex, tokenStatus, tokenAnswer);
		});
		server.createContext("/api", ex -> {
			seen.put("apiAuthorization", String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
			reply(ex, 200, "[]");
		});
		server.start();
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	private static void reply(HttpExchange ex, int status, String body) throws java.io.IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void callApi(String authorization) throws Exception {
		HttpRequest api = new HttpRequest();
		api.setUrl(url("/api"));
		api.setAuthorization(authorization);
		new HttpRequestExecutor(api).doGet();
	}

	/** The client grant as the storage authenticators set it up ("client" grant type, OAuth 2.0). */
	private OAuthBuilder clientGrant() {
		OAuthBuilder oauth = new OAuthBuilder();
		oauth.setOAuthVersion("2.0");
		oauth.setGrantType("client");
		oauth.setClientId("app-7");
		oauth.setClientSecret("s3cret");
		oauth.setTokenUrl(url("/token"));
		oauth.addRequest(new HttpRequest());
		return oauth;
	}

	@Test
	void clientCredentialsTokenIsSentOnTheApiRequest() throws Exception {
		tokenAnswer = "{\"access_token\":\"at-client\",\"token_type\":\"Bearer\",\"expires_in\":3600}";
		OAuthBuilder oauth = clientGrant();
		OAuthFlows.requestAccessToken(oauth, null, true);

		assertEquals("grant_type=client_credentials&client_id=app-7&client_secret=s3cret", seen.get("tokenBody"));
		assertEquals("at-client", oauth.getAccessToken());
		assertEquals(3600, oauth.getExpiresIn());

		callApi(OAuthFlows.getAuthorization(oauth, "GET", url("/api")));
		assertEquals("Bearer at-client", seen.get("apiAuthorization"));
	}

	@Test
	void withNoVersionTheApiRequestCarriesTheOAuth10SignedHeader() throws Exception {
		OAuthBuilder oauth = new OAuthBuilder();
		oauth.setClientId("app-7");
		oauth.setClientSecret("s3cret");
		oauth.setSignMethod("HMAC-SHA1");
		oauth.set("token", "tok-1");

		callApi(OAuthFlows.getAuthorization(oauth, "GET", url("/api")));
		String sent = seen.get("apiAuthorization");
		assertTrue(sent.startsWith("OAuth oauth_consumer_key=\"app-7\""), sent);
		assertTrue(sent.contains("oauth_token=\"tok-1\"") && sent.contains("oauth_signature="), sent);
	}

	@Test
	void refreshGrantSendsTheStoredRefreshTokenAsTheRefreshTokenGrant() throws Exception {
		tokenAnswer = "{\"access_token\":\"at-2\",\"token_type\":\"Bearer\",\"expires_in\":3600,\"refresh_token\":\"rt-2\"}";
		OAuthBuilder oauth = clientGrant();
		oauth.setGrantType("REFRESH");
		oauth.setRefreshToken("rt-1");
		OAuthFlows.requestAccessToken(oauth, null, true);

		assertEquals("grant_type=refresh_token&refresh_token=rt-1&client_id=app-7&client_secret=s3cret", seen.get("tokenBody"));
		assertEquals("at-2", oauth.getAccessToken());
		assertEquals("rt-2", oauth.getRefreshToken());
	}

	@Test
	void refreshTokenRenewsTheMissingAccessTokenBeforeTheApiRequest() throws Exception {
		tokenAnswer = "{\"access_token\":\"at-new\",\"token_type\":\"bearer\",\"expires_in\":\"3600\",\"refresh_token\":\"rt-2\"}";
		Authenticator2 oauth = new Authenticator2(null, null, null);
		oauth.setEndpoints("", url("/token"), "");
		oauth.handleProperty(new ParameterToken("OAuthClientId=app-7"));
		oauth.handleProperty(new ParameterToken("OAuthRefreshToken=rt-1"));

		callApi(oauth.getAuthorizationHeader());

		assertEquals("grant_type=refresh_token&refresh_token=rt-1&client_id=app-7", seen.get("tokenBody"));
		assertEquals("Bearer at-new", seen.get("apiAuthorization"));
		assertEquals("rt-2", oauth.handleProperty(new ParameterToken("OAuthRefreshToken")));
		assertTrue(oauth.isTokenRefreshed());
	}

	@Test
	void refusedTokenRequestIsReportedWithTheProvidersError() {
		tokenStatus = 401;
		tokenAnswer = "{\"error\":\"invalid_client\",\"error_description\":\"Client authentication failed\"}";

		ODataException grant = assertThrows(ODataException.class,
				() -> OAuthFlows.requestAccessToken(clientGrant(), null, true));
		assertEquals("Failed to retrieve OAuth token information. invalid_client: Client authentication failed",
				grant.getMessage());

		Authenticator2 refresh = new Authenticator2(null, null, null);
		refresh.setEndpoints("", url("/token"), "");
		refresh.handleProperty(new ParameterToken("OAuthRefreshToken=rt-1"));
		ParseException renewal = assertThrows(ParseException.class, () -> refresh.refreshToken(true));
		assertEquals(603, renewal.getCode());
		assertEquals("The access token could not be refreshed: Client authentication failed", renewal.getMessage());
	}
}
