package LorbeVel;

/**
 * Receives the events of a protocol session: connections, errors, traffic and messages.
 */
interface OperatingMode {
	void onConnected(String hostName, int port, String socketInfo);

	void onDisconnected(String hostName, int port, String socketInfo);

	void onError(String hostName, int port, String errorMessage);

	/**
	 * Called before an incoming connection is accepted; setting verdictHolder[0] to false refuses it.
	 */
	void onConnectionRequest(String hostName, int port, boolean[] verdictHolder);

	void onDataReceived(String hostName, byte[] data, int offset, int length);

	void onDataSent(String hostName, byte[] data, int offset, int length);

	void onMessage(Object source, String message);
}
