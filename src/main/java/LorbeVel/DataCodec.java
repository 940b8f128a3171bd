package LorbeVel;

/**
 * The component DataHandlerWrapper drives (through ProxyPair): its input, key and output (as text
 * or bytes), mode, format, encoding and trimming settings and its component type, kept by name
 * (see SettingsEngine); process applies ("Name=Value") or reads ("Name") a setting. Bytes are kept
 * as hex.
 */
class DataCodec extends SettingsEngine {

	/** Set while the owning wrapper applies its defaults. */
	boolean configuring;

	DataCodec(Object listener, Object owner) {
		super(listener, owner);
	}

	public String process(String setting) throws SshException {
		return config(setting);
	}

	public void setComponentType(int value) {
		set("ComponentType", value);
	}

	public void setMode(int value) throws SshException {
		set("Mode", value);
	}

	public void setFormat(int value) throws SshException {
		set("Format", value);
	}

	public void setEncoded(boolean value) throws SshException {
		set("Encoded", value);
	}

	public void setTrim(boolean value) throws SshException {
		set("Trim", value);
	}

	public void setInputText(String value) throws SshException {
		set("InputText", value);
	}

	public void setInputBytes(byte[] value) throws SshException {
		set("InputBytes", ByteUtil.toHex(value));
	}

	public void setKeyText(String value) throws SshException {
		set("KeyText", value);
	}

	public void setKeyBytes(byte[] value) throws SshException {
		set("KeyBytes", ByteUtil.toHex(value));
	}

	public void setOutputText(String value) throws SshException {
		set("OutputText", value);
	}

	public void setOutputBytes(byte[] value) throws SshException {
		set("OutputBytes", ByteUtil.toHex(value));
	}
}
