package LorbeVel;

/**
 * Base of the TLS components SslValidatorSupport configures: settings kept by name, the accepted
 * server certificate (a file, or a store given by type, store, password and subject) kept as
 * settings, and the trusted CA certificates and trusted-auth check readable and settable by config.
 */
abstract class TlsComponent extends SettingsEngine {

	TlsComponent() {
		this(null, null);
	}

	/** @see SettingsEngine#SettingsEngine(Object, Object) */
	TlsComponent(Object listener, Object owner) {
		super(listener, owner);
		set("SSLServerCACerts", "");
		set("CheckTrustedAuthType", "");
	}

	/** Accepts the server certificate in the given file. */
	public void setServerCertFile(String path) throws SshException {
		set("SSLServerCertFile", path);
	}

	/** Accepts this server certificate (kept as its encoded data). */
	protected void setServerCert(Certificate2 cert) throws SshException {
		set("SSLServerCert", cert.getCertificateData());
	}

	/** Accepts the server certificate from a store (type, store or encoded data, password, subject). */
	public void setServerCert(int storeType, String store, String password, String subject) throws SshException {
		set("SSLServerCertStoreType", storeType);
		set("SSLServerCertStore", store);
		set("SSLServerCertStorePassword", password);
		set("SSLServerCertSubject", subject);
	}
}
