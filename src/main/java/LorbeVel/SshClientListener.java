package LorbeVel;

/**
 * Listener of an SshClient: its connection, status and channel events (the SshClient's fire*
 * calls), passed on as they happen.
 */
public interface SshClientListener {

	void fireError(int errorCode, String description);

	void fireChannelEvent(String channelId, int operation, String eventType);

	void fireDisconnected(int statusCode, String description);

	void fireStatus(int statusCode, String description);

	void fireChannelOpened(String channelId);

	void fireChannelClosed(String channelId);

	void fireChannelEof(String channelId);

	void fireChannelData(String channelId, byte[] data, int dataType);

	void fireChannelRequestCheck(String channelId, String requestName, byte[] payload, boolean[] accept);

	void fireChannelRequest(String channelId, String requestName, byte[] payload);
}
