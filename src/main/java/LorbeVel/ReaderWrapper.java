package LorbeVel;

/** A component whose settings SslValidatorSupport reads and writes (by name, through decode). */
class ReaderWrapper extends SettingsEngine {

	/** Applies ("Name=Value") or reads ("Name") a setting. */
	public String decode(String setting) throws SshException {
		return config(setting);
	}
}
