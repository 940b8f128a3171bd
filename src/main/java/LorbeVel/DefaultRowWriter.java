package LorbeVel;

/**
 * The certificate validator a request uses when none is configured: it takes no decision of its
 * own, so the server's certificate is left to the default check.
 */
final class DefaultRowWriter implements RowWriter {

	static final DefaultRowWriter INSTANCE = new DefaultRowWriter();

	private DefaultRowWriter() {
	}

	/** Leaves allow[0] as the default check set it. */
	@Override
	public void validate(Logger4 logger, byte[] certBytes, Object socketOrSession, boolean[] allow) {
	}

	@Override
	public boolean isSupported() {
		return false;
	}
}
