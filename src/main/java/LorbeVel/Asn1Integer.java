package LorbeVel;

/**
 * A DER INTEGER element (tag 2, or an implicit tag set with setTag); its content octets are the
 * two's-complement value.
 */
class Asn1Integer extends Asn1Element {

    Asn1Integer() {
        this.tag = 2;
    }
}
