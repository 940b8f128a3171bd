package LorbeVel;

/**
 * The IDEA block cipher of IdeaCbcCipher: the 52 16-bit subkeys of a 128-bit key (expandKey), the
 * inverted subkeys that decrypt (expandInverseKey), and one 8-byte block run through the eight
 * rounds and the output transform (cryptBlock).
 */
final class IdeaKeyUtil {
	private IdeaKeyUtil() {
	}

	/** The encryption subkeys: the key, then the key rotated left by 25 bits, eight words at a time. */
	static void expandKey(byte[] userKey, short[] subkeys) {
		int[] key = encryptionKey(userKey);
		for (int i = 0; i < 52; i++) {
			subkeys[i] = (short) key[i];
		}
	}

	/** The decryption subkeys: the encryption subkeys inverted and in reverse order. */
	static void expandInverseKey(byte[] userKey, short[] subkeys) {
		int[] in = encryptionKey(userKey);
		int[] out = new int[52];
		int i = 0;
		int p = 52;
		int t1 = mulInv(in[i++]);
		int t2 = addInv(in[i++]);
		int t3 = addInv(in[i++]);
		int t4 = mulInv(in[i++]);
		out[--p] = t4;
		out[--p] = t3;
		out[--p] = t2;
		out[--p] = t1;
		for (int round = 1; round < 8; round++) {
			t1 = in[i++];
			t2 = in[i++];
			out[--p] = t2;
			out[--p] = t1;
			t1 = mulInv(in[i++]);
			t2 = addInv(in[i++]);
			t3 = addInv(in[i++]);
			t4 = mulInv(in[i++]);
			// the additive subkeys swap places in the middle rounds
			out[--p] = t4;
			out[--p] = t2;
			out[--p] = t3;
			out[--p] = t1;
		}
		t1 = in[i++];
		t2 = in[i++];
		out[--p] = t2;
		out[--p] = t1;
		t1 = mulInv(in[i++]);
		t2 = addInv(in[i++]);
		t3 = addInv(in[i++]);
		t4 = mulInv(in[i++]);
		out[--p] = t4;
		out[--p] = t3;
		out[--p] = t2;
		out[--p] = t1;
		for (int j = 0; j < 52; j++) {
			subkeys[j] = (short) out[j];
		}
	}

	/** Runs the first 8 bytes of block through IDEA with the subkeys, in place. */
	static void cryptBlock(byte[] block, short[] subkeys) {
		int x1 = word(block, 0);
		int x2 = word(block, 2);
		int x3 = word(block, 4);
		int x4 = word(block, 6);
		int k = 0;
		for (int round = 0; round < 8; round++) {
			x1 = mul(x1, subkeys[k++] & 0xFFFF);
			x2 = (x2 + (subkeys[k++] & 0xFFFF)) & 0xFFFF;
			x3 = (x3 + (subkeys[k++] & 0xFFFF)) & 0xFFFF;
			x4 = mul(x4, subkeys[k++] & 0xFFFF);
			int s3 = x3;
			x3 = mul(x3 ^ x1, subkeys[k++] & 0xFFFF);
			int s2 = x2;
			x2 = mul(((x2 ^ x4) + x3) & 0xFFFF, subkeys[k++] & 0xFFFF);
			x3 = (x3 + x2) & 0xFFFF;
			x1 ^= x2;
			x4 ^= x3;
			x2 ^= s3;
			x3 ^= s2;
		}
		int y1 = mul(x1, subkeys[k++] & 0xFFFF);
		int y2 = (x3 + (subkeys[k++] & 0xFFFF)) & 0xFFFF;
		int y3 = (x2 + (subkeys[k++] & 0xFFFF)) & 0xFFFF;
		int y4 = mul(x4, subkeys[k] & 0xFFFF);
		put(block, 0, y1);
		put(block, 2, y2);
		put(block, 4, y3);
		put(block, 6, y4);
	}

	private static int[] encryptionKey(byte[] userKey) {
		int[] key = new int[52];
		for (int i = 0; i < 8; i++) {
			key[i] = word(userKey, i * 2);
		}
		for (int i = 8; i < 52; i++) {
			if ((i & 7) < 6) {
				key[i] = ((key[i - 7] & 127) << 9 | key[i - 6] >> 7) & 0xFFFF;
			} else if ((i & 7) == 6) {
				key[i] = ((key[i - 7] & 127) << 9 | key[i - 14] >> 7) & 0xFFFF;
			} else {
				key[i] = ((key[i - 15] & 127) << 9 | key[i - 14] >> 7) & 0xFFFF;
			}
		}
		return key;
	}

	private static int word(byte[] data, int offset) {
		return (data[offset] & 0xFF) << 8 | (data[offset + 1] & 0xFF);
	}

	private static void put(byte[] data, int offset, int value) {
		data[offset] = (byte) (value >>> 8);
		data[offset + 1] = (byte) value;
	}

	/** Multiplication modulo 65537, where 0 stands for 65536. */
	private static int mul(int a, int b) {
		if (a == 0) {
			return (65537 - b) & 0xFFFF;
		}
		if (b == 0) {
			return (65537 - a) & 0xFFFF;
		}
		int p = a * b;
		int lo = p & 0xFFFF;
		int hi = p >>> 16;
		return (lo - hi + (lo < hi ? 1 : 0)) & 0xFFFF;
	}

	/** The inverse under mul (0 and 1 are their own inverses). */
	private static int mulInv(int x) {
		if (x < 2) {
			return x;
		}
		long result = 1;
		long base = x;
		int e = 65535;
		while (e > 0) {
			if ((e & 1) != 0) {
				result = result * base % 65537;
			}
			base = base * base % 65537;
			e >>= 1;
		}
		return (int) result & 0xFFFF;
	}

	private static int addInv(int x) {
		return (0x10000 - x) & 0xFFFF;
	}
}
