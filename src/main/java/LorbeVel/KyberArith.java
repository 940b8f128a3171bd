package LorbeVel;

/**
 * ML-KEM (FIPS 203) arithmetic on polynomials mod q = 3329: the number-theoretic transform and its
 * inverse, compression to d bits and back, and the d-bit packing of coefficients.
 */
final class KyberArith {
	static final int Q = 3329;
	/** zeta^BitRev7(i) mod q for zeta = 17. */
	static final int[] ZETAS = new int[128];
	/** zeta^(2 BitRev7(i) + 1) mod q, the factors of the base multiplication. */
	static final int[] GAMMAS = new int[128];

	static {
		for (int i = 0; i < 128; i++) {
			int rev = Integer.reverse(i) >>> 25;
			ZETAS[i] = power(17, rev);
			GAMMAS[i] = power(17, 2 * rev + 1);
		}
	}

	private KyberArith() {
	}

	private static int power(int base, int exponent) {
		long result = 1;
		for (int i = 0; i < exponent; i++) {
			result = result * base % Q;
		}
		return (int) result;
	}

	/** a mod q in [0, q). */
	static int reduce(int a) {
		int r = a % Q;
		return r < 0 ? r + Q : r;
	}

	static void ntt(Table256 poly) {
		int[] f = poly.values;
		int k = 1;
		for (int len = 128; len >= 2; len >>= 1) {
			for (int start = 0; start < 256; start += 2 * len) {
				long zeta = ZETAS[k++];
				for (int j = start; j < start + len; j++) {
					int t = (int) (zeta * f[j + len] % Q);
					f[j + len] = reduce(f[j] - t);
					f[j] = reduce(f[j] + t);
				}
			}
		}
	}

	static void invNtt(Table256 poly) {
		int[] f = poly.values;
		int k = 127;
		for (int len = 2; len <= 128; len <<= 1) {
			for (int start = 0; start < 256; start += 2 * len) {
				long zeta = ZETAS[k--];
				for (int j = start; j < start + len; j++) {
					int t = f[j];
					f[j] = reduce(t + f[j + len]);
					f[j + len] = (int) (zeta * reduce(f[j + len] - t) % Q);
				}
			}
		}
		for (int j = 0; j < 256; j++) {
			f[j] = (int) (3303L * f[j] % Q); // 3303 = 128^-1 mod q
		}
	}

	/** result = the sum of a[i] * b[i] (NTT domain). */
	static void innerProduct(Table256 result, PolyVector a, PolyVector b) {
		PolyMath.multiply(result, a.polys[0], b.polys[0]);
		for (int i = 1; i < a.polys.length; i++) {
			PolyMath.multiplyAccumulate(result, a.polys[i], b.polys[i]);
		}
	}

	static void addPoly(Table256 poly, Table256 add) {
		PolyMath.add(poly, add);
	}

	static void subPoly(Table256 poly, Table256 sub) {
		for (int i = 0; i < 256; i++) {
			poly.values[i] = reduce(poly.values[i] - sub.values[i]);
		}
	}

	/** Each coefficient x becomes round(2^bits x / q) mod 2^bits. */
	static void compress(Table256 poly, int bits) {
		for (int i = 0; i < 256; i++) {
			poly.values[i] = (int) ((((long) reduce(poly.values[i]) << bits) + Q / 2) / Q) & ((1 << bits) - 1);
		}
	}

	/** Each bits-bit value y becomes round(q y / 2^bits). */
	static void decompress(Table256 poly, int bits) {
		for (int i = 0; i < 256; i++) {
			poly.values[i] = (poly.values[i] * Q + (1 << (bits - 1))) >>> bits;
		}
	}

	/** Packs the 256 coefficients, bits each, least significant bit first, at out[offset]. */
	static void encodeBits(byte[] out, int offset, Table256 poly, int bits) {
		java.util.Arrays.fill(out, offset, offset + 32 * bits, (byte) 0);
		for (int i = 0; i < 256; i++) {
			int value = poly.values[i];
			for (int b = 0; b < bits; b++) {
				int bit = i * bits + b;
				out[offset + (bit >>> 3)] |= (byte) (((value >>> b) & 1) << (bit & 7));
			}
		}
	}

	static void decodeBits(Table256 poly, byte[] in, int offset, int bits) {
		for (int i = 0; i < 256; i++) {
			int value = 0;
			for (int b = 0; b < bits; b++) {
				int bit = i * bits + b;
				value |= ((in[offset + (bit >>> 3)] >>> (bit & 7)) & 1) << b;
			}
			poly.values[i] = value;
		}
	}
}
