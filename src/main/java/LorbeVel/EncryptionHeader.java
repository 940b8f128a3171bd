package LorbeVel;

/**
 * The element ahead of the encryption algorithm in encrypted content, kept as its whole DER
 * encoding.
 */
class EncryptionHeader {
	public byte[] encoded = ConfigurableProcessor.EMPTY_BYTES;

	public void read(DerReader reader) {
		encoded = reader.readRawBytes();
	}
}
