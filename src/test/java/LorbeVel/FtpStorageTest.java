package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FtpStorageTest {

	private ServerSocket server;
	private final List<String> seen = new CopyOnWriteArrayList<>();
	private final CountDownLatch ended = new CountDownLatch(1);

	/** A minimal passive-mode FTP responder: sign-in, TYPE, PASV, MLSD and RETR of two files; ended counts the session's end. */
	@BeforeEach
	void start() throws Exception {
		server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			try (Socket control = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(control.getInputStream(), StandardCharsets.UTF_8));
				OutputStream out = control.getOutputStream();
				reply(out, "220 ready");
				ServerSocket passive = null;
				for (String line; (line = in.readLine()) != null; ) {
					seen.add(line);
					String cmd = line.split(" ")[0];
					if (cmd.equals("USER"))
						reply(out, "331 password please");
					else if (cmd.equals("PASS"))
						reply(out, line.equals("PASS secret") ? "230 signed in" : "530 denied");
					else if (cmd.equals("TYPE"))
						reply(out, "200 ok");
					else if (cmd.equals("PASV")) {
						passive = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
						int p = passive.getLocalPort();
						reply(out, "227 Entering Passive Mode (10,0,0,9," + p / 256 + "," + p % 256 + ")");
					} else if (line.equals("MLSD /data/") || line.equals("RETR /data/a.csv") || line.equals("RETR /data/rows.json")) {
						try (ServerSocket ps = passive; Socket data = ps.accept()) {
							reply(out, "150 opening");
							data.getOutputStream().write((cmd.equals("MLSD")
									? "type=cdir;modify=20240101120000; .\r\n"
											+ "type=file;size=12;modify=20240102030405; a.csv\r\n"
											+ "type=dir;modify=20240101120000; sub\r\n"
									: line.endsWith(".json") ? "[{\"id\":1,\"name\":\"Ann\"}]"
									: "id,name\n1,x\n").getBytes(StandardCharsets.UTF_8));
						}
						reply(out, "226 done");
					} else if (cmd.equals("QUIT")) {
						reply(out, "221 bye");
						break;
					} else {
						if (passive != null)
							passive.close();
						reply(out, "550 " + line.substring(5) + ": No such file or directory");
					}
				}
			} catch (Exception e) {
				// the test ended
			}
			ended.countDown();
		});
		t.setDaemon(true);
		t.start();
	}

	private static void reply(OutputStream out, String line) throws java.io.IOException {
		out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	@AfterEach
	void stop() throws Exception {
		server.close();
	}

	@Test
	void listsAndDownloadsThroughTheFtpUri() throws Exception {
		CallContext2 root = new CallContext2(null, null, null, null, null, 0);
		root.setInput(new AttributeItem());
		OperationContext context = new OperationContext(root);
		Connection2 connection = new Connection2();
		connection.setProperty("User", "ann");
		connection.setProperty("Password", "secret");
		context.setObject("connection", connection);
		DataSession session = new DataSession(context, context.getRootConfig(),
				"ftp://127.0.0.1:" + server.getLocalPort() + "/data");
		StringBuilder text = new StringBuilder();
		session.setListener(new CharSink() {
			public void write(char[] chars, int offset, int length) {
				text.append(chars, offset, length);
			}

			public void flush() {
			}
		});
		RequestHandler2 storage = session.execute();
		try {
			ObjectFilterList listed = storage.query(new StorageNode(session.getAuthMode(), session.getInternalPath()));
			assertEquals(List.of("USER ann", "PASS secret", "TYPE A", "PASV", "MLSD /data/"), seen);
			assertEquals(2, listed.size());
			assertEquals("data/a.csv", listed.get(0).getAbsolutePath());
			assertTrue(listed.get(0).isFile());
			assertEquals(1704164645000L, listed.get(0).getLastModified());
			assertEquals("sub", listed.get(1).getName());
			assertTrue(listed.get(1).isDirectory());

			storage.run(new StorageNode(session.getAuthMode(), "/data/a.csv"));
			assertEquals("id,name\n1,x\n", text.toString());

			Exception error = assertThrows(Exception.class,
					() -> storage.run(new StorageNode(session.getAuthMode(), "/data/gone.csv")));
			assertTrue(error.getMessage().startsWith("The specified resource was not found: [/data/gone.csv]."), error.getMessage());
		} finally {
			storage.close();
		}
	}

	/** A SELECT over a table script reading an ftp:// file gives its rows, and its session is signed off by Connection.close(). */
	@Test
	void aSelectsSessionEndsByConnectionClose(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("rows.rsd"), "<api:script xmlns:api=\"http://apiscript.com/ns?v1\"><api:info title=\"rows\">"
				+ "<attr name=\"id\" xs:type=\"int\"/><attr name=\"name\" xs:type=\"string\"/></api:info>"
				+ "<api:set attr=\"in.uri\" value=\"ftp://127.0.0.1:" + server.getLocalPort() + "/data/rows.json\"/><api:set attr=\"in.jsonpath\" value=\"$\"/>"
				+ "<api:script method=\"GET\"><api:call op=\"apisadoExecuteJSONGet\" in=\"in\"><api:push/></api:call></api:script></api:script>");
		try (Connection connection = DriverConnections.open("URL=http://127.0.0.1:9/;Location=" + dir + ";User=ann;Password=secret;");
				Statement statement = connection.createStatement()) {
			assertEquals(List.of("1|Ann"), DriverConnections.rows(statement.executeQuery("SELECT * FROM rows")));
		}
		assertTrue(ended.await(5, TimeUnit.SECONDS), "the FTP session is still open: " + seen);
		assertEquals("QUIT", seen.get(seen.size() - 1));
	}
}
