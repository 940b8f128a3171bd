package LorbeVel;

class FixedLengthWriter extends Asn1Element {
	public FixedLengthWriter() {
		// Tag 12 is the ASN.1 UTF8String universal tag.
		this.tag = 12;
	}

	@Override
	public void write(DerOutput output) throws SshException {
		output.writeElement(this.content, this.tag);
	}
}
