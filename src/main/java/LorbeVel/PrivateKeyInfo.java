package LorbeVel;

/**
 * ASN.1 PrivateKeyInfo (PKCS #8): a SEQUENCE of the version, the key's algorithm identifier, the
 * private key as an OCTET STRING and optional [0] attributes.
 */
class PrivateKeyInfo extends Asn1Component {
	public Asn1Component version = new Asn1Component();
	public AlgorithmIdentifier info = new AlgorithmIdentifier();
	public Asn1Component privateKey = new Asn1Component();
	public Asn1Component attributes = new Asn1Component();

	PrivateKeyInfo() {
		this.tag = 48;
		this.constructed = true;
	}

	/** Decodes the whole DER encoding of a private key info. */
	public void decode(byte[] encoded) {
		reset();
		version = new Asn1Component();
		info = new AlgorithmIdentifier();
		privateKey = new Asn1Component();
		attributes = new Asn1Component();
		decode(encoded, 0);
		if (!complete)
			throw new SshException(446, "Error decoding: incomplete private key info.");
	}

	@Override
	protected int decodeContents(byte[] data, int offset) {
		offset = version.decode(data, offset);
		if (!version.decoded)
			return offset;
		offset = info.decode(data, offset);
		if (!info.complete)
			return offset;
		offset = privateKey.decode(data, offset);
		if (!privateKey.decoded)
			return offset;
		if (hasData(data, offset)) {
			offset = attributes.decode(data, offset);
			if (!attributes.decoded)
				return offset;
		} else {
			attributes.setIncluded(false);
		}
		return finishDecode(data, offset);
	}

	@Override
	public void encode(DerOutput out) throws SshException {
		DerOutput sequence = new DerOutput();
		version.encode(sequence);
		info.encode(sequence);
		privateKey.encode(sequence);
		attributes.encode(sequence);
		sequence.wrap(tag);
		out.write(sequence.toByteArray());
	}
}
