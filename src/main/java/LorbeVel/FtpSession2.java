package LorbeVel;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;

public class FtpSession2 {

	private String url;

	private long transferredBytes;

	private int timeout;
	private SecureSession connection;
	private boolean persistentAuth = false;
	private boolean connected;

	/**
	 * Keep-alive and connection preservation are turned on only when a non-empty URL is given.
	 */
	public FtpSession2(String url, int timeout) {
		this.url = url;
		connection = new SecureSession(null);

		this.timeout = timeout;
		if (this.url != null && this.url.length() > 0) {
			connection.getOptionString("KeepAlive=True");
			connection.getOptionString("PreserveConnection=true");
		}
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public String getUrl() {
		return url;
	}

	public long getTransferredBytes() {
		return transferredBytes;
	}

	public boolean isReady() {
		return connection.isConnected() &&
				connection.isIdle();
	}

	public boolean isAuthenticated() {
		// Persistent authentication counts only while the connection is connected and idle.
		return isReady() && persistentAuth;
	}

	public String getUserName() {
		return connection.getUserName();
	}

	public String getPassword() {
		return connection.getPassword();
	}

	public String getDatabase() {
		return connection.getOptionString("Database");
	}

	public void setConnectionString(String connectionString) {
		// Host and scheme are taken from the string first; a string that does not parse leaves
		// them as they were.
		parseUrl(connectionString);
		connection.setUrl(connectionString);
	}

	public void setUser(String username) {
		connection.setUsername(username);
	}

	public void setPassword(String password) {
		connection.setPassword(password);
	}

	public SecureSession connect(ExtendedResult er) {
		connection.setListener(er);
		return connection;
	}

	public void reset(long consumedBytes) {
		// A negative count keeps the current byte total.
		if (consumedBytes >= 0) {
			this.transferredBytes = consumedBytes;
		}

		connection.setListener((FtpDataSink) null);
		connection.writeTo((OutputStream) null);
		connection.readFrom((InputStream) null);
		connection.getOptionString("ResetTransferredData");

		boolean persistent = false;
		// The header is read before clearHeaders removes it; if it appears more than once, the
		// last value wins.
		for (int i = 0; i < connection.getEntryCount(); i++) {
			if (connection.getEntryName(i).equals("Persistent-Auth")) {
				persistent = connection.getEntryValue(i).equalsIgnoreCase("true");
			}
		}

		connection.flush();
		connection.close();
		// Once persistent authentication is seen, it stays set for later resets; a reset without
		// the header does not clear it.
		if (persistent) {
			connection.getOptionString("PostDataAfterNegotiate=false");
			persistentAuth = true;
		}
	}

	void resetTransfer() {
		reset(0);
	}

	void markConnected() {
		connected = true;
	}

	void disconnect() {
		// Errors while disconnecting are logged, not passed on.
		connected = false;
		try {
			connection.setListener((FtpDataSink) null);
			connection.close();
		} catch (RuntimeCryptoException e1) {
			ErrorLogger.log(e1);
		}
	}

	private void parseUrl(String connectionString) {
		try {
			URI uri = new URI(connectionString);
			connection.setHost(uri.getHost());
			connection.setScheme(uri.getScheme());
		} catch (URISyntaxException e) {
		}
	}
}
