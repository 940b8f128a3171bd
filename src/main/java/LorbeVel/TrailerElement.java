package LorbeVel;

/**
 * The last part of CompositeCodec's sequence (a certificate's signature value, a BIT STRING): kept
 * and written back as its tag and content octets.
 */
class TrailerElement extends Asn1Element {
    TrailerElement() {
        this.tag = 3;
        this.constructed = false;
    }
}
