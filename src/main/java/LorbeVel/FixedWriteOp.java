package LorbeVel;

/**
 * An ASN.1 element of any type inside a fixed sequence, read and written in its place.
 */
class FixedWriteOp extends Asn1Component {

	/** Reads the element from the offset; returns the offset reached (see complete). */
	int read(byte[] data, int offset) {
		return decode(data, offset);
	}
}
