package LorbeVel;

/**
 * Marker interface with no members beyond the listener it extends.
 */
public interface TaggedRecord extends CertificateEventListener {}
