package LorbeVel;

/**
 * The certificate validator used when the platform SSL validator is not asked for
 * (UsePlatformSSLValidator off): it takes no decision of its own, so the server's certificate is
 * left to the default check.
 */
final class NoPlatformValidator implements RowWriter {

	static final NoPlatformValidator INSTANCE = new NoPlatformValidator();

	private NoPlatformValidator() {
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
