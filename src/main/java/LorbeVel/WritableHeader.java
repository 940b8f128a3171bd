package LorbeVel;

/**
 * The to-be-signed part of an X.509 certificate (TBSCertificate), the header of a WritableBlock:
 * version, serial number, signature algorithm, issuer, validity, subject, public key info, the
 * optional unique ids and the extensions. Validity, public key info and extensions are kept as
 * their DER encodings.
 */
class WritableHeader {
	/** 0 = v1 (left out when encoding), 2 = v3. */
	public int version = 0;
	/** The content octets of the serial number INTEGER. */
	public byte[] serialNumber = ConfigurableProcessor.EMPTY_BYTES;
	public AlgorithmIdentifier signature = new AlgorithmIdentifier();
	public ContextBase issuer = new ContextBase();
	public byte[] validity = ConfigurableProcessor.EMPTY_BYTES;
	public ContextBase subject = new ContextBase();
	public byte[] subjectPublicKeyInfo = ConfigurableProcessor.EMPTY_BYTES;
	/** The bits of issuerUniqueID [1], or null when absent. */
	public byte[] issuerUniqueId = null;
	/** The bits of subjectUniqueID [2], or null when absent. */
	public byte[] subjectUniqueId = null;
	/** The whole [3] extensions element, or null when absent. */
	public byte[] extensions = null;

	public void decode(final DerReader reader) {
		reader.enterSequence();
		if (reader.peekTag() == 0xA0) {
			reader.enter(0xA0);
			version = reader.readInt();
			reader.leave();
		}
		serialNumber = reader.readBytes();
		signature.decode(reader);
		issuer.decode(reader);
		validity = reader.readRawBytes();
		subject.decode(reader);
		subjectPublicKeyInfo = reader.readRawBytes();
		while (reader.hasMore()) {
			int tag = reader.peekTag();
			if (tag == 0x81) {
				issuerUniqueId = reader.readBitString();
			} else if (tag == 0x82) {
				subjectUniqueId = reader.readBitString();
			} else if (tag == 0xA3) {
				extensions = reader.readRawBytes();
			} else {
				reader.readRawBytes();
			}
		}
		reader.exitSequence();
	}

	public void encode(final DerWriter writer) {
		writer.beginSequence();
		if (version != 0) {
			writer.beginTag(0xA0);
			writer.writeInteger(version);
			writer.endTag();
		}
		writer.write(0x02, serialNumber);
		signature.encode(writer);
		issuer.encode(writer);
		writer.writeRawBytes(validity);
		subject.encode(writer);
		writer.writeRawBytes(subjectPublicKeyInfo);
		if (issuerUniqueId != null) {
			writer.write(0x81, bitString(issuerUniqueId));
		}
		if (subjectUniqueId != null) {
			writer.write(0x82, bitString(subjectUniqueId));
		}
		if (extensions != null) {
			writer.writeRawBytes(extensions);
		}
		writer.endSequence();
	}

	// BIT STRING content: no unused bits, then the bits.
	private static byte[] bitString(byte[] bits) {
		byte[] content = new byte[bits.length + 1];
		System.arraycopy(bits, 0, content, 1, bits.length);
		return content;
	}
}
