package LorbeVel;

/**
 * Listener of an SshConnectionSettings (secure file transfer client): the events of its engine
 * (the engine's ValueSink2 events under these names), passed on unchanged.
 */
public interface SshEventListener {

	void onConnected(int statusCode, String description);

	void onConnectionStatus(String connectionEvent, int statusCode, String description);

	void onDisconnected(int statusCode, String description);

	void onEndTransfer(int direction, String localFile, String remoteFile, String detail);

	void onError(int errorCode, String description, String localFile, String remoteFile, String detail);

	void onProgress(int logLevel, String message, String logType);

	void onNames(String[] values);

	void onRecord(String name, String instruction, String prompt, String[] responses, boolean echo);

	void onStream(byte[] hostKey, String fingerprint, String keyAlgorithm, String certSubject, String certIssuer,
			String status, boolean[] accept);

	void onStatus(String message);

	void onStartTransfer(int direction, String localFile, String remoteFile, String detail, String[] values);

	void onTransfer(int direction, String localFile, String remoteFile, String detail, long bytesTransferred,
			int percentDone, byte[] data);
}
