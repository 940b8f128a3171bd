package LorbeVel;

/**
 * The SOAP client component SoapClient3 wraps: its request settings (URL, method, action, encoding
 * style, credentials, proxy, firewall, limits) kept by name (see TlsComponent), with the accepted
 * server certificate; evaluate applies ("Name=Value") or reads ("Name") a setting.
 * SslValidatorSupport reads and writes them through SoapClient3.
 */
class SoapEngine extends TlsComponent {

	/** Set while the owning wrapper applies its defaults. */
	boolean initializing;

	SoapEngine(Object listener, Object owner) {
		super(listener, owner);
	}

	public String evaluate(String setting) throws SshException {
		return config(setting);
	}

	/** Accepts this server certificate. */
	public void add(Certificate2 cert) throws SshException {
		setServerCert(cert);
	}

	public void setUrl(String value) throws SshException {
		set("URL", value);
	}

	public void setMethod(String value) throws SshException {
		set("Method", value);
	}

	public void setMethodUri(String value) throws SshException {
		set("MethodURI", value);
	}

	public void setAction(String value) throws SshException {
		set("Action", value);
	}

	public void setActionUri(String value) throws SshException {
		set("ActionURI", value);
	}

	public void setEncodingStyle(String value) throws SshException {
		set("EncodingStyle", value);
	}

	public void setValueFormat(String value) throws SshException {
		set("ValueFormat", value);
	}

	public void setAuthorization(String value) throws SshException {
		set("Authorization", value);
	}

	public void setUser(String value) throws SshException {
		set("User", value);
	}

	public void setPassword(String value) throws SshException {
		set("Password", value);
	}

	public void setProxyServer(String value) throws SshException {
		set("ProxyServer", value);
	}

	public void setProxyPort(int value) throws SshException {
		set("ProxyPort", value);
	}

	public void setFirewallType(int value) throws SshException {
		set("FirewallType", value);
	}

	public void setFirewallPort(int value) throws SshException {
		set("FirewallPort", value);
	}

	public void setTimeout(int value) throws SshException {
		set("Timeout", value);
	}

	public void setTransferLimit(long value) throws SshException {
		set("TransferLimit", value);
	}
}
