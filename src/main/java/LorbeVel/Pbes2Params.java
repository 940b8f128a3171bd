package LorbeVel;

/**
 * The parameters of the PBES2 encryption scheme (RFC 8018, PBES2-params):
 * SEQUENCE { keyDerivationFunc AlgorithmIdentifier, encryptionScheme AlgorithmIdentifier }.
 */
class Pbes2Params {
	public PayloadBuffer keyDerivationFunc = new PayloadBuffer();
	public PayloadBuffer encryptionScheme = new PayloadBuffer();

	public void decode(DerReader reader) {
		reader.beginSequence();
		keyDerivationFunc.decode(reader);
		encryptionScheme.decode(reader);
		reader.endSequence();
	}

	public void encode(DerWriter writer) {
		writer.beginSequence();
		keyDerivationFunc.encode(writer);
		encryptionScheme.encode(writer);
		writer.endSequence();
	}
}
