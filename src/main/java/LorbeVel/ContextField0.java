package LorbeVel;

/**
 * tsa [0] of a time-stamp token's TSTInfo (DerSequenceParser): the explicitly tagged GeneralName of the authority. The plain element's decoding keeps its content octets.
 */
class ContextField0 extends Asn1Element {
	public ContextField0() {
		this.tag = 160;
	}
}
