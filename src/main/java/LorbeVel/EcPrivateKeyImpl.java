package LorbeVel;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;

/**
 * Holds the raw scalar and two curve values; getEncoded builds its encoding from these fields on
 * each call, and a null field there throws.
 */
class EcPrivateKeyImpl implements ECPrivateKey {
	protected BigInteger scalar = null;
	protected BigInteger curveA = null;
	protected BigInteger curveB = null;
	private String algorithmOid;
	private ECParameterSpec curveParams;

	public EcPrivateKeyImpl(BigInteger scalar, BigInteger curveA, BigInteger curveB, ECParameterSpec curveParams , String algorithmOid) {
		this.scalar = scalar;
		this.curveA = curveA;
		this.curveB = curveB;
		this.curveParams = curveParams;

		this.algorithmOid = algorithmOid;
	}

	@Override
	public BigInteger getS() {
		return scalar;
	}

	@Override
	public String getAlgorithm() {
		return "ECC";
	}

	@Override
	public String getFormat() {
		return "";
	}

	@Override
	public byte[] getEncoded() {
		EcPublicKeyInfo k = new EcPublicKeyInfo();

		k.key = new AsnKey();
		k.key.setAlgorithm(algorithmOid);
		// Each value is padded to the key's length so the encoded fields have a fixed width
		// whatever the sign byte or leading zeros of toByteArray.
		k.key.scalar = AsnKey.padToLength(scalar.toByteArray(), k.key.getLength());
		k.key.curveA = AsnKey.padToLength(curveA.toByteArray(), k.key.getLength());
		k.key.curveB = AsnKey.padToLength(curveB.toByteArray(), k.key.getLength());

		return k.getEncoded();
	}

	@Override
	public ECParameterSpec getParams() {
		return curveParams;
	}
}
