package LorbeVel;

/**
 * Forwards writer callbacks to an optional writer and wraps a settings engine set up with empty
 * defaults.
 */
public class DelegatingListener implements ConfigListener {
	public DelegatingListener() {
		this(null);
	}

	public DelegatingListener(DataWriter pWriter) {
		this(pWriter, null);
	}

	public DelegatingListener(DataWriter pWriter, Object pSource) {
		engine = null;
		writer = null;
		writer = pWriter;
		// Setup errors are ignored, so the engine may be partly configured.
		try {
			engine = new SettingsEngine(this, pSource == null ? ((Object) (this))
					: pSource);
			engine.initializing = true;
			engine.setActive(false);
			engine.setName("");
			engine.setAddress("");
			engine.setPath("");
			engine.setPort(0);
		} catch (SshException _ex) {
		}
		engine.initializing = false;
	}

	/**
	 * Returns a delegated value.
	 */
	public String getValue(String pName) {
		try {
			return engine.config(pName);
		} catch (SshException pEx) {
			// Engine errors are rethrown unchecked.
			throw new RuntimeCryptoException(pEx);
		}
	}

	@Override
	public void writeBooleans(int pLen, boolean pFirst[]) {
		if (writer != null)
			writer.writeBooleans(pLen, pFirst);
	}

	@Override
	public void writeInt(int pStart) {
		if (writer != null)
			writer.writeInt(pStart);
	}

	@Override
	public void writeRow(String pSysdate, int pPartCount, int pProcType,
			String pMessage, boolean pFlags[]) {
		if (writer != null)
			writer.writeRow(pSysdate, pPartCount, pProcType, pMessage,
					pFlags);
	}

	@Override
	public void writeStrings(String pValues[], boolean pFlags[]) {
		if (writer != null)
			writer.writeStrings(pValues, pFlags);
	}

	@Override
	public void writeBlob(byte pEmbedStatements[], String pSysdate,
			long pLength, int pOffset) {
		if (writer != null)
			writer.writeBlob(pEmbedStatements, pSysdate, pLength, pOffset);
	}

	private SettingsEngine engine;
	private DataWriter writer;
}
