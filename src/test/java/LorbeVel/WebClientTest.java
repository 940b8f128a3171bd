package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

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

class WebClientTest {

	private HttpServer server;
	private final Map<String, String> seen = new ConcurrentHashMap<>();

	@BeforeEach
	void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/sts", ex -> {
			seen.put("method", ex.getRequestMethod());
			seen.put("body", new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			for (String h : new String[] { "X-Amz-Target", "x-amz-security-token" })
				seen.put(h, String.valueOf(ex.getRequestHeaders().get(h)));
			reply(ex, 200, "<Result>ok</Result>");
		});
		server.createContext("/denied", ex -> reply(ex, 403, "<Error><Code>AccessDenied</Code></Error>"));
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

	@Test
	void postsBodyWithHeadersAndAddsTheSessionTokenOnce() {
		WebClient client = new WebClient(null, null);
		client.setUrl(url("/sts"));
		client.setOtherHeaders("X-Amz-Target: GetRoleCredentials");
		client.setSessionToken("st-1");
		client.setBody("Action=AssumeRole".getBytes(StandardCharsets.UTF_8));
		client.send(2);

		assertEquals("POST", seen.get("method"));
		assertEquals("Action=AssumeRole", seen.get("body"));
		assertEquals("[GetRoleCredentials]", seen.get("X-Amz-Target"));
		assertEquals("[st-1]", seen.get("x-amz-security-token"));
		assertEquals("<Result>ok</Result>", new String(client.getTransferredData(), StandardCharsets.UTF_8));

		// A token already among the headers is not sent twice.
		client.setOtherHeaders("x-amz-security-token: st-own");
		client.send(2);
		assertEquals("[st-own]", seen.get("x-amz-security-token"));
		assertEquals("", seen.get("body"));
	}

	@Test
	void errorStatusIsRaisedWithTheServersMessage() {
		WebClient client = new WebClient(null, null);
		SshException error = assertThrows(SshException.class, () -> client.get(url("/denied")));
		assertEquals(600, error.getCode());
		assertEquals("HTTP/1.1 403 Forbidden: <Error><Code>AccessDenied</Code></Error>", error.getMessage());
	}
}
