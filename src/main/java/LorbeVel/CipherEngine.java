package LorbeVel;

/**
 * A component whose settings SslValidatorSupport and SymmetricCipherAdapter read and write: the
 * key-derivation settings (password, nonce, label, info, lengths, algorithm) and the accepted
 * server certificate, kept by name (see TlsComponent).
 */
class CipherEngine extends TlsComponent {

	/** Set while the owning wrapper applies its defaults. */
	boolean busy;

	CipherEngine(Object listener, Object owner) {
		super(listener, owner);
	}

	/** Applies ("Name=Value") or reads ("Name") a setting. */
	public String process(String setting) throws SshException {
		return config(setting);
	}

	/** Applies ("Name=Value") or reads ("Name") a setting. */
	public String decryptString(String setting) throws SshException {
		return config(setting);
	}

	public void setUseNonce(boolean value) throws SshException {
		set("UseNonce", value);
	}

	public void setPassword(String value) throws SshException {
		set("Password", value);
	}

	public void setOutputLength(int value) throws SshException {
		set("OutputLength", value);
	}

	public void setNonce(String value) throws SshException {
		set("Nonce", value);
	}

	public void setLabel(String value) throws SshException {
		set("Label", value);
	}

	public void setInfo(String value) throws SshException {
		set("Info", value);
	}

	public void setMaxLength(int value) throws SshException {
		set("MaxLength", value);
	}

	public void setAlgorithm(String value) throws SshException {
		set("Algorithm", value);
	}

	public void setEnabled(boolean value) throws SshException {
		set("Enabled", value);
	}
}
