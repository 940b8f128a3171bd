package LorbeVel;

/**
 * XXTEA (corrected block TEA) of BlockCipherSpec2: a 128-bit key and blocks of any number (two or
 * more) of 32-bit big-endian words, enciphered or deciphered in place.
 */
final class XxteaCipher {
	private static final int DELTA = 0x9E3779B9;

	private XxteaCipher() {
	}

	/** The four key words of the 16 key bytes. */
	static void loadKey(byte[] key, int[] words) {
		for (int i = 0; i < 4; i++) {
			words[i] = (key[i * 4] & 0xFF) << 24 | (key[i * 4 + 1] & 0xFF) << 16 | (key[i * 4 + 2] & 0xFF) << 8 | (key[i * 4 + 3] & 0xFF);
		}
	}

	static void encrypt(byte[] block, int[] key) {
		int[] v = toWords(block);
		int n = v.length;
		int rounds = 6 + 52 / n;
		int sum = 0;
		int z = v[n - 1];
		int y;
		while (rounds-- > 0) {
			sum += DELTA;
			int e = (sum >>> 2) & 3;
			int p;
			for (p = 0; p < n - 1; p++) {
				y = v[p + 1];
				z = v[p] += mx(sum, y, z, p, e, key);
			}
			y = v[0];
			z = v[n - 1] += mx(sum, y, z, p, e, key);
		}
		fromWords(v, block);
	}

	static void decrypt(byte[] block, int[] key) {
		int[] v = toWords(block);
		int n = v.length;
		int rounds = 6 + 52 / n;
		int sum = rounds * DELTA;
		int y = v[0];
		int z;
		while (rounds-- > 0) {
			int e = (sum >>> 2) & 3;
			int p;
			for (p = n - 1; p > 0; p--) {
				z = v[p - 1];
				y = v[p] -= mx(sum, y, z, p, e, key);
			}
			z = v[n - 1];
			y = v[0] -= mx(sum, y, z, p, e, key);
			sum -= DELTA;
		}
		fromWords(v, block);
	}

	private static int mx(int sum, int y, int z, int p, int e, int[] key) {
		return (((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4))) ^ ((sum ^ y) + (key[(p & 3) ^ e] ^ z));
	}

	private static int[] toWords(byte[] block) {
		int[] v = new int[block.length / 4];
		for (int i = 0; i < v.length; i++) {
			v[i] = (block[i * 4] & 0xFF) << 24 | (block[i * 4 + 1] & 0xFF) << 16 | (block[i * 4 + 2] & 0xFF) << 8 | (block[i * 4 + 3] & 0xFF);
		}
		return v;
	}

	private static void fromWords(int[] v, byte[] block) {
		for (int i = 0; i < v.length; i++) {
			block[i * 4] = (byte) (v[i] >>> 24);
			block[i * 4 + 1] = (byte) (v[i] >>> 16);
			block[i * 4 + 2] = (byte) (v[i] >>> 8);
			block[i * 4 + 3] = (byte) v[i];
		}
	}
}
