package LorbeVel;

/**
 * A SEQUENCE of header, body and trailer, encoded and decoded in that fixed order.
 */
class MessageCodec extends Asn1Element {
	EmptyAdapter header = new EmptyAdapter();
	DefaultAttributeSet body = new DefaultAttributeSet();
	ContentInfoParser trailer = new ContentInfoParser();

	public MessageCodec() {
		// SEQUENCE
		tag = 48;
	}

	/**
	 * Only the trailer is built from the stream; header and body stay freshly constructed.
	 */
	public MessageCodec(DerReader stream) {
		tag = 48;
		trailer = new ContentInfoParser(stream);
	}

	@Override
	public void encode(DerOutput out) throws SshException {
		DerOutput seqContent = new DerOutput();

		header.encode(seqContent);
		body.encode(seqContent);
		trailer.encode(seqContent);

		// The three parts are encoded into a separate buffer first so the outer tag can wrap their
		// total length.
		seqContent.wrap(tag);
		out.write(seqContent.toByteArray());
	}

	@Override
	protected int decodeContents(byte[] data, int offset) {
		offset = header.decode(data, offset);

		// Decoding stops at the first part that fails and returns the offset reached, so later
		// parts stay undecoded.
		if (!header.decoded) {
			return offset;
		}

		offset = body.decode(data, offset);

		if (!body.decoded) {
			return offset;
		}

		offset = trailer.decode(data, offset);

		if (!trailer.complete) {
			return offset;
		}

		return finishDecode(data, offset);
	}
}
