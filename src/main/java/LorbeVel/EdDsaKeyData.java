package LorbeVel;

/**
 * EdDSA key data (RFC 8410): the algorithm identifiers of the curves.
 */
class EdDsaKeyData {

	/** The object identifier of the curve: 1.3.101.112 for Ed25519, 1.3.101.113 for Ed448. */
	static String oidForCurve(String curve) {
		if ("Ed25519".equalsIgnoreCase(curve))
			return "1.3.101.112";
		if ("Ed448".equalsIgnoreCase(curve))
			return "1.3.101.113";
		throw new SshException(280, "Unsupported EdDSA curve: " + curve);
	}
}
