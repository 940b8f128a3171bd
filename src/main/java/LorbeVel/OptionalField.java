package LorbeVel;

/**
 * An optional ASN.1 element of any type: left out (not present) until it is set present or found
 * when decoding.
 */
class OptionalField extends Asn1Component {

	OptionalField() {
		setIncluded(false);
	}

	public boolean isPresent() {
		return isIncluded();
	}

	public void setPresent(boolean present) {
		setIncluded(present);
	}
}
