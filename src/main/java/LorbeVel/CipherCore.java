package LorbeVel;

/**
 * The RC4 block function of ByteBlockCipher: the data is XORed in place with the keystream.
 */
final class CipherCore {
	private CipherCore() {
	}

	static void encrypt(byte[] data, Keystream keystream) {
		byte[] stream = new byte[data.length];
		keystream.process(stream);
		for (int i = 0; i < data.length; i++) {
			data[i] ^= stream[i];
		}
	}
}
