package LorbeVel;

/**
 * genTime of a time-stamp token's TSTInfo (DerSequenceParser): a GeneralizedTime. The plain element's decoding keeps its content octets.
 */
class ValidityField extends Asn1Element {
	public ValidityField() {
		this.tag = 24;
	}
}
