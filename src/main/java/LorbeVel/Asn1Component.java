package LorbeVel;

/**
 * An ASN.1 element of any type, kept as its tag and content octets; a NULL until something is
 * decoded into it. An element that is not included (an optional one left out) writes nothing.
 */
class Asn1Component extends Asn1Element {
	/** Whether decoding has read the whole element. */
	boolean decoded = false;
	private boolean included = true;

	Asn1Component() {
		this.tag = 5;
		this.constructed = false;
	}

	public void setIncluded(boolean included) {
		this.included = included;
	}

	public boolean isIncluded() {
		return included;
	}

	@Override
	protected int decode(byte[] data, int offset) {
		int position = super.decode(data, offset);
		decoded = complete;
		return position;
	}

	@Override
	public void encode(DerOutput out) throws SshException {
		if (included)
			super.encode(out);
	}
}
