package LorbeVel;

/**
 * Marker type that adds nothing to CertificateEventListener.
 */
public interface ExtendedConnector extends CertificateEventListener {
}
