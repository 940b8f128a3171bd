package LorbeVel;

/**
 * Receives the events of a file-share session (forwarded by SessionFacade) and of a storage
 * connection (forwarded by its config when that is a FlagsCallback).
 */
public interface SessionListener {

	// ---- session events, as SessionFacade forwards them ----

	public void onCode(int code);

	public void onMessage(int code, String message);

	public void onStatus(int progress, int total, boolean[] transferred);

	public void onHeader(String key, String value);

	public void onError(int code, String message, String sslCertSubject);

	public void onTransfer(int finished, long total, long percentDone, int direction);

	public void onDetailedEvent(String file, String shortPath, String attributes, int permissions,
			String isLink, long longPath, String symbolicLink);

	public void onEvent(String file, String shortPath, String attributes, int size);

	public void write(byte[] code, String message, String attributes, String permissions, boolean[] sslCertSubject);

	public void onMessage(String message);

	public void onEnd(int code);

	public void onData(int code, long transferred, int direction, byte[] message);

	// ---- storage connection events ----

	public void onDebug(String component, String message);

	public void onTransfer(String fileName, String url, String remoteDir, long size, String op, String status,
			String userData, String headerText, String userData2, boolean isError, boolean complete);

	public void onProgress(int flags, String fileName, String message, long localFileTime, String status,
			String remoteDir, String userData);

	public void onLog(String fileName, String message);
}
