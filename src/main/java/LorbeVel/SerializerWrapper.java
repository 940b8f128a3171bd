package LorbeVel;

public class SerializerWrapper implements EncoderLogSink {

	private EncodingComponent serializer = null;
	private EncoderLogListener listener = null;

	public SerializerWrapper() {
		this(null);
	}

	public SerializerWrapper(EncoderLogListener listener) {
		this(listener, null);
	}

	public SerializerWrapper(EncoderLogListener listener, Object source) {
		this.listener = listener;
		try {
			// Without a source, the wrapper itself is passed as the source.
			this.serializer = new EncodingComponent(this, source == null ? this : source);
			this.serializer.initializing = true;
			this.serializer.setEnabled(false);
			this.serializer.setMode(2);
			this.serializer.setKeyData(new byte[0]);
			this.serializer.setData(new byte[0]);
			this.serializer.setText("");
			this.serializer.setExtraData(new byte[0]);
			this.serializer.setFlag(false);
		} catch (SshException e) {
		    // setup errors are ignored
		}
		this.serializer.initializing = false;
	}

	/**
	 * Component failures surface as unchecked RuntimeCryptoException.
	 */
	public String encodeString(String message) {
		try {
			return this.serializer.process(message);
		} catch (SshException e) {
			throw new RuntimeCryptoException(e);
		}
	}

	@Override
	public void writeCode(int talker, String message) {
		if (this.listener != null) {
			this.listener.writeCode(talker, message);
		}
	}
}
