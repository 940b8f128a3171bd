package LorbeVel;

/**
 * Checks the certificate a server presents on a secure connection and marks it allowed (allow[0])
 * when it is trusted.
 */
public interface RowWriter {
	void validate(Logger4 logger, byte[] certBytes, Object socketOrSession, boolean[] allow);

	/** True when this validator takes the decision over the default certificate check. */
	boolean isSupported();

	default boolean overridesValidation() {
		return isSupported();
	}
}
