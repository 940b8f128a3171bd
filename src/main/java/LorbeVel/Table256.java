package LorbeVel;

/** One ML-KEM polynomial (MlKemEngine, KyberPolyOps): 256 coefficients mod q = 3329. */
class Table256 {
	final int[] values = new int[256];

	void copyFrom(Table256 other) {
		System.arraycopy(other.values, 0, this.values, 0, 256);
	}
}
