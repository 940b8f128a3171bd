package LorbeVel;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;

public class FtpSession2 {

	private String url;

	private long transferredBytes;

	private int timeout;
	private FtpConnection connection;
	private boolean persistentAuth = false;
	private boolean connected;

	/**
	 * Keep-alive and connection preservation are turned on only when a non-empty URL is given.
	 */
	public FtpSession2(String url, int timeout) {
		this.url = url;
		connection = new FtpConnection(null);

		this.timeout = timeout;
		if (this.url != null && this.url.length() > 0) {
			connection.config("KeepAlive=True");
			connection.config("PreserveConnection=true");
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
		return connection.getUser();
	}

	public String getPassword() {
		return connection.getPassword();
	}

	public String getDatabase() {
		return connection.getDatabase();
	}

	public void setConnectionString(String connectionString) {
		// Host and scheme are taken from the string first; a string that does not parse leaves
		// them as they were.
		parseUrl(connectionString);
		connection.setUrl(connectionString);
	}

	public void setUser(String username) {
		connection.setUser(username);
	}

	public void setPassword(String password) {
		connection.setPassword(password);
	}

	public FtpConnection connect(ExtendedResult er) {
		connection.setExtendedResult(er);
		return connection;
	}

	public void reset(long consumedBytes) {
		// A negative count keeps the current byte total.
		if (consumedBytes >= 0) {
			this.transferredBytes = consumedBytes;
		}

		connection.setDataSink((FtpDataSink) null);
		connection.setOutputStream((OutputStream) null);
		connection.setInputStream((InputStream) null);
		connection.config("ResetTransferredData");

		boolean persistent = false;
		// The header is read before clearHeaders removes it; if it appears more than once, the
		// last value wins.
		for (int i = 0; i < connection.getHeaderCount(); i++) {
			if (connection.getHeaderName(i).equals("Persistent-Auth")) {
				persistent = connection.getHeaderValue(i).equalsIgnoreCase("true");
			}
		}

		connection.clearHeaders();
		connection.reset();
		// Once persistent authentication is seen, it stays set for later resets; a reset without
		// the header does not clear it.
		if (persistent) {
			connection.config("PostDataAfterNegotiate=false");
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
		try {
			connection.setDataSink((FtpDataSink) null);
			connection.disconnect();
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
