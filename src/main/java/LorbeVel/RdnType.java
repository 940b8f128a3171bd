package LorbeVel;

/**
 * One AttributeTypeAndValue of a relative distinguished name (a SEQUENCE of the attribute's object
 * identifier and its value), kept as the element read.
 */
class RdnType extends Asn1Component {

	RdnType() {
		this.tag = 48;
		this.constructed = true;
	}
}
