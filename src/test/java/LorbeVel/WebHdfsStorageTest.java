package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

class WebHdfsStorageTest {

	private HttpServer server;
	private final List<String> seen = new CopyOnWriteArrayList<>();

	@BeforeEach
	void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/webhdfs/v1/", ex -> {
			String request = ex.getRequestURI().getRawPath() + "?" + ex.getRequestURI().getRawQuery();
			seen.add(ex.getRequestMethod() + " " + request);
			if (request.contains("op=LISTSTATUS"))
				reply(ex, 200, "{\"FileStatuses\":{\"FileStatus\":["
						+ "{\"pathSuffix\":\"a.csv\",\"type\":\"FILE\",\"modificationTime\":1000},"
						+ "{\"pathSuffix\":\"sub\",\"type\":\"DIRECTORY\",\"modificationTime\":2000}]}}");
			else if (request.startsWith("/webhdfs/v1/data/a.csv?op=OPEN"))
				reply(ex, 200, "id,name\n1,x\n");
			else if (request.startsWith("/webhdfs/v1/data/a%231.csv?op=OPEN"))
				reply(ex, 200, "id,name\n2,y\n");
			else
				reply(ex, 404, "{\"RemoteException\":{\"exception\":\"FileNotFoundException\","
						+ "\"message\":\"File /data/gone.csv does not exist.\"}}");
		});
		server.start();
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	private static void reply(HttpExchange ex, int status, String body) throws java.io.IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "application/json");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	@Test
	void listsReadsAndReportsTheServersErrorThroughTheUriEndpoint() throws Exception {
		CallContext2 root = new CallContext2(null, null, null, null, null, 0);
		root.setInput(new AttributeItem());
		OperationContext context = new OperationContext(root);
		context.setObject("connection", new Connection2());
		Parameters props = context.getRootConfig();
		props.set("User", "ann");
		DataSession session = new DataSession(context, props,
				"webhdfs://127.0.0.1:" + server.getAddress().getPort() + "/data");
		StringBuilder text = new StringBuilder();
		session.setListener(new CharSink() {
			public void write(char[] chars, int offset, int length) {
				text.append(chars, offset, length);
			}

			public void flush() {
			}
		});
		RequestHandler2 storage = session.execute();

		ObjectFilterList listed = storage.query(new StorageNode(session.getAuthMode(), session.getInternalPath()));
		assertEquals("GET /webhdfs/v1/data?op=LISTSTATUS&user.name=ann", seen.get(0));
		assertEquals(2, listed.size());
		assertEquals("data/a.csv", listed.get(0).getAbsolutePath());
		assertTrue(listed.get(0).isFile());
		assertEquals(1000, listed.get(0).getLastModified());
		assertEquals("sub", listed.get(1).getName());
		assertTrue(listed.get(1).isDirectory());

		storage.run(new StorageNode(session.getAuthMode(), "/data/a.csv"));
		assertEquals("GET /webhdfs/v1/data/a.csv?op=OPEN&user.name=ann", seen.get(1));
		assertEquals("id,name\n1,x\n", text.toString());

		Exception error = assertThrows(Exception.class,
				() -> storage.run(new StorageNode(session.getAuthMode(), "/data/gone.csv")));
		assertTrue(error.getMessage().startsWith("The specified resource was not found: [/data/gone.csv]."), error.getMessage());
		assertTrue(error.getMessage().contains("File /data/gone.csv does not exist."), error.getMessage());
	}

	@Test
	void aFileWhoseNameHoldsAHashIsOpenedByItsWholeName() throws Exception {
		CallContext2 root = new CallContext2(null, null, null, null, null, 0);
		root.setInput(new AttributeItem());
		OperationContext context = new OperationContext(root);
		context.setObject("connection", new Connection2());
		Parameters props = context.getRootConfig();
		props.set("User", "ann");
		DataSession session = new DataSession(context, props,
				"webhdfs://127.0.0.1:" + server.getAddress().getPort() + "/data");
		StringBuilder text = new StringBuilder();
		session.setListener(new CharSink() {
			public void write(char[] chars, int offset, int length) {
				text.append(chars, offset, length);
			}

			public void flush() {
			}
		});
		session.execute().run(new StorageNode(session.getAuthMode(), "/data/a#1.csv"));
		assertEquals("GET /webhdfs/v1/data/a%231.csv?op=OPEN&user.name=ann", seen.get(0));
		assertEquals("id,name\n2,y\n", text.toString());
	}
}
