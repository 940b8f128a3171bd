package LorbeVel;

/**
 * Events of a CallbackServer: connections accepted and closed, data read (one line at a time),
 * errors and log lines, and the TLS handshake of a secure connection.
 */
interface ServerEventListener {

	void onConnected(String connectionId, int statusCode, String description);

	void onConnectionRequest(String address, int port, boolean[] accept);

	void onDataIn(String connectionId, byte[] data, boolean endOfLine);

	void onDisconnected(String connectionId, int statusCode, String description);

	void onError(String connectionId, int errorCode, String description);

	void onReadyToSend(String connectionId);

	void onLog(String connectionId, String message);

	void onCertificateReceived(String connectionId, byte[] certificate, String subject, String issuer, String status, boolean[] accept);

	void onSslStatus(String connectionId, String first, String second, int[] codes, String[] names, String[] values, String[] details);
}
