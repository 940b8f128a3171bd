package LorbeVel;

/**
 * The identifying element at the head of a block, kept as its whole DER encoding.
 */
class BlockHeader {
	public byte[] encoded = ConfigurableProcessor.EMPTY_BYTES;

	public void decode(DerReader reader) {
		encoded = reader.readRawBytes();
	}
}
