package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** The replication writer (ConnectionPool, the PostgreSQL data access, its bulk loader) against a throwaway PostgreSQL. */
class ReplicationWriterTest {

	static final String BIN = "/usr/lib/postgresql/15/bin/";
	// As root, PostgreSQL runs as its own user.
	static final String[] AS = "root".equals(System.getProperty("user.name")) ? new String[] { "runuser", "-u", "postgres", "--" } : new String[0];
	static Path dir;

	private static void run(String... command) throws Exception {
		String[] line = command[0].equals("chown") ? command : concat(AS, command);
		assertEquals(0, new ProcessBuilder(line).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
	}

	private static String[] concat(String[] first, String... second) {
		String[] all = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, all, first.length, second.length);
		return all;
	}

	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Starts PostgreSQL from Debian's package on a free loopback port; the test is skipped where it is not installed. */
	private static String startPostgres() throws Exception {
		assumeTrue(new File(BIN + "initdb").canExecute(), "PostgreSQL 15 is not installed");
		dir = Files.createTempDirectory("pg");
		if (AS.length > 0) {
			run("chown", "postgres", dir.toString());
		}
		int port = freePort();
		run(BIN + "initdb", "-D", dir + "/data", "-U", "test", "--auth=trust");
		new ProcessBuilder(concat(AS, BIN + "postgres", "-D", dir + "/data", "-p", "" + port, "-k", dir.toString(), "-h", "127.0.0.1"))
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		String url = "jdbc:postgresql://127.0.0.1:" + port + "/postgres?user=test";
		for (int i = 0;; i++) {
			try (Connection c = DriverManager.getConnection(url)) {
				return url;
			} catch (Exception e) {
				if (i == 100) throw e;
				Thread.sleep(200);
			}
		}
	}

	@AfterAll
	static void stopPostgres() throws Exception {
		if (dir != null) {
			run(BIN + "pg_ctl", "stop", "-m", "immediate", "-D", dir + "/data");
			run("rm", "-rf", dir.toString());
		}
	}

	private static ResultSetCursor source(Object[]... rows) {
		ColumnSpec id = new ColumnSpec(-1, "", "", "", "", "id", null, Types.INTEGER, 10, 0, 0, false, false, false, true, true, true, false, null, null, null);
		ResultSetCursor result = new ResultSetCursor(new ColumnSpec[] { id, new ColumnSpec("name", Types.VARCHAR, 50) }, null);
		for (Object[] row : rows) {
			result.addRow(row);
		}
		return result;
	}

	private static Hashtable<String, String> target(String url) {
		Hashtable<String, String> props = new Hashtable<>();
		props.put("connectionstring", url);
		return props;
	}

	@Test
	void aTableIsReplicatedAndASecondRunBringsOverChangedRows() throws Exception {
		String url = startPostgres();
		AbstractRealDbDataAccess access = (AbstractRealDbDataAccess) new ConnectionPool(null).getConnection("org.postgresql.Driver", target(url));
		Expression table = Expression.builder("accounts").build();
		new TransactionHandle(access).createTable(table, source().getColumns(), new Context2());
		Context2 context = new Context2();
		context.operation = 2;
		assertEquals(2, access.create(source(new Object[] { 1, "a" }, new Object[] { 2, "b" }), table, context).length);
		context.incrementalMode = true;
		assertEquals(2, access.create(source(new Object[] { 2, "B" }, new Object[] { 3, "c" }), table, context).length);

		StringBuilder rows = new StringBuilder();
		try (Connection c = DriverManager.getConnection(url); ResultSet rs = c.createStatement().executeQuery("SELECT id, name FROM accounts ORDER BY id")) {
			while (rs.next()) {
				rows.append(rs.getString(1)).append(rs.getString(2)).append(' ');
			}
		}
		assertEquals("1a 2B 3c ", rows.toString());
	}

	@Test
	void aFailedTargetConnectionIsReportedWithTheCodesMessage() throws Exception {
		int port = freePort();
		ProtocolContext target = new ConnectionPool(null).createConnection("org.postgresql.Driver", target("jdbc:postgresql://127.0.0.1:" + port + "/x"));
		Exception e = assertThrows(ProtocolException.class, target::testConnection);
		assertTrue(e.getMessage().startsWith("Test Connection: Connection to 127.0.0.1:" + port + " refused"), e.getMessage());
	}
}
