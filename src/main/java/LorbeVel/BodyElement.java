package LorbeVel;

/**
 * The middle part of CompositeCodec's sequence (a certificate's signature algorithm, a SEQUENCE):
 * kept and written back as its tag and content octets.
 */
class BodyElement extends Asn1Element {
    BodyElement() {
        this.tag = 48;
    }
}
