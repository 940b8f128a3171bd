package cdata.jdbc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * Starts the remoting daemon through APIDriverMain and logs in with a MySQL client on loopback:
 * without a licence the login is refused with the licence error.
 */
class RemotingDaemonTest {

	@Test
	void unlicensedDaemonRefusesTheLogin() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Thread daemon = new Thread(() -> APIDriverMain.main(new String[] { "-port", String.valueOf(port) }));
		daemon.setDaemon(true);
		daemon.start();
		for (int i = 0; i < 100; i++) {
			try (Socket probe = new Socket("127.0.0.1", port)) {
				break;
			} catch (java.io.IOException e) {
				Thread.sleep(100);
			}
		}

		Properties login = new Properties();
		login.setProperty("user", "user");
		login.setProperty("password", "secret");
		SQLException refusal = assertThrows(SQLException.class,
				() -> new org.mariadb.jdbc.Driver().connect("jdbc:mariadb://127.0.0.1:" + port + "/", login));
		assertEquals(1045, refusal.getErrorCode());
		assertEquals("28000", refusal.getSQLState());
		assertTrue(refusal.getMessage().contains("No valid license was found"), refusal.getMessage());
	}
}
