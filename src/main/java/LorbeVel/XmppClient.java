package LorbeVel;

/**
 * The XMPP client component XmppAgent wraps: its connection, account and presence settings kept by
 * name (see TlsComponent), with the accepted server certificate; SslValidatorSupport reads and
 * writes them through XmppAgent.
 */
class XmppClient extends TlsComponent {

	/** Set while the owning wrapper applies its defaults. */
	boolean initializing;

	XmppClient(Object listener, Object owner) {
		super(listener, owner);
	}

	/** Accepts this server certificate. */
	public void send(Certificate2 cert) throws SshException {
		setServerCert(cert);
	}

	public void setSslEnabled(boolean value) throws SshException {
		set("SSLEnabled", value);
	}

	public void setSslStartMode(int value) throws SshException {
		set("SSLStartMode", value);
	}

	public void setDomain(String value) throws SshException {
		set("Domain", value);
	}

	public void setAuthMethods(String value) throws SshException {
		set("AuthMethods", value);
	}

	public void setUser(String value) throws SshException {
		set("User", value);
	}

	public void setPassword(String value) throws SshException {
		set("Password", value);
	}

	public void setStatusText(String value) throws SshException {
		set("StatusText", value);
	}

	public void setServer(String value) throws SshException {
		set("Server", value);
	}

	public void setLocalHost(String value) throws SshException {
		set("LocalHost", value);
	}

	public void setResource(String value) throws SshException {
		set("Resource", value);
	}

	public void setNickname(String value) throws SshException {
		set("Nickname", value);
	}

	public void setPresence(int value) throws SshException {
		set("Presence", value);
	}

	public void setTimeout(int value) throws SshException {
		set("Timeout", value);
	}

	public void setFirewallHost(String value) throws SshException {
		set("FirewallHost", value);
	}

	public void setFirewallUser(String value) throws SshException {
		set("FirewallUser", value);
	}
}
