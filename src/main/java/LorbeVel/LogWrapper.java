package LorbeVel;

/** A TLS component whose settings and server certificate SslValidatorSupport reads and writes. */
class LogWrapper extends TlsComponent {

	/** Applies ("Name=Value") or reads ("Name") a setting. */
	public String readText(String setting) throws SshException {
		return config(setting);
	}

	/** Accepts the server certificate from a store (see setServerCert). */
	public void writeRecord(int storeType, String store, String password, String subject) throws SshException {
		setServerCert(storeType, store, password, subject);
	}
}
