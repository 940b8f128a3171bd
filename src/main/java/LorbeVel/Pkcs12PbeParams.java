package LorbeVel;

/**
 * The parameters of the PKCS#12 password based encryption algorithms (RFC 7292, pkcs-12PbeParams):
 * SEQUENCE { salt OCTET STRING, iterations INTEGER }.
 */
class Pkcs12PbeParams {
	public byte[] salt;
	public int iterations;

	public void decode(DerReader reader) {
		reader.beginSequence();
		salt = reader.readOctetString();
		iterations = reader.readInteger();
		reader.endSequence();
	}
}
