package LorbeVel;

/**
 * Coefficient-wise ML-KEM polynomial operations of KyberPolyOps: sums, products in the NTT domain
 * (pairs of coefficients multiplied mod X^2 - gamma), compression and the 12-bit key encoding.
 */
final class PolyMath {
	private PolyMath() {
	}

	static void add(Table256 poly, Table256 add) {
		for (int i = 0; i < 256; i++) {
			poly.values[i] = KyberArith.reduce(poly.values[i] + add.values[i]);
		}
	}

	/** Compresses each coefficient from mod q to bits bits. */
	static void scale(Table256 poly, int bits) {
		KyberArith.compress(poly, bits);
	}

	static void reduce(Table256 poly) {
		for (int i = 0; i < 256; i++) {
			poly.values[i] = KyberArith.reduce(poly.values[i]);
		}
	}

	static void multiply(Table256 result, Table256 a, Table256 b) {
		java.util.Arrays.fill(result.values, 0);
		multiplyAccumulate(result, a, b);
	}

	/** result += a * b in the NTT domain. */
	static void multiplyAccumulate(Table256 result, Table256 a, Table256 b) {
		int q = KyberArith.Q;
		for (int i = 0; i < 128; i++) {
			long a0 = a.values[2 * i], a1 = a.values[2 * i + 1];
			long b0 = b.values[2 * i], b1 = b.values[2 * i + 1];
			long c0 = (a0 * b0 + a1 * b1 % q * KyberArith.GAMMAS[i]) % q;
			long c1 = (a0 * b1 + a1 * b0) % q;
			result.values[2 * i] = (int) ((result.values[2 * i] + c0) % q);
			result.values[2 * i + 1] = (int) ((result.values[2 * i + 1] + c1) % q);
		}
	}

	static void encode(byte[] out, int offset, Table256 poly) {
		KyberArith.encodeBits(out, offset, poly, 12);
	}

	/** Reads 256 12-bit coefficients; false when one is not below q. */
	static boolean decode(Table256 poly, byte[] in, int offset) {
		KyberArith.decodeBits(poly, in, offset, 12);
		for (int i = 0; i < 256; i++) {
			if (poly.values[i] >= KyberArith.Q) {
				return false;
			}
		}
		return true;
	}
}
