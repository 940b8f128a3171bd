package LorbeVel;

/**
 * The settings of an encoding component (mode, key data, data, text, extra data), kept by name
 * (see SettingsEngine); process passes a "Name=Value" or "Name" setting text on to config. Log
 * lines reported go to the component's EncoderLogSink.
 */
class EncodingComponent extends SettingsEngine {

	private final EncoderLogSink sink;

	public EncodingComponent(EncoderLogSink sink, Object owner) {
		super(sink, owner);
		this.sink = sink;
	}

	/** Applies ("Name=Value") or reads ("Name") a setting. */
	public String process(String setting) throws SshException {
		return config(setting);
	}

	@Override
	public void onError(int code, String description) {
		if (sink != null) {
			sink.writeCode(code, description);
		}
	}

	public void setEnabled(boolean value) throws SshException {
		set("Enabled", value);
	}

	public void setMode(int value) throws SshException {
		set("Mode", value);
	}

	public void setKeyData(byte[] value) throws SshException {
		set("KeyData", ByteUtil.toHex(value));
	}

	public void setData(byte[] value) throws SshException {
		set("Data", ByteUtil.toHex(value));
	}

	public void setText(String value) throws SshException {
		set("Text", value);
	}

	public void setExtraData(byte[] value) throws SshException {
		set("ExtraData", ByteUtil.toHex(value));
	}

	public void setFlag(boolean value) throws SshException {
		set("Flag", value);
	}
}
