package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

class AzureBlobStorageTest {

	private static final String KEY = "c2VjcmV0a2V5Zm9ydGhlbG9vcGJhY2s=";

	private HttpServer server;
	private final List<String> seen = new CopyOnWriteArrayList<>();

	@BeforeEach
	void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String query = ex.getRequestURI().getRawQuery();
			String path = ex.getRequestURI().getRawPath();
			seen.add(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query)
					+ (signatureMatches(ex) ? " signed" : " unsigned"));
			if (path.equals("/acct/cont") && query.contains("comp=list"))
				reply(ex, 200, "<?xml version=\"1.0\" encoding=\"utf-8\"?><EnumerationResults ContainerName=\"cont\"><Blobs>"
						+ "<Blob><Name>data/a.csv</Name><Properties><Last-Modified>Fri, 02 Jan 2026 03:04:05 GMT</Last-Modified>"
						+ "<Content-Length>12</Content-Length><BlobType>BlockBlob</BlobType></Properties></Blob>"
						+ "<BlobPrefix><Name>data/sub/</Name></BlobPrefix></Blobs><NextMarker/></EnumerationResults>");
			else if (path.equals("/acct/cont/data/a.csv")) {
				ex.getResponseHeaders().add("x-ms-blob-type", "BlockBlob");
				ex.getResponseHeaders().add("Last-Modified", "Fri, 02 Jan 2026 03:04:05 GMT");
				reply(ex, ex.getRequestHeaders().getFirst("Range") == null ? 200 : 206, "id,name\n1,x\n");
			} else {
				ex.getResponseHeaders().add("x-ms-error-code", "BlobNotFound");
				reply(ex, 404, "");
			}
		});
		server.start();
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	private static void reply(HttpExchange ex, int status, String body) throws java.io.IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "application/xml");
		if ("HEAD".equals(ex.getRequestMethod())) {
			// a blob's properties: the headers of its body, without the body
			ex.getResponseHeaders().add("Content-Length", String.valueOf(bytes.length));
			ex.sendResponseHeaders(status, -1);
			ex.close();
			return;
		}
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Checks the request's Shared Key Authorization header the way the storage service does. */
	private static boolean signatureMatches(HttpExchange ex) {
		try {
			StringBuilder toSign = new StringBuilder(ex.getRequestMethod()).append('\n');
			for (String name : new String[] { "Content-Encoding", "Content-Language", "Content-Length", "Content-MD5",
					"Content-Type", "Date", "If-Modified-Since", "If-Match", "If-None-Match", "If-Unmodified-Since", "Range" })
				// a zero Content-Length is signed as empty
				toSign.append(Objects.toString(ex.getRequestHeaders().getFirst(name), "").replaceAll("^0$", "")).append('\n');
			TreeMap<String, String> msHeaders = new TreeMap<>();
			ex.getRequestHeaders().forEach((name, values) -> {
				if (name.toLowerCase().startsWith("x-ms-"))
					msHeaders.put(name.toLowerCase(), values.get(0));
			});
			msHeaders.forEach((name, value) -> toSign.append(name).append(':').append(value).append('\n'));
			toSign.append("/acct").append(ex.getRequestURI().getRawPath());
			TreeMap<String, String> params = new TreeMap<>();
			String query = ex.getRequestURI().getRawQuery();
			for (String pair : query == null ? new String[0] : query.split("&"))
				params.put(pair.substring(0, pair.indexOf('=')).toLowerCase(),
						URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
			params.forEach((name, value) -> toSign.append('\n').append(name).append(':').append(value));
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(Base64.getDecoder().decode(KEY), "HmacSHA256"));
			return ("SharedKey acct:" + Base64.getEncoder().encodeToString(mac.doFinal(toSign.toString().getBytes(StandardCharsets.UTF_8))))
					.equals(ex.getRequestHeaders().getFirst("Authorization"));
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	void listsAndReadsTheContainerAtTheStorageBaseUrl() throws Exception {
		CallContext2 root = new CallContext2(null, null, null, null, null, 0);
		root.setInput(new AttributeItem());
		OperationContext context = new OperationContext(root);
		Connection2 connection = new Connection2();
		connection.setProperty("StorageBaseURL", "http://127.0.0.1:" + server.getAddress().getPort() + "/acct");
		connection.setProperty("AzureStorageAccount", "acct");
		connection.setProperty("AzureAccessKey", KEY);
		context.setObject("connection", connection);
		DataSession session = new DataSession(context, context.getRootConfig(), "azureblob://cont/data");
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
		assertEquals("GET /acct/cont?restype=container&comp=list&prefix=data/&delimiter=/ signed", seen.get(0));
		assertEquals(2, listed.size());
		assertEquals("cont/data/a.csv", listed.get(0).getAbsolutePath());
		assertTrue(listed.get(0).isFile());
		assertEquals("sub", listed.get(1).getName());
		assertTrue(listed.get(1).isDirectory());

		storage.run(new StorageNode(session.getAuthMode(), "cont/data/a.csv"));
		assertEquals("id,name\n1,x\n", text.toString());
		assertTrue(seen.contains("GET /acct/cont/data/a.csv signed"), seen.toString());

		Exception error = assertThrows(Exception.class,
				() -> session.execute().run(new StorageNode(session.getAuthMode(), "cont/data/gone.csv")));
		assertTrue(error.getMessage().startsWith("The specified resource was not found: [data/gone.csv]."), error.getMessage());
		assertTrue(error.getMessage().contains("BlobNotFound"), error.getMessage());
	}
}
