package LorbeVel;

/**
 * extensions [1] of a time-stamp token's TSTInfo (DerSequenceParser). The plain element's decoding keeps its content octets.
 */
class ContextField1 extends Asn1Element {
	public ContextField1() {
		this.tag = 161;
	}
}
