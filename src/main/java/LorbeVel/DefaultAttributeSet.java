package LorbeVel;

/**
 * Uses all the behaviour of Asn1Component unchanged.
 */
class DefaultAttributeSet extends Asn1Component {
}
