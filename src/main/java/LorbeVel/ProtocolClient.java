package LorbeVel;

/**
 * The protocol client component DelegatingClient wraps: its connection settings kept by name (see
 * TlsComponent), with the accepted server certificate; query applies ("Name=Value") or reads
 * ("Name") a setting. SslValidatorSupport reads and writes them through DelegatingClient.
 */
class ProtocolClient extends TlsComponent {

	/** Set while the owning wrapper applies its defaults. */
	boolean initializing;

	ProtocolClient(Object listener, Object owner) {
		super(listener, owner);
	}

	public String query(String setting) throws SshException {
		return config(setting);
	}

	/** Accepts this server certificate. */
	public void send(Certificate2 cert) throws SshException {
		setServerCert(cert);
	}

	public void setDebug(boolean value) throws SshException {
		set("Debug", value);
	}

	public void setHost(String value) throws SshException {
		set("Host", value);
	}

	public void setPassword(String value) throws SshException {
		set("Password", value);
	}

	public void setConnectTimeout(int value) throws SshException {
		set("ConnectTimeout", value);
	}

	public void setReadTimeout(int value) throws SshException {
		set("ReadTimeout", value);
	}

	public void setTimeout(int value) throws SshException {
		set("Timeout", value);
	}

	public void setCharset(String value) throws SshException {
		set("Charset", value);
	}

	public void setDatabase(String value) throws SshException {
		set("Database", value);
	}

	public void setLocale(String value) throws SshException {
		set("Locale", value);
	}

	public void setBufferSize(int value) throws SshException {
		set("BufferSize", value);
	}

	public void setMaxSize(long value) throws SshException {
		set("MaxSize", value);
	}

	public void setPrefix(String value) throws SshException {
		set("Prefix", value);
	}

	public void setSuffix(String value) throws SshException {
		set("Suffix", value);
	}
}
