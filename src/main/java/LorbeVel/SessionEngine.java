package LorbeVel;

/**
 * The component DelegatingHandler wraps: its connection settings (name, address, port, secure,
 * flags, timeout) kept by name (see TlsComponent), with the accepted server certificates;
 * SslValidatorSupport reads and writes them through DelegatingHandler.
 */
class SessionEngine extends TlsComponent {

	/** Set while the owning wrapper applies its defaults. */
	boolean initializing;

	SessionEngine(Object listener, Object owner) {
		super(listener, owner);
	}

	/** Accepts this server certificate. */
	public void addCertificate(Certificate2 cert) throws SshException {
		setServerCert(cert);
	}

	public void setSecure(boolean value) throws SshException {
		set("Secure", value);
	}

	public void setFlags(int value) throws SshException {
		set("Flags", value);
	}

	public void setTimeout(int value) throws SshException {
		set("Timeout", value);
	}
}
