package LorbeVel;

/**
 * The parameters of an RSASSA-PSS signature algorithm (RFC 8017, RSASSA-PSS-params):
 * SEQUENCE { hashAlgorithm [0] DEFAULT sha1, maskGenAlgorithm [1] DEFAULT mgf1 with sha1,
 * saltLength [2] INTEGER DEFAULT 20, trailerField [3] INTEGER DEFAULT 1 }. Fields left at their
 * defaults are not written.
 */
class RsaPssParams {
	static final String SHA1 = "1.3.14.3.2.26";
	static final String MGF1 = "1.2.840.113549.1.1.8";

	public PayloadBuffer hashAlgorithm = new PayloadBuffer();
	public PayloadBuffer maskGenAlgorithm = new PayloadBuffer();
	public int saltLength = 20;
	public int trailerField = 1;

	public RsaPssParams() {
		hashAlgorithm.algorithm = SHA1;
		maskGenAlgorithm.algorithm = MGF1;
		DerWriter sha1 = new DerWriter();
		hashAlgorithm.encode(sha1);
		maskGenAlgorithm.parameterBytes = sha1.toByteArray();
	}

	public void decode(DerReader reader) {
		reader.beginSequence();
		while (reader.hasMore()) {
			int tag = reader.peekTag();
			reader.enterTag(tag);
			if (tag == 0xA0)
				hashAlgorithm.decode(reader);
			else if (tag == 0xA1)
				maskGenAlgorithm.decode(reader);
			else if (tag == 0xA2)
				saltLength = reader.readInteger();
			else if (tag == 0xA3)
				trailerField = reader.readInteger();
			reader.leaveTag();
		}
		reader.endSequence();
	}

	public void encode(DerWriter writer) {
		writer.beginSequence();
		if (!SHA1.equals(hashAlgorithm.algorithm)) {
			writer.beginTag(0xA0);
			hashAlgorithm.encode(writer);
			writer.endTag();
		}
		if (!isDefaultMaskGen()) {
			writer.beginTag(0xA1);
			maskGenAlgorithm.encode(writer);
			writer.endTag();
		}
		if (saltLength != 20) {
			writer.beginTag(0xA2);
			writer.writeInteger(saltLength);
			writer.endTag();
		}
		if (trailerField != 1) {
			writer.beginTag(0xA3);
			writer.writeInteger(trailerField);
			writer.endTag();
		}
		writer.endSequence();
	}

	/** MGF1 over SHA-1, the default mask generation. */
	private boolean isDefaultMaskGen() {
		if (!MGF1.equals(maskGenAlgorithm.algorithm))
			return false;
		if (maskGenAlgorithm.parameterBytes == null || maskGenAlgorithm.parameterBytes.length == 0)
			return true;
		PayloadBuffer hash = new PayloadBuffer();
		hash.decode(new DerReader(maskGenAlgorithm.parameterBytes));
		return SHA1.equals(hash.algorithm);
	}
}
