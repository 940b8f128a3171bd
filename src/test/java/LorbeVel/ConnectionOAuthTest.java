package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * A table script's requests carry the connection's OAuth: a given 2.0 access token, a 1.0 connection's signed header, a client-credentials token the
 * script gets with the connection's client, and one the connection gets itself (InitiateOAuth=GETANDREFRESH) and gets
 * again once its expires_in has passed.
 */
class ConnectionOAuthTest {

	private HttpServer server;
	private final List<String> seen = Collections.synchronizedList(new ArrayList<>());
	@TempDir
	Path dir;

	@BeforeEach
	void start() throws Exception {
		server = DriverConnections.serve(ex -> {
			String body = new String(ex.getRequestBody().readAllBytes());
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			seen.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + (body.isEmpty() ? " " + auth : " " + body));
			boolean token = ex.getRequestURI().getPath().equals("/token");
			boolean ok = token ? body.contains("client_id=app-7&client_secret=s3cret")
					: "Bearer at-42".equals(auth) || auth != null && auth.startsWith("OAuth oauth_consumer_key=\"app-7\"");
			byte[] out = (!ok ? "{\"error\":\"unauthorized\"}" : token ? "{\"access_token\":\"at-42\",\"token_type\":\"Bearer\",\"expires_in\":3600}"
					: "[{\"id\":1,\"name\":\"Ann\"}]").getBytes();
			ex.getResponseHeaders().add("Content-Type", "application/json");
			ex.sendResponseHeaders(ok ? 200 : 401, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	private List<String> select(String properties, String scriptSettings, int times) throws Exception {
		String base = DriverConnections.base(server);
		Files.writeString(dir.resolve("people.rsd"), "<api:script xmlns:api=\"http://apiscript.com/ns?v1\"><api:info title=\"people\">"
				+ "<attr name=\"id\" xs:type=\"int\"/><attr name=\"name\" xs:type=\"string\"/></api:info>"
				+ "<api:set attr=\"in.uri\" value=\"" + base + "/people\"/><api:set attr=\"in.jsonpath\" value=\"$\"/>"
				+ scriptSettings.replace("${base}", base)
				+ "<api:script method=\"GET\"><api:call op=\"apisadoExecuteJSONGet\" in=\"in\"><api:push/></api:call></api:script></api:script>");
		List<String> rows = new ArrayList<>();
		try (Connection connection = DriverConnections.open("URL=" + base + "/;Location=" + dir + ";" + properties);
				Statement statement = connection.createStatement()) {
			for (int i = 0; i < times; i++)
				rows.addAll(DriverConnections.rows(statement.executeQuery("SELECT id, name FROM people")));
		}
		return rows;
	}

	private long requests(String start) {
		return seen.stream().filter(s -> s.startsWith(start)).count();
	}

	@Test
	void aGivenAccessTokenIsSentAsABearerToken() throws Exception {
		assertEquals(List.of("1|Ann"), select("AuthScheme=OAuth;OAuthAccessToken=at-42;OAuthVersion=2.0;", "", 1));
		assertEquals(requests("GET /people Bearer at-42"), seen.size());
	}

	@Test
	void aVersion10ConnectionSignsItsRequestsInsteadOfSendingABearerToken() throws Exception {
		assertEquals(List.of("1|Ann"), select("AuthScheme=OAuth;OAuthAccessToken=at-42;OAuthVersion=1.0;OAuthClientId=app-7;OAuthClientSecret=s3cret;", "", 1));
		assertEquals(1, requests("GET /people OAuth oauth_consumer_key=\"app-7\""));
	}

	@Test
	void theScriptGetsAClientTokenWithTheConnectionsClient() throws Exception {
		assertEquals(List.of("1|Ann"), select("OAuthClientId=app-7;OAuthClientSecret=s3cret;",
				"<api:set attr=\"oa.OAuthAccessTokenUrl\" value=\"${base}/token\"/><api:set attr=\"oa.GrantType\" value=\"CLIENT\"/>"
						+ "<api:set attr=\"oa.OAuthVersion\" value=\"2.0\"/><api:call op=\"oauthGetAccessToken\" in=\"oa\" out=\"tok\">"
						+ "<api:set attr=\"in.token\" value=\"[tok.OAuthAccessToken]\"/><api:set attr=\"in.version\" value=\"2.0\"/></api:call>", 1));
		assertEquals(requests("POST /token grant_type=client_credentials&client_id=app-7&client_secret=s3cret"), requests("GET /people Bearer at-42"));
	}

	@Test
	void aClientCredentialsConnectionGetsItsTokenOnceFromTheScriptsTokenUrl() throws Exception {
		assertEquals(List.of("1|Ann", "1|Ann"), select("AuthScheme=OAuthClient;OAuthClientId=app-7;OAuthClientSecret=s3cret;InitiateOAuth=GETANDREFRESH;OAuthVersion=2.0;",
				"<api:set attr=\"in.OAuthAccessTokenUrl\" value=\"${base}/token\"/>", 2));
		assertEquals(1, requests("POST /token grant_type=client_credentials&client_id=app-7&client_secret=s3cret"));
		assertEquals(seen.size() - 1, requests("GET /people Bearer at-42"));
	}

	@Test
	void aClientCredentialsConnectionGetsANewTokenOnceItsTokenExpired() throws Exception {
		server.stop(0);
		int[] issued = { 0 };
		server = DriverConnections.serve(ex -> {
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			seen.add(ex.getRequestURI().getPath() + " " + auth);
			boolean token = ex.getRequestURI().getPath().equals("/token");
			boolean ok = token || ("Bearer at-" + issued[0]).equals(auth);
			DriverConnections.reply(ex, ok ? 200 : 401, token ? "{\"access_token\":\"at-" + ++issued[0] + "\",\"expires_in\":1}" : ok ? "[{\"id\":1,\"name\":\"Ann\"}]" : "{}");
		});
		String base = DriverConnections.base(server);
		Files.writeString(dir.resolve("people.rsd"), DriverConnections.tableScript("people", "<attr name=\"id\" xs:type=\"int\"/><attr name=\"name\" xs:type=\"string\"/>", base + "/people"));
		try (Connection connection = DriverConnections.open("URL=" + base + "/;Location=" + dir + ";AuthScheme=OAuthClient;OAuthClientId=app-7;OAuthClientSecret=s3cret;"
				+ "InitiateOAuth=GETANDREFRESH;OAuthVersion=2.0;OAuthAccessTokenUrl=" + base + "/token;"); Statement statement = connection.createStatement()) {
			assertEquals(List.of("1|Ann"), DriverConnections.rows(statement.executeQuery("SELECT id, name FROM people")));
			Thread.sleep(1000);
			assertEquals(List.of("1|Ann"), DriverConnections.rows(statement.executeQuery("SELECT id, name FROM people")));
		}
		assertEquals(List.of("/token null", "/people Bearer at-1", "/token null", "/people Bearer at-2"), seen);
	}
}
