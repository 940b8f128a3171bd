package LorbeVel;

/**
 * An ASN.1 element in a fixed place of a sequence (its version field); adds no members to Asn1Component.
 */
class EmptyAdapter extends Asn1Component
{
}
