package LorbeVel;

/**
 * DER SEQUENCE made of one INTEGER, followed by optional context-tagged integers [0] and [1].
 */
class Asn1Sequence extends Asn1Element {
	Asn1Integer first;
	Asn1Integer context0;
	Asn1Integer context1;

	public Asn1Sequence() {
		first = new Asn1Integer();
		tag = 48; // DER SEQUENCE
	}

	@Override
	public void encode(DerOutput out) throws SshException {
		// Children are encoded into a separate buffer so the SEQUENCE length is known before the
		// wrap.
		DerOutput derOutput = new DerOutput();
		first.encode(derOutput);
		if (context0 != null) {
			context0.setTag(128);
			context0.encode(derOutput);
		}
		if (context1 != null) {
			context1.setTag(129);
			context1.encode(derOutput);
		}
		derOutput.wrap(tag);
		out.write(derOutput.toByteArray());
	}

	@Override
	protected int decodeContents(byte data[], int offset) {
		if (hasData(data, offset) && tagAt(data, offset) == 2)
			offset = first.decode(data, offset);
		if (hasData(data, offset) && tagAt(data, offset) == 128) {
			context0 = new Asn1Integer();
			context0.setTag(128);
			offset = context0.decode(data, offset);
		}
		if (hasData(data, offset) && tagAt(data, offset) == 129) {
			context1 = new Asn1Integer();
			context1.setTag(129);
			offset = context1.decode(data, offset);
		}
		return endOffset(data, offset);
	}
}
