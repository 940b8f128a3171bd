package LorbeVel;

/**
 * The certificate validator used when the platform SSL validator was asked for but could not be
 * initialized (the failure is logged): it takes no decision of its own, so the server's
 * certificate is left to the default check.
 */
final class UnavailablePlatformValidator implements RowWriter {

	static final UnavailablePlatformValidator INSTANCE = new UnavailablePlatformValidator();

	private UnavailablePlatformValidator() {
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
