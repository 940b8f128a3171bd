package LorbeVel;

/**
 * SubjectPublicKeyInfo of an EdDSA key (RFC 8410): the algorithm identifier, without parameters,
 * and the public key as a BIT STRING.
 */
class EdKeyInfo {
	public String algorithm = "";
	public byte[] publicKey = ConfigurableProcessor.EMPTY_BYTES;

	public byte[] encode() {
		DerWriter alg = new DerWriter();
		alg.beginSequence();
		alg.writeOid(algorithm);
		alg.endSequence();
		byte[] bits = new byte[publicKey.length + 1];
		System.arraycopy(publicKey, 0, bits, 1, publicKey.length);
		DerWriter info = new DerWriter();
		info.beginSequence();
		info.writeRawBytes(alg.toByteArray());
		info.write(0x03, bits);
		info.endSequence();
		return info.toByteArray();
	}
}
