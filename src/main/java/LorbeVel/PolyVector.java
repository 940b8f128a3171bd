package LorbeVel;

/** A vector of k ML-KEM polynomials (MlKemEngine, KyberPolyOps). */
class PolyVector {
	final Table256[] polys;

	PolyVector(int count) {
		this.polys = new Table256[count];
		for (int i = 0; i < count; i++) {
			this.polys[i] = new Table256();
		}
	}
}
