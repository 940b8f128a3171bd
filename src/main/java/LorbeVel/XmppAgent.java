package LorbeVel;

public class XmppAgent implements XmppClientEvents
{
	private XmppClient client = null;
	private XmppAgentListener listener = null;
	public XmppAgent()
	{
		this(null);
	}
	public XmppAgent(XmppAgentListener l)
	{
		this(l, null);
	}
	/**
	 * When no runtime is given, the agent itself is passed as the runtime. The setters run with
	 * initializing set and then reset.
	 */
	public XmppAgent(XmppAgentListener l, Object runtime)
	{
		listener = l;
		try {
			client = new XmppClient(this, runtime == null ? this : runtime);
			client.initializing = true;
			client.setSslEnabled(false);
			client.setDomain("");
			client.setAuthMethods("*");
			client.setPort(5222);
			client.setUser("");
			client.setPassword("");
			client.setStatusText("");
			client.setServer("");
			client.setLocalHost("");
			client.setResource("IPWorks XMPP Agent");
			client.setNickname("");
			client.setPresence(0);
			client.setSslStartMode(3);
			client.setTimeout(60);
			client.setFirewallHost("");
			client.setFirewallUser("");
		} catch (SshException ex) {
		}
		// This runs even if a setter failed. If construction itself threw, client is still null
		// here.
		client.initializing = false;
	}
	public void sendCommand(String command)
	{
		try {
			client.send(new Certificate2(command));
		} catch (SshException ex) {
			// Checked client exceptions are rethrown unchecked, so callers need no throws clause.
			throw new RuntimeCryptoException(ex);
		}
	}
	public void sendRequest(int counter, String userId, String username, String fromAddress)
	{
		try {
			client.send(new Certificate2(counter, userId, username, fromAddress));
		} catch (SshException ex) {
			throw new RuntimeCryptoException(ex);
		}
	}
	public String getSetting(String config)
	{
		try {
			return client.config(config);
		} catch (SshException ex) {
			throw new RuntimeCryptoException(ex);
		}
	}
	/**
	 * Every event is forwarded unchanged to the listener and silently dropped when no listener is
	 * set.
	 */
	@Override
	public void onRosterUpdate(int level)
	{
		if (listener != null)
			listener.onRosterUpdate(level);
	}
	@Override
	public void onConnected(int linetype, String line)
	{
		if (listener != null)
			listener.onConnected(linetype, line);
	}
	@Override
	public void onConnectionStatus(String event, int statusCode, String description)
	{
		if (listener != null)
			listener.onConnectionStatus(event, statusCode, description);
	}
	@Override
	public void onDisconnected(int gracefully, String description)
	{
		if (listener != null)
			listener.onDisconnected(gracefully, description);
	}
	@Override
	public void onTransferEnd(int level, String message, String encoding, boolean eom)
	{
		if (listener != null)
			listener.onTransferEnd(level, message, encoding, eom);
	}
	@Override
	public void onError(int port, String subscribe)
	{
		if (listener != null)
			listener.onError(port, subscribe);
	}
	@Override
	public void onIq(String iq, String id, String type, String from, boolean[] error)
	{
		if (listener != null)
			listener.onIq(iq, id, type, from, error);
	}
	@Override
	public void onMessage(String iq, String id, String type, String from, int errorCode, String errorDescription, String errorNamespace, String input, String condition, String eol)
	{
		if (listener != null)
			listener.onMessage(iq, id, type, from, errorCode, errorDescription, errorNamespace, input, condition, eol);
	}
	@Override
	public void onProtocolTrace(int train, String xmlLength)
	{
		if (listener != null)
			listener.onProtocolTrace(train, xmlLength);
	}
	@Override
	public void onPresence(String msg, String to, String from, int severity, String errorText)
	{
		if (listener != null)
			listener.onPresence(msg, to, from, severity, errorText);
	}
	@Override
	public void onReadyToSend()
	{
		if (listener != null)
			listener.onReadyToSend();
	}
	@Override
	public void onServerCertificate(byte[] binary, String messageType, String from, String to, boolean[] error)
	{
		if (listener != null)
			listener.onServerCertificate(binary, messageType, from, to, error);
	}
	@Override
	public void onSecurityStatus(String message)
	{
		if (listener != null)
			listener.onSecurityStatus(message);
	}
	@Override
	public void onTransferStart(int errorCode, String errorDescription, String messageType, String messageFrom, String messageTo, String[] documentMessageXML, String partialResultXML, long offset, boolean[] eos)
	{
		if (listener != null)
			listener.onTransferStart(errorCode, errorDescription, messageType, messageFrom, messageTo, documentMessageXML, partialResultXML, offset, eos);
	}
	@Override
	public void onSubscriptionRequest(String from, String sid, boolean[] eos)
	{
		if (listener != null)
			listener.onSubscriptionRequest(from, sid, eos);
	}
	@Override
	public void onSync()
	{
		if (listener != null)
			listener.onSync();
	}
	@Override
	public void onTransfer(int errorCode, String errorDescription, String from, long total, int status, byte[] binary, boolean[] eos)
	{
		if (listener != null)
			listener.onTransfer(errorCode, errorDescription, from, total, status, binary, eos);
	}
}
