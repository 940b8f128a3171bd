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

class SharePointRestStorageTest {

	private HttpServer server;
	private final List<String> seen = new CopyOnWriteArrayList<>();

	@BeforeEach
	void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/sites/team/_api/web/", ex -> {
			String request = ex.getRequestURI().getPath() + "?" + ex.getRequestURI().getQuery();
			seen.add(ex.getRequestMethod() + " " + request);
			if (request.contains("/items"))
				reply(ex, 200, "{\"d\":{\"results\":["
						+ "{\"FileLeafRef\":\"a.csv\",\"FSObjType\":\"0\",\"Modified\":\"2026-01-02T03:04:05Z\"},"
						+ "{\"FileLeafRef\":\"old\",\"FSObjType\":\"1\"}]}}");
			else if (request.contains("a.csv"))
				reply(ex, 200, "id,name\n1,x\n");
			else
				reply(ex, 404, "{\"error\":{\"code\":\"-2130575338, System.IO.FileNotFoundException\","
						+ "\"message\":{\"value\":\"File Not Found.\"}}}");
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
	void listsReadsAndReportsTheServersErrorUnderStorageBaseUrl() throws Exception {
		CallContext2 root = new CallContext2(null, null, null, null, null, 0);
		root.setInput(new AttributeItem());
		OperationContext context = new OperationContext(root);
		context.setObject("connection", new Connection2());
		Parameters props = context.getRootConfig();
		props.set("StorageBaseURL", "http://127.0.0.1:" + server.getAddress().getPort() + "/sites/team");
		DataSession session = new DataSession(context, props, "sprestv1://Docs/reports");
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
		assertEquals("GET /sites/team/_api/web/GetList('/sites/team/Docs')/items?$select=FileLeafRef,FSObjType,Modified,Created"
				+ "&$filter=FileDirRef eq '/sites/team/Docs/reports'&$top=100", seen.get(0));
		assertEquals(2, listed.size());
		assertEquals("Docs/reports/a.csv", listed.get(0).getAbsolutePath());
		assertTrue(listed.get(0).isFile());
		assertEquals(java.time.Instant.parse("2026-01-02T03:04:05Z").toEpochMilli(), listed.get(0).getLastModified());
		assertEquals("old", listed.get(1).getName());
		assertTrue(listed.get(1).isDirectory());

		storage.run(new StorageNode(session.getAuthMode(), "Docs/reports/a.csv"));
		assertEquals("GET /sites/team/_api/web/GetFileByServerRelativeUrl('/sites/team/Docs/reports/a.csv')/$value?null", seen.get(1));
		assertEquals("id,name\n1,x\n", text.toString());

		Exception error = assertThrows(Exception.class,
				() -> storage.run(new StorageNode(session.getAuthMode(), "Docs/reports/gone.csv")));
		assertTrue(error.getMessage().startsWith("The specified resource was not found: [Docs/reports/gone.csv]."), error.getMessage());
		assertTrue(error.getMessage().contains("File Not Found."), error.getMessage());
	}

	@Test
	void oneDriveSharedFoldersKeepTheSharedPrefix() throws Exception {
		CallContext2 root = new CallContext2(null, null, null, null, null, 0);
		root.setInput(new AttributeItem());
		OperationContext item = new OperationContext(root);
		item.getSettings().set("name", "sub");
		item.getSettings().set("folder.childCount", "2");
		OneDriveStorage storage = new OneDriveStorage(null, null);
		OneDriveStorage.ItemCollector listed = storage.new ItemCollector(null, "", true, "Docs");
		OneDriveStorage.ItemCollector nested = storage.new ItemCollector(null, "", true, "SharedWithMe/Docs");
		listed.onCommand(item);
		nested.onCommand(item);
		assertEquals("SharedWithMe/Docs/sub", listed.getItems().get(0).getAbsolutePath());
		assertEquals("SharedWithMe/Docs/sub", nested.getItems().get(0).getAbsolutePath());
	}
}
