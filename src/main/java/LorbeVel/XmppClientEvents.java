package LorbeVel;

/**
 * The events of the XMPP client component (XmppClient) that XmppAgent receives and forwards.
 */
public interface XmppClientEvents {

	void onRosterUpdate(int level);

	void onConnected(int statusCode, String description);

	void onConnectionStatus(String event, int statusCode, String description);

	void onDisconnected(int statusCode, String description);

	void onTransferEnd(int level, String message, String encoding, boolean eom);

	void onError(int errorCode, String description);

	void onIq(String iq, String id, String type, String from, boolean[] handled);

	void onMessage(String iq, String id, String type, String from, int errorCode, String errorDescription, String errorNamespace, String input, String condition, String eol);

	void onProtocolTrace(int direction, String text);

	void onPresence(String message, String to, String from, int severity, String errorText);

	void onReadyToSend();

	/** accept[0] says whether to trust the certificate. */
	void onServerCertificate(byte[] certEncoded, String subject, String issuer, String status, boolean[] accept);

	void onSecurityStatus(String message);

	void onTransferStart(int errorCode, String errorDescription, String type, String from, String to, String[] documents, String partialResult, long offset, boolean[] eos);

	void onSubscriptionRequest(String from, String id, boolean[] accept);

	void onSync();

	void onTransfer(int errorCode, String errorDescription, String from, long total, int status, byte[] data, boolean[] eos);
}
