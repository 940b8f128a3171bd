package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

class HttpRequestExecutorTest {

	private HttpServer server;
	private final Map<String, String> seen = new ConcurrentHashMap<>();

	@BeforeEach
	void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", ex -> {
			seen.put("method", ex.getRequestMethod());
			seen.put("query", String.valueOf(ex.getRequestURI().getRawQuery()));
			seen.put("host", String.valueOf(ex.getRequestURI().getHost()));
			seen.put("body", new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			for (String h : new String[] { "X-Trace", "Content-Type", "Authorization" })
				seen.put(h, String.valueOf(ex.getRequestHeaders().getFirst(h)));
			reply(ex, 200, "done".getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/gzip", ex -> {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
				gz.write("line one\nline two\n".repeat(3000).getBytes(StandardCharsets.UTF_8));
			}
			ex.getResponseHeaders().add("Content-Encoding", "gzip");
			ex.sendResponseHeaders(200, 0); // length 0: chunked transfer encoding
			try (OutputStream out = ex.getResponseBody()) {
				out.write(zipped.toByteArray());
			}
		});
		server.createContext("/moved", ex -> {
			ex.getResponseHeaders().add("Location", "/echo?from=moved");
			reply(ex, 302, new byte[0]);
		});
		server.createContext("/away", ex -> {
			ex.getResponseHeaders().add("Location", "http://localhost:" + server.getAddress().getPort() + "/echo?from=away");
			reply(ex, 302, new byte[0]);
		});
		server.createContext("/slow", ex -> {
			try {
				Thread.sleep(2500);
			} catch (InterruptedException e) {
			}
			reply(ex, 200, new byte[0]);
		});
		server.createContext("/missing", ex -> {
			ex.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
			reply(ex, 404, "Table 'orders' does not exist".getBytes(StandardCharsets.UTF_8));
		});
		server.start();
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	private static void reply(HttpExchange ex, int status, byte[] body) throws java.io.IOException {
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private HttpRequest request(String path) {
		HttpRequest request = new HttpRequest();
		request.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + path);
		return request;
	}

	@Test
	void getSendsHeadersAndParametersInTheQuery() throws Exception {
		HttpRequest request = request("/echo");
		request.addRequestHeader("X-Trace", "abc-1");
		HttpRequestExecutor executor = new HttpRequestExecutor(request);
		executor.addParameter("name", "a b&c");
		ResponseBuffer buffer = new ResponseBuffer();

		assertEquals("done", buffer.execute(executor, "GET"));
		assertEquals("GET", seen.get("method"));
		assertEquals("name=a+b%26c", seen.get("query"));
		assertEquals("abc-1", seen.get("X-Trace"));
		assertEquals("", seen.get("body"));
		assertEquals(200, executor.getStatusCode());
	}

	@Test
	void postSendsBodyContentTypeAndBasicCredentials() throws Exception {
		HttpRequest request = request("/echo");
		request.setContentType("application/json");
		request.setUsername("ann");
		request.setPassword("s3cret");
		HttpRequestExecutor executor = new HttpRequestExecutor(request);
		executor.setBody("{\"id\":7}");
		executor.setListener(new ResponseBuffer());
		executor.post();

		assertEquals("POST", seen.get("method"));
		assertEquals("{\"id\":7}", seen.get("body"));
		assertEquals("application/json", seen.get("Content-Type"));
		assertEquals("Basic " + java.util.Base64.getEncoder().encodeToString("ann:s3cret".getBytes()),
				seen.get("Authorization"));

		// Form parameters of a POST go in the body, not the query.
		HttpRequestExecutor form = new HttpRequestExecutor(request("/echo"));
		form.addParameter("grant", "x y");
		form.post();
		assertEquals("grant=x+y", seen.get("body"));
		assertEquals("null", seen.get("query"));
		assertEquals("application/x-www-form-urlencoded", seen.get("Content-Type"));
	}

	@Test
	void decodesChunkedGzipResponse() throws Exception {
		HttpRequestExecutor executor = new HttpRequestExecutor(request("/gzip"));
		String text = new ResponseBuffer().execute(executor, "GET");
		assertEquals("line one\nline two\n".repeat(3000), text);
		assertEquals("gzip", executor.getResponseHeaders().get("content-encoding"));
	}

	@Test
	void errorStatusCarriesServerMessageUnlessStatusCheckIsOff() throws Exception {
		HttpRequestExecutor executor = new HttpRequestExecutor(request("/missing"));
		HttpException error = assertThrows(HttpException.class, () -> executor.doGet());
		assertEquals("HTTP 404 Not Found: Table 'orders' does not exist", error.getMessage());
		assertEquals(404, error.getStatus());

		HttpRequestExecutor unchecked = new HttpRequestExecutor(request("/missing"), false);
		assertEquals("Table 'orders' does not exist", new ResponseBuffer().execute(unchecked, "GET"));
		assertEquals(404, unchecked.getStatusCode());
	}

	@Test
	void redirectAfterPostContinuesAsGetWithoutBodyUpToTheLimit() throws Exception {
		HttpRequestExecutor executor = new HttpRequestExecutor(request("/moved"));
		executor.setBody("{\"id\":7}");
		assertEquals("done", new ResponseBuffer().execute(executor, "POST"));
		assertEquals("GET", seen.get("method"));
		assertEquals("from=moved", seen.get("query"));
		assertEquals("", seen.get("body"));

		seen.clear();
		HttpRequest none = request("/moved");
		none.setMaxRedirects(0);
		HttpRequestExecutor stay = new HttpRequestExecutor(none);
		new ResponseBuffer().execute(stay, "GET");
		assertEquals(302, stay.getStatusCode());
		assertTrue(seen.isEmpty());
	}

	@Test
	void aRedirectToAnotherHostGoesWithoutTheCredentials() throws Exception {
		HttpRequest same = request("/moved");
		same.setUsername("ann");
		same.setPassword("s3cret");
		new ResponseBuffer().execute(new HttpRequestExecutor(same), "GET");
		assertEquals("Basic YW5uOnMzY3JldA==", seen.get("Authorization"));

		seen.clear();
		HttpRequest away = request("/away");
		away.setUsername("ann");
		away.setPassword("s3cret");
		assertEquals("done", new ResponseBuffer().execute(new HttpRequestExecutor(away), "GET"));
		assertEquals("from=away", seen.get("query"));
		assertEquals("null", seen.get("Authorization"));
	}

	@Test
	void goesThroughTheProxyAndReportsATimeout() throws Exception {
		HttpRequest viaProxy = new HttpRequest();
		viaProxy.setUrl("http://orders.invalid/echo");
		viaProxy.setProxyServer("127.0.0.1");
		viaProxy.setProxyPort(server.getAddress().getPort());
		assertEquals("done", new ResponseBuffer().execute(new HttpRequestExecutor(viaProxy), "GET"));
		assertEquals("orders.invalid", seen.get("host")); // the proxy got the absolute URI

		HttpRequest slow = request("/slow");
		slow.setTimeout(1);
		Exception e = assertThrows(Exception.class, () -> new HttpRequestExecutor(slow).doGet());
		assertEquals("Timeout: the server did not respond within 1 seconds.", e.getMessage());
	}

	@Test
	void triggerSendsItsRequestToTheTargetPath() {
		HttpTrigger trigger = new HttpTrigger();
		trigger.setEndpoint("127.0.0.1", server.getAddress().getPort(), "echo", false);
		trigger.sendRequest();
		assertEquals("GET", seen.get("method"));
	}
}
