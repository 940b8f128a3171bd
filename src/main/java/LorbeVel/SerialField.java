package LorbeVel;

/**
 * MessageImprint of a time-stamp token's TSTInfo (DerSequenceParser): SEQUENCE { hashAlgorithm, hashedMessage }. The plain element's decoding keeps its content octets.
 */
class SerialField extends Asn1Element {
	public SerialField() {
		this.tag = 48;
	}
}
