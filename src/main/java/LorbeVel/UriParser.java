package LorbeVel;

/**
 * The component ParserCallbackAdapter wraps, whose settings (Validating, Flags, Limit) it and
 * SslValidatorSupport read and write by name; unescape applies ("Name=Value") or reads ("Name")
 * one.
 */
class UriParser extends SettingsEngine {

	/** Set while the owning wrapper applies its defaults. */
	boolean strictMode;

	UriParser(Object listener, Object owner) {
		super(listener, owner);
	}

	public String unescape(String setting) throws SshException {
		return config(setting);
	}

	public void setValidating(boolean value) throws SshException {
		set("Validating", value);
	}

	public void setFlags(int value) throws SshException {
		set("Flags", value);
	}

	public void setLimit(int value) throws SshException {
		set("Limit", value);
	}
}
