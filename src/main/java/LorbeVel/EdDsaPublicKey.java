package LorbeVel;

import java.security.PublicKey;
import java.util.Arrays;

class EdDsaPublicKey implements PublicKey {

	private byte[] keyBytes;
	private EdDsaParameters params;

	public EdDsaPublicKey(byte[] keyBytes, EdDsaParameters params) {
		this.params = params;
		this.keyBytes = keyBytes;
	}

	public int bitLength() {
		// Size in bits; a 32-byte key gives 256, and a null key gives 0.
		return keyBytes == null ? 0 : keyBytes.length * 8;
	}

	@Override
	public byte[] getEncoded() {
		EdKeyInfo keyInfo = new EdKeyInfo();
		// The algorithm identifier is chosen from the curve, so params must be set before
		// encoding.
		keyInfo.algorithm = EdDsaKeyData.oidForCurve(params.getCurve());
		keyInfo.publicKey = keyBytes;
		return keyInfo.encode();
	}

	public EdDsaParameters getParams() {
		return params;
	}

	public byte[] getKeyBytes() {
		return keyBytes;
	}

	@Override
	public String getAlgorithm() {
		return "EdDSA";
	}

	@Override
	public String getFormat() {
		return "";
	}

	@Override
	public boolean equals(Object o) {

		if (!(o instanceof EdDsaPublicKey)) {
			return false;
		}

		EdDsaPublicKey other = (EdDsaPublicKey) o;

		// Equality looks only at key bytes, not at the parameters.
		return ByteBuilder.areEqual(getKeyBytes(),
				other.getKeyBytes());
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(keyBytes);
	}
}
