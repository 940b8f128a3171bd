package LorbeVel;

/**
 * One ML-KEM key as MlKemEngine works on it: the public seed rho and the matrix it expands to, the
 * secret and public vectors (NTT domain), the encoded keys, the public key hash and the
 * rejection seed z.
 */
class KeyState {
	final byte[] publicSeed = new byte[32];
	final byte[] rejectSeed = new byte[32];
	final byte[] pkHash = new byte[32];
	final PolyVector secretVector;
	final PolyVector publicVector;
	Table256[] matrix;
	byte[] publicKeyBytes;
	byte[] privateKeyBytes;

	KeyState(MlKemParams params) {
		this.secretVector = new PolyVector(params.k);
		this.publicVector = new PolyVector(params.k);
	}
}
