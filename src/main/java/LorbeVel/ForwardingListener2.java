package LorbeVel;

public class ForwardingListener2 implements LogSink4 {

    private JwtProcessor serializer = null;
    private ForwardingTarget listener = null;

    public ForwardingListener2() {
        this(null);
    }

    public ForwardingListener2(ForwardingTarget listener) {
        this(listener, null);
    }

    public ForwardingListener2(ForwardingTarget listener, Object source) {
	this.listener = listener;
	try {
	    // Without a source, the listener itself is passed as the source.
	    this.serializer = new JwtProcessor(this, source == null ? this : source);
	    this.serializer.addAudience("");
	    this.serializer.setExpiration("");
	    this.serializer.setIssuedAt("");
	    this.serializer.setIssuer("");
	    this.serializer.setJwtId("");
	    this.serializer.setNotBefore("");
	    this.serializer.setSubject("");
	    this.serializer.setEncryptionParam(0);
	    this.serializer.setEncodedJwt("");
	    this.serializer.setEncryptionParamSize(0);
	    this.serializer.setKeyBytes(new byte[0]);
	    this.serializer.setAlgorithm("");
	    this.serializer.setEncryptionAlgorithm("");
	    this.serializer.setSignatureParam(0);
	} catch (SshException e) {
	    // setup errors are ignored
	}
    }

    /**
     * Processor failures are rethrown unchecked as RuntimeCryptoException.
     */
    public String encodeString(String message) {
	try {
	    return this.serializer.config(message);
	} catch (SshException e) {
	    throw new RuntimeCryptoException(e);
	}
    }

    /**
     * Each write method forwards unchanged to the target, or does nothing when no target was
     * given.
     */
    @Override
    public void writeEntry(String tagName, String className, int level) {
        if (this.listener != null) {
            this.listener.writeEntry(tagName, className, level);
        }
    }

    @Override
    public void writeCode(int level, String comment) {
        if (this.listener != null) {
            this.listener.writeCode(level, comment);
        }
    }

    @Override
    public void writeEntryAlt(String moduleName, String methodName, int line) {
        if (this.listener != null) {
            this.listener.writeEntryAlt(moduleName, methodName, line);
        }
    }

    @Override
    public void writeText(String tagName, String comment) {
        if (this.listener != null) {
            this.listener.writeText(tagName, comment);
        }
    }

    @Override
    public void writeTextAlt(String tagName, String comment) {
        if (this.listener != null) {
            this.listener.writeTextAlt(tagName, comment);
        }
    }
}
