package LorbeVel;

/** A component whose settings SslValidatorSupport reads and writes (by name, through convert). */
class SqlCallbackAdapter extends SettingsEngine {

	/** Applies ("Name=Value") or reads ("Name") a setting. */
	public String convert(String setting) throws SshException {
		return config(setting);
	}
}
