package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** The http(s) storage writes: the request's method and data go to the URI as the body. */
class HttpStorageWriteTest {

	private HttpServer server;
	private final List<String> seen = new CopyOnWriteArrayList<>();

	@BeforeEach
	void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			seen.add(ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath() + " "
					+ new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] bytes = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(201, bytes.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	@Test
	void putsTheDataAtTheUri() throws Exception {
		CallContext2 root = new CallContext2(null, null, null, null, null, 0);
		AttributeItem input = new AttributeItem();
		input.addAttribute("method", "PUT");
		input.addAttribute("data", "id,name\n2,y\n");
		input.addAttribute("contenttype", "text/csv");
		root.setInput(input);
		OperationContext context = new OperationContext(root);
		context.setObject("connection", new Connection2());
		String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/b.csv";
		DataSession session = new DataSession(context, context.getRootConfig(), uri);
		StringBuilder text = new StringBuilder();
		session.setListener(new CharSink() {
			public void write(char[] chars, int offset, int length) {
				text.append(chars, offset, length);
			}

			public void flush() {
			}
		});

		session.execute().run(new StorageNode(session.getAuthMode(), uri));
		assertEquals(List.of("PUT /files/b.csv id,name\n2,y\n"), seen);
		assertEquals("{\"ok\":true}", text.toString());
	}
}
