package LorbeVel;

import javax.crypto.Mac;

/**
 * MAC wrapper. getMac is valid only after a final update.
 */
public class MacComputer implements MacCalculator {

	private MacEngine engine;

	private byte[] result = new byte[0];

	private String algorithm = null;

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	@Override
	public void init(String algorithm, byte[] password) throws InvalidPaddingException {
		engine = new MacEngine(algorithm, this.algorithm);
		engine.setKey(password);
		engine.initialize();
	}

	@Override
	public void update(byte[] input, int offset, int length, boolean isFinal) throws InvalidPaddingException {
		if (isFinal) {
			engine.updateFinal(input, offset, length);
			result = engine.getResult();
		} else {
			engine.update(input, offset, length, null, 0);
		}
	}

	@Override
	public void doFinal() throws InvalidPaddingException {
		// Resets the engine and clears the stored MAC, so call getMac before this.
		engine.reset();
		result = new byte[0];
	}

	@Override
	public byte[] getMac() {
		return result;
	}

	/**
	 * Any failure to create the Mac counts as unavailable.
	 */
	public static boolean isAlgorithmAvailable(String algorithm) {
		try {
			Mac.getInstance(algorithm);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

}
