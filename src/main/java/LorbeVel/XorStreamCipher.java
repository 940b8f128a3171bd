package LorbeVel;

public class XorStreamCipher extends StreamCipherBase {

	/**
	 * XORs in place with ciphertext.length keystream bytes, so encrypting and decrypting are the
	 * same operation.
	 */
	static void xorWithKeystream(byte[] ciphertext, Keystream keystream) {
		byte[] keyBytes = new byte[ciphertext.length];
		keystream.nextBytes(keyBytes);

		for (int j = 0; j < ciphertext.length; ++j) {
			int b = keyBytes[j];
			ciphertext[j] ^= b;
		}
	}

	static void xorCrypt(byte[] input, Keystream cipher) {
		xorWithKeystream(input, cipher);
	}
}
