package LorbeVel;

/**
 * Computes a message authentication code: init with the algorithm and key, update with the data
 * (the last piece marked final), then getMac; doFinal resets for the next message.
 */
interface MacCalculator {
	void init(String algorithm, byte[] password) throws InvalidPaddingException;

	void update(byte[] input, int offset, int length, boolean isFinal) throws InvalidPaddingException;

	void doFinal() throws InvalidPaddingException;

	byte[] getMac();
}
