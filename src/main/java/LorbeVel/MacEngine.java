package LorbeVel;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A MAC over javax.crypto by JCE name ("HmacSHA256"...): set the key, initialize, feed the data
 * and end with updateFinal, after which getResult holds the MAC.
 */
class MacEngine {
	private final String algorithm;
	private byte[] key = new byte[0];
	private Mac mac;
	private byte[] result = new byte[0];

	/**
	 * The MAC of the requested algorithm, or of the preferred one when that is set.
	 */
	MacEngine(String requested, String preferred) {
		this.algorithm = preferred != null && preferred.length() > 0 ? preferred : requested;
	}

	void setKey(byte[] key) {
		this.key = key == null ? new byte[0] : key;
	}

	void initialize() throws InvalidPaddingException {
		try {
			mac = Mac.getInstance(algorithm);
			mac.init(new SecretKeySpec(key, algorithm));
		} catch (Exception e) {
			throw new InvalidPaddingException("Cannot initialize the MAC " + algorithm + ": " + e.getMessage());
		}
		result = new byte[0];
	}

	/** Adds data; a MAC gives no output until the end, so output is left as it is. */
	void update(byte[] input, int offset, int length, byte[] output, int outputOffset) throws InvalidPaddingException {
		checkInitialized();
		mac.update(input, offset, length);
	}

	/** Adds the last data and computes the MAC. */
	void updateFinal(byte[] input, int offset, int length) throws InvalidPaddingException {
		checkInitialized();
		mac.update(input, offset, length);
		result = mac.doFinal();
	}

	byte[] getResult() {
		return result;
	}

	/** Starts a new message with the same key. */
	void reset() {
		if (mac != null)
			mac.reset();
		result = new byte[0];
	}

	private void checkInitialized() throws InvalidPaddingException {
		if (mac == null)
			throw new InvalidPaddingException("The MAC is not initialized.");
	}
}
