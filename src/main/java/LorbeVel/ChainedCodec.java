package LorbeVel;

class ChainedCodec extends Asn1Element {

	DefaultTask first = new DefaultTask();
	TrailingCodec second = new TrailingCodec();

	public ChainedCodec() {
		// 48 is the DER tag for a constructed SEQUENCE.
		tag = 48;
	}

	@Override
	public void encode(DerOutput der) throws SshException {
		// Both parts go into a separate buffer first so the sequence is written as one block.
		DerOutput buffer = new DerOutput();
		first.encode(buffer);
		second.encode(buffer);
		buffer.finish();
		der.writeBytes(buffer.toByteArray());
	}

	@Override
	protected int decodeBlock(byte[] block, int start) {
		int count = first.decode(block, start);
		// Returns early on partial input so decoding can resume once more bytes arrive.
		if (!first.complete) {
			return count;
		}
		// The second part starts where the first stopped.
		count = second.decode(block, count);
		if (!second.complete) {
			return count;
		}
		return decodeRemaining(block, count);
	}

}
