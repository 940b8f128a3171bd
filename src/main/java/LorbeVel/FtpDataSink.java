package LorbeVel;

/**
 * Receives the events of a transfer engine (HTTP request, FTP data connection): connection
 * state, status line and headers, cookies, redirects, the server's certificate, log lines and
 * the transferred data.
 */
public interface FtpDataSink
{
	/** Connected: status code and description. */
	void onConnected(int statusCode, String description);

	/** Connection status: event, status code and description. */
	void onConnectionStatus(String event, int statusCode, String description);

	/** Disconnected: status code and description. */
	void onDisconnected(int statusCode, String description);

	/** A transfer in the given direction ends. */
	void onEndTransfer(int direction);

	/** An error: code and description. */
	void onMessage(int errorCode, String description);

	/** A response header. */
	void onHeader(String name, String value);

	/** A log line: level, message and log type. */
	void onError(int level, String message, String logType);

	/** A redirect to location; accept[0] says whether to follow it. */
	void onRedirect(String location, boolean[] accept);

	/** A cookie the server sets. */
	void onCookie(String name, String value, String expires, String domain, String path, boolean secure);

	/** The server's certificate; accept[0] says whether to trust it. */
	void write(byte[] certEncoded, String subject, String issuer, String status, boolean[] accept);

	/** A TLS status message. */
	void onMessage(String message);

	/** A transfer in the given direction starts. */
	void onStartTransfer(int direction);

	/** The status line: protocol version, status code and description. */
	void onStatusLine(String httpVersion, int statusCode, String description);

	/** Data transferred in the given direction: bytes so far, percent done and the bytes. */
	void onData(int direction, long bytesTransferred, int percentDone, byte[] data);
}
