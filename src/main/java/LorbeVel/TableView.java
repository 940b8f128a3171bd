package LorbeVel;

/**
 * Marker interface extending {@link CertificateEventListener}.
 */
public interface TableView extends CertificateEventListener {
}
