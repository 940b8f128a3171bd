package LorbeVel;

/**
 * The parameter set of an EdDSA key: its curve, "Ed25519" or "Ed448".
 */
class EdDsaParameters {
	private final String curve;

	EdDsaParameters(String curve) {
		this.curve = curve;
	}

	public String getCurve() {
		return curve;
	}
}
