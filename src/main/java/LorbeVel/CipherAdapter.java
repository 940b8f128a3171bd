package LorbeVel;

/** A component whose settings SslValidatorSupport reads and writes (by name, through decryptString). */
class CipherAdapter extends SettingsEngine {

	/** Applies ("Name=Value") or reads ("Name") a setting. */
	public String decryptString(String setting) throws SshException {
		return config(setting);
	}
}
