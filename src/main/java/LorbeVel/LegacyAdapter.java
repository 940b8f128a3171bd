package LorbeVel;

/**
 * An ASN.1 element, as EmptyAdapter; adds nothing to Asn1Component.
 */
public class LegacyAdapter extends Asn1Component {
}
