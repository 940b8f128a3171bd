package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SftpStorageTest {

	@TempDir
	Path root;
	private SshServer server;

	@BeforeEach
	void start() throws Exception {
		Files.createDirectories(root.resolve("data/sub"));
		Files.write(root.resolve("data/a.csv"), "id,name\n1,x\n".getBytes(StandardCharsets.UTF_8));
		Files.setLastModifiedTime(root.resolve("data/a.csv"), FileTime.fromMillis(1_000_000_000_000L));
		server = SshServer.setUpDefaultServer();
		server.setHost("127.0.0.1");
		server.setPort(0);
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		server.setPasswordAuthenticator((user, password, s) -> "ann".equals(user) && "secret".equals(password));
		server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		server.setFileSystemFactory(new VirtualFileSystemFactory(root));
		server.start();
	}

	@AfterEach
	void stop() throws Exception {
		server.stop(true);
	}

	@Test
	void listsAndDownloadsThroughTheSftpUri() throws Exception {
		CallContext2 rootContext = new CallContext2(null, null, null, null, null, 0);
		rootContext.setInput(new AttributeItem());
		OperationContext context = new OperationContext(rootContext);
		Connection2 connection = new Connection2();
		connection.setProperty("User", "ann");
		connection.setProperty("Password", "secret");
		List<String> logged = new CopyOnWriteArrayList<>();
		connection.setAttribute(Logger4.class.getName(), new Logger4() {
			public int getLevel() {
				return 3;
			}

			public boolean isLoggable(int level, LogCategory category) {
				return true;
			}

			public void log(int level, LogCategory category, MessageSupplier message) {
			}

			public void log(int level, LogCategory category, String message, Object... args) {
				logged.add(message);
			}

			public void dump(int level, LogCategory category, byte[] buffer, int offset, int length) {
			}

			public void log(int level, LogCategory category, Throwable error) {
			}
		});
		context.setObject("connection", connection);
		Parameters props = context.getRootConfig();
		DataSession session = new DataSession(context, props, "sftp://127.0.0.1:" + server.getPort() + "/data");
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
			listed.sort((x, y) -> x.getName().compareTo(y.getName()));
			assertEquals(2, listed.size());
			assertEquals("data/a.csv", listed.get(0).getAbsolutePath());
			assertTrue(listed.get(0).isFile());
			assertEquals(1_000_000_000_000L, listed.get(0).getLastModified());
			assertEquals("sub", listed.get(1).getName());
			assertTrue(listed.get(1).isDirectory());
			assertTrue(logged.contains("Connection established"), logged.toString());

			storage.run(new StorageNode(session.getAuthMode(), "/data/a.csv"));
			assertEquals("id,name\n1,x\n", text.toString());

			Exception error = assertThrows(Exception.class,
					() -> storage.run(new StorageNode(session.getAuthMode(), "/data/gone.csv")));
			assertTrue(error.getMessage().startsWith("The specified resource was not found"), error.getMessage());
		} finally {
			storage.close();
		}
	}
}
