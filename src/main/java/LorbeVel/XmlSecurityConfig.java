package LorbeVel;

/**
 * Configuration wrapper that sends transport settings to the engine and forwards every event to
 * the owner when the owner implements ComponentEvents.
 */
public class XmlSecurityConfig extends SecureMessageBase implements DataSink2, Listener {
	TransportClient engine = null;
	private boolean enabled = false;
	private boolean extraFlag = false;
	private ComponentEvents listener = null;

	public XmlSecurityConfig(Object owner, Object context) {
		super(new MessageHandler(), context);
		// An owner of any other type is kept nowhere, so all event callbacks are dropped.
		if ((owner instanceof ComponentEvents)) {
			this.listener = ((ComponentEvents) owner);
		}
		this.engine = new TransportClient(this, context);
		// Setup errors are ignored, so construction always succeeds even if logging or mode cannot
		// be applied.
		try {
			this.engine.setLogEnabled(true);
			this.engine.setMode(2);
		} catch (SshException ignored) {}
		// Header names used by the base class for the sender, receiver and version.
		this.fromHeader = "AS3-From";
		this.toHeader = "AS3-To";
		this.versionHeader = "AS3-Version";
	}

	public void setLogFile(String logFile) {
		this.logFile = logFile;
	}

	public void logLine(String line) {
		writeLog(line);
	}

	@Override
	public void onMessage(String source, int code, String message) {
		if (this.listener != null) {
			this.listener.onMessage(source, code, message);
		}
	}

	@Override
	public void onHeader(int code, String text) {
		if (this.listener != null) {
			this.listener.onHeader(code, text);
		}
	}

	@Override
	protected String handleProperty(ParameterToken property) throws SshException {
		if (property.nameEquals("SignatureType")) {
			if (property.isValueless()) {
				return getSignatureType();
			}
		} else if (property.nameEquals("EncryptionType")) {
			if (property.isValueless()) {
				return getEncryptionType();
			}
		} else if (property.nameEquals("UseIPv6")) {
			if (property.isValueless()) {
				return "" + this.engine.getUseIPv6();
			}
			this.engine.setUseIPv6(property.asBoolean());
		} else if (property.nameEquals("LogFilename")) {
			if (property.isValueless()) {
				return getLogFilename();
			}
			setLogFilename(property.getValue());
		} else if (property.nameEquals("Timeout")) {
			if (property.isValueless()) {
				return "" + this.engine.getTimeout();
			}
			this.engine.setTimeout(property.asInt());
		} else if ((!property.nameEquals("MaskSensitiveData")) && (!property.nameEquals("MaskSensitive"))) {
			if (property.nameEquals("LogOptions")) {
				return super.handleProperty(property);
			} else if (property.nameEquals("LogDebug")) {
				return super.handleProperty(property);
			} else if (property.nameEquals("RequireEncrypt")) {
				return super.handleProperty(property);
			} else if (property.nameEquals("RequireSign")) {
				return super.handleProperty(property);
			} else {
				// Names not handled here go to the engine, and its result is returned as is.
				return this.engine.handleProperty(property);
			}
		} else {
			if (property.isValueless()) {
				return "" + this.engine.getMaskSensitive();
			}
			this.engine.setMaskSensitive(property.asBoolean());
		}
		return "";
	}

	@Override
	public void shutdown() throws SshException {
		this.engine.shutdown();
	}

	@Override
	void release() throws SshException {
		this.engine.release();
	}

	public void applyKey(String key) {
		this.engine.applyKey(key);
	}

	public void applyCertificate(String certificate) {
		this.engine.applyCertificate(certificate);
	}

	public void setProxy(String value) throws SshException {
		this.engine.setProxy(value);
	}

	@Override
	public int getTimeout() {
		return this.engine.getTimeout();
	}

	@Override
	public void setTimeout(int timeout) {
		this.engine.setTimeout(timeout);
	}

	@Override
	public void onRecord(String name, String value, boolean flag, long size, String detail) {
		if (this.listener != null) {
			this.listener.onRecord(name, value, flag, size, detail);
		}
	}

	@Override
	public void onOpen(int code) {
		if (this.listener != null) {
			this.listener.onOpen(code);
		}
	}

	@Override
	public void onBytes(String name, byte[] data) {
		if (this.listener != null) {
			this.listener.onBytes(name, data);
		}
	}

	@Override
	public void onStatus(int code, String text) {
		if (this.listener != null) {
			this.listener.onStatus(code, text);
		}
	}

	@Override
	public void onClose(int code) {
		if (this.listener != null) {
			this.listener.onClose(code);
		}
	}

	@Override
	public void onData(int direction, long position, int length, byte[] data) {
		if (this.listener != null) {
			this.listener.onData(direction, position, length, data);
		}
	}

	@Override
	public void onText(String text) {
		if (this.listener != null) {
			this.listener.onText(text);
		}
	}

	@Override
	public void write(byte[] data, String first, String second, String third, boolean[] flags) {
		if (this.listener != null) {
			this.listener.write(data, first, second, third, flags);
		}
	}

	public void setLogEnabled(boolean logEnabled) throws SshException {
		// Unlike the other setters this checks for a missing engine.
		if (this.engine != null) {
			this.engine.setLogEnabled(logEnabled);
		}
	}

	@Override
	public void processRequest(Certificate2 certificate) throws SshException {
		this.engine.processRequest(certificate);
	}

	public void setLogLevel(int level) throws SshException {
		this.engine.setLogLevel(level);
	}
}
