package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The replication writer (ConnectionPool, the PostgreSQL and MariaDB data accesses, their bulk loaders) against throwaway servers. */
class ReplicationWriterTest {

	static final String BIN = "/usr/lib/postgresql/15/bin/";
	static final boolean ROOT = "root".equals(System.getProperty("user.name"));
	// As root, PostgreSQL and MariaDB run as their own users.
	static final String[] AS = ROOT ? new String[] { "runuser", "-u", "postgres", "--" } : new String[0];
	static final String MARIA_USER = "--user=" + (ROOT ? "mysql" : System.getProperty("user.name"));
	static Path dir, mariaDir;
	static Process maria;
	static String mariaUrl;

	private static void run(String... command) throws Exception {
		String[] line = command[0].startsWith(BIN) ? concat(AS, command) : command;
		assertEquals(0, new ProcessBuilder(line).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
	}

	private static String[] concat(String[] first, String... second) {
		String[] all = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, all, first.length, second.length);
		return all;
	}

	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Starts PostgreSQL from Debian's package on a free loopback port; the test is skipped where it is not installed. */
	static String startPostgres() throws Exception {
		assumeTrue(new File(BIN + "initdb").canExecute(), "PostgreSQL 15 is not installed");
		dir = tempDir("postgres");
		int port = freePort();
		run(BIN + "initdb", "-D", dir + "/data", "-U", "test", "--auth=trust");
		new ProcessBuilder(concat(AS, BIN + "postgres", "-D", dir + "/data", "-p", "" + port, "-k", dir.toString(), "-h", "127.0.0.1"))
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		return await("jdbc:postgresql://127.0.0.1:" + port + "/postgres?user=test");
	}

	/** Starts MariaDB from Debian's package on a free loopback port; the test is skipped where it is not installed. */
	static String startMariaDb() throws Exception {
		assumeTrue(new File("/usr/sbin/mariadbd").canExecute(), "MariaDB is not installed");
		// One server serves all the tests of the class.
		if (maria != null) {
			return mariaUrl;
		}
		mariaDir = tempDir("mysql");
		int port = freePort();
		run("mariadb-install-db", "--no-defaults", "--datadir=" + mariaDir + "/data", MARIA_USER, "--auth-root-authentication-method=normal");
		maria = new ProcessBuilder("/usr/sbin/mariadbd", "--no-defaults", "--datadir=" + mariaDir + "/data", "--socket=" + mariaDir + "/sock", MARIA_USER,
				"--port=" + port, "--bind-address=127.0.0.1").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Connector/J 3 reads a metadata call without a database as all databases (performance_schema has an accounts table).
		return mariaUrl = await("jdbc:mariadb://127.0.0.1:" + port + "/test?user=root&createDatabaseIfNotExist=true&nullDatabaseMeansCurrent=true");
	}

	private static Path tempDir(String owner) throws Exception {
		Path made = Files.createTempDirectory(owner);
		if (ROOT) {
			run("chown", owner, made.toString());
		}
		return made;
	}

	/** Waits until the server takes connections. */
	private static String await(String url) throws Exception {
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
	static void stopServers() throws Exception {
		if (dir != null) {
			run(BIN + "pg_ctl", "stop", "-m", "immediate", "-D", dir + "/data");
			run("rm", "-rf", dir.toString());
			dir = null;
		}
		if (maria != null) {
			maria.destroy();
			maria.waitFor();
			run("rm", "-rf", mariaDir.toString());
			maria = null;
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

	/** The rows of the target table, each as its id and name followed by a space, in id order. */
	private static String rows(String url, String table) throws Exception {
		StringBuilder rows = new StringBuilder();
		try (Connection c = DriverManager.getConnection(url); ResultSet rs = c.createStatement().executeQuery("SELECT id, name FROM " + table + " ORDER BY id")) {
			while (rs.next()) {
				rows.append(rs.getString(1)).append(rs.getString(2)).append(' ');
			}
		}
		return rows.toString();
	}

	@ParameterizedTest
	@ValueSource(strings = { "org.postgresql.Driver", "org.mariadb.jdbc.Driver" })
	void aTableIsReplicatedAndASecondRunBringsOverChangedRows(String driver) throws Exception {
		String url = driver.contains("postgres") ? startPostgres() : startMariaDb();
		AbstractRealDbDataAccess access = (AbstractRealDbDataAccess) new ConnectionPool(null).getConnection(driver, target(url));
		Expression table = Expression.builder("accounts").build();
		new TransactionHandle(access).createTable(table, source().getColumns(), new Context2());
		Context2 context = new Context2();
		context.operation = 2;
		assertEquals(2, access.create(source(new Object[] { 1, "a" }, new Object[] { 2, "b" }), table, context).length);
		context.incrementalMode = true;
		assertEquals(2, access.create(source(new Object[] { 2, "B" }, new Object[] { 3, "c" }), table, context).length);
		// A table of keys only merges too: a row already there is left as it is.
		ColumnSpec[] id = { source().getColumns()[0] };
		Expression tags = Expression.builder("tags").build();
		new TransactionHandle(access).createTable(tags, id, new Context2());
		for (int run = 0; run < 2; run++) {
			ResultSetCursor keys = new ResultSetCursor(id, null);
			keys.addRow(new Object[] { 1 });
			access.create(keys, tags, context);
		}

		try (Connection c = DriverManager.getConnection(url)) {
			// The merge's temporary table is dropped afterwards.
			assertFalse(c.getMetaData().getTables(null, null, "accounts%tmp", null).next());
			ResultSet tagged = c.createStatement().executeQuery("SELECT COUNT(*) FROM tags");
			assertTrue(tagged.next());
			assertEquals(1, tagged.getInt(1));
		}
		assertEquals("1a 2B 3c ", rows(url, "accounts"));
	}

	@Test
	void aDuplicateRowUpdateMatchesRowsByTheKeyAndIsRefusedWithoutOne() throws Exception {
		String url = startMariaDb();
		AbstractRealDbDataAccess access = (AbstractRealDbDataAccess) new ConnectionPool(null).getConnection("org.mariadb.jdbc.Driver", target(url));
		Expression ledger = Expression.builder("ledger").build();
		new TransactionHandle(access).createTable(ledger, source().getColumns(), new Context2());
		access.create(source(new Object[] { 1, "a" }, new Object[] { 2, "b" }), ledger, new Context2());
		ColumnSpec[] columns = access.getColumns3(null, null, "ledger", null);
		new DuplicateRowUpdater(access, null, 0).transfer(source(new Object[] { 2, "B" }), ledger, columns, new Integer[] { 0, 1 }, new Context2());
		// Without a key column no row can be matched, and the table is not rewritten as a whole.
		ColumnSpec[] name = { columns[1] };
		assertThrows(ConnectorException.class, () -> new DuplicateRowUpdater(access, null, 0).transfer(source(new Object[] { 3, "c" }), ledger, name, new Integer[] { 0 }, new Context2()));
		assertEquals("1a 2B ", rows(url, "ledger"));
	}

	@Test
	void aFailedTargetConnectionIsReportedWithTheCodesMessage() throws Exception {
		int port = freePort();
		ProtocolContext target = new ConnectionPool(null).createConnection("org.postgresql.Driver", target("jdbc:postgresql://127.0.0.1:" + port + "/x"));
		Exception e = assertThrows(ProtocolException.class, target::testConnection);
		assertTrue(e.getMessage().startsWith("Test Connection: Connection to 127.0.0.1:" + port + " refused"), e.getMessage());
	}
}
