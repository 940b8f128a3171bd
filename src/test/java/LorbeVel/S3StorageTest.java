package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

class S3StorageTest {

	private static final String SECRET = "wJalrXUtnFEMI/K7MDENG+bPxRfiCYEXAMPLEKEY";

	private HttpServer server;
	private final List<String> seen = new CopyOnWriteArrayList<>();
	private final TimeZone zone = TimeZone.getDefault();

	@BeforeEach
	void start() throws Exception {
		// The signature's time is UTC whatever the machine's own zone is
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String query = ex.getRequestURI().getRawQuery();
			seen.add(ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath() + (query == null ? "" : "?" + query)
					+ " signed:" + signatureMatches(ex));
			if (query != null && query.contains("list-type=2"))
				reply(ex, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ListBucketResult><Name>bkt</Name>"
						+ "<Contents><Key>data/a.csv</Key><LastModified>2026-01-02T03:04:05.000Z</LastModified></Contents>"
						+ "<CommonPrefixes><Prefix>data/sub/</Prefix></CommonPrefixes></ListBucketResult>");
			else if (ex.getRequestURI().getRawPath().equals("/bkt/data/a.csv"))
				reply(ex, 200, "id,name\n1,x\n");
			else
				reply(ex, 404, "<Error><Code>NoSuchKey</Code><Message>The specified key does not exist.</Message></Error>");
		});
		server.start();
	}

	@AfterEach
	void stop() {
		server.stop(0);
		TimeZone.setDefault(zone);
	}

	private static void reply(HttpExchange ex, int status, String body) throws java.io.IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "application/xml");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Checks the request's SigV4 Authorization header the way the storage service does. */
	private static boolean signatureMatches(HttpExchange ex) {
		try {
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			String date = ex.getRequestHeaders().getFirst("x-amz-date");
			String payload = hex(MessageDigest.getInstance("SHA-256").digest(new byte[0]));
			// S3 refuses a request without the payload hash or more than 15 minutes off UTC
			if (auth == null || date == null || !date.matches("\\d{8}T\\d{6}Z")
					|| !payload.equals(ex.getRequestHeaders().getFirst("x-amz-content-sha256"))
					|| Math.abs(java.time.LocalDateTime.parse(date, java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'"))
							.toEpochSecond(java.time.ZoneOffset.UTC) - java.time.Instant.now().getEpochSecond()) > 900)
				return false;
			String scope = date.substring(0, 8) + "/us-east-1/s3/aws4_request";
			String query = ex.getRequestURI().getRawQuery();
			String[] pairs = query == null ? new String[0] : query.split("&");
			Arrays.sort(pairs);
			String canonical = ex.getRequestMethod() + "\n" + ex.getRequestURI().getRawPath() + "\n" + String.join("&", pairs)
					+ "\nhost:" + ex.getRequestHeaders().getFirst("Host") + "\nx-amz-content-sha256:" + payload + "\nx-amz-date:" + date
					+ "\n\nhost;x-amz-content-sha256;x-amz-date\n" + payload;
			String toSign = "AWS4-HMAC-SHA256\n" + date + "\n" + scope + "\n"
					+ hex(MessageDigest.getInstance("SHA-256").digest(canonical.getBytes(StandardCharsets.UTF_8)));
			byte[] key = ("AWS4" + SECRET).getBytes(StandardCharsets.UTF_8);
			for (String part : new String[] { date.substring(0, 8), "us-east-1", "s3", "aws4_request" })
				key = hmac(key, part);
			return auth.equals("AWS4-HMAC-SHA256 Credential=AKIDEXAMPLE/" + scope
					+ ", SignedHeaders=host;x-amz-content-sha256;x-amz-date, Signature=" + hex(hmac(key, toSign)));
		} catch (Exception e) {
			return false;
		}
	}

	private static byte[] hmac(byte[] key, String data) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
	}

	private static String hex(byte[] bytes) {
		return HexFormat.of().formatHex(bytes);
	}

	@Test
	void listsAndReadsTheBucketAtTheStorageBaseUrlWithSignedRequests() throws Exception {
		CallContext2 root = new CallContext2(null, null, null, null, null, 0);
		root.setInput(new AttributeItem());
		OperationContext context = new OperationContext(root);
		Connection2 connection = new Connection2();
		connection.setProperty("StorageBaseURL", "http://127.0.0.1:" + server.getAddress().getPort());
		connection.setProperty("AuthScheme", "IAMSecretKey");
		connection.setProperty("AccessKey", "AKIDEXAMPLE");
		connection.setProperty("SecretKey", SECRET);
		connection.setProperty("Region", "us-east-1");
		context.setObject("connection", connection);
		DataSession session = new DataSession(context, context.getRootConfig(), "s3://bkt/data");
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
		assertEquals("GET /bkt?list-type=2&prefix=data%2F&delimiter=%2F signed:true", seen.get(0));
		assertEquals(2, listed.size());
		assertEquals("data/a.csv", listed.get(0).getAbsolutePath());
		assertTrue(listed.get(0).isFile());
		assertEquals(java.time.Instant.parse("2026-01-02T03:04:05Z").toEpochMilli(), listed.get(0).getLastModified());
		assertEquals("sub", listed.get(1).getName());
		assertTrue(listed.get(1).isDirectory());

		storage.run(new StorageNode(session.getAuthMode(), "data/a.csv"));
		assertEquals("GET /bkt/data/a.csv signed:true", seen.get(1));
		assertEquals("id,name\n1,x\n", text.toString());

		Exception error = assertThrows(Exception.class,
				() -> storage.run(new StorageNode(session.getAuthMode(), "data/gone.csv")));
		assertTrue(error.getMessage().startsWith("The specified resource was not found: [data/gone.csv]."), error.getMessage());
		assertTrue(error.getMessage().contains("The specified key does not exist."), error.getMessage());
	}

	@Test
	void theHttpStorageSignsAnS3UrlWithThePayloadHash() throws Exception {
		CallContext2 root = new CallContext2(null, null, null, null, null, 0);
		AttributeItem input = new AttributeItem();
		// the named host is reached through this server as its proxy
		input.addAttribute("proxy_server", "127.0.0.1");
		input.addAttribute("proxy_port", String.valueOf(server.getAddress().getPort()));
		input.addAttribute("AccessKey", "AKIDEXAMPLE");
		input.addAttribute("SecretKey", SECRET);
		root.setInput(input);
		OperationContext context = new OperationContext(root);
		context.setObject("connection", new Connection2());
		String uri = "http://s3.us-east-1.amazonaws.com/bkt/data/a.csv";
		DataSession session = new DataSession(context, context.getRootConfig(), uri);
		session.setListener(new CharSink() {
			public void write(char[] chars, int offset, int length) {
			}

			public void flush() {
			}
		});
		session.execute().run(new StorageNode(session.getAuthMode(), uri));
		assertEquals(List.of("GET /bkt/data/a.csv signed:true"), seen);
	}

	@Test
	void aRegionNamesItsHost() throws Exception {
		assertEquals("https://s3.us-east-1.amazonaws.com/bkt/data/a.csv", BucketEndpoints.resolveUrl("us-east-1", "bkt", "data/a.csv", ""));
		assertEquals("https://s3.us-south.cloud-object-storage.appdomain.cloud/bkt/a.csv",
				BucketEndpoints.resolveUrl("us-south", "bkt", "a.csv", ""));
	}
}
