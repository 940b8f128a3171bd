package LorbeVel;

/**
 * ASN.1 AlgorithmIdentifier: a SEQUENCE of the algorithm's object identifier and its parameters
 * (a NULL unless set; left out when not included).
 */
class AlgorithmIdentifier extends Asn1Component {
	public ObjectIdentifier algorithm = new ObjectIdentifier();
	public Asn1Component parameters = new Asn1Component();

	public AlgorithmIdentifier() {
		this.tag = 48;
		this.constructed = true;
	}

	/**
	 * Decodes the whole DER encoding of an algorithm identifier.
	 */
	public void decode(byte[] encoded) {
		reset();
		algorithm = new ObjectIdentifier();
		parameters = new Asn1Component();
		decode(encoded, 0);
		if (!complete)
			throw new SshException(446, "Error decoding: incomplete algorithm identifier.");
	}

	/**
	 * Reads the next element of the reader as an algorithm identifier.
	 */
	public void decode(DerReader reader) {
		decode(reader.readRawBytes());
	}

	@Override
	protected int decodeContents(byte[] data, int offset) {
		offset = algorithm.decode(data, offset);
		if (!algorithm.complete)
			return offset;
		if (hasData(data, offset)) {
			offset = parameters.decode(data, offset);
			if (!parameters.decoded)
				return offset;
		} else {
			parameters.setIncluded(false);
		}
		return finishDecode(data, offset);
	}

	@Override
	public void encode(DerOutput out) throws SshException {
		if (!isIncluded())
			return;
		DerOutput sequence = new DerOutput();
		algorithm.encode(sequence);
		parameters.encode(sequence);
		sequence.wrap(tag);
		out.write(sequence.toByteArray());
	}

	public void encode(DerWriter writer) {
		writer.writeRawBytes(getEncoded());
	}

	/** The DER encoding. */
	public byte[] encode() {
		return getEncoded();
	}
}
