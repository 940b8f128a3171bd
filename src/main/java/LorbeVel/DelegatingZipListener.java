package LorbeVel;

/** A component whose settings SslValidatorSupport reads and writes (by name, through encryptString). */
class DelegatingZipListener extends SettingsEngine {

	/** Applies ("Name=Value") or reads ("Name") a setting. */
	public String encryptString(String setting) throws SshException {
		return config(setting);
	}
}
