package LorbeVel;

/**
 * Adds no members of its own.
 */
public interface ExtendedHandle2 extends CertificateEventListener {

}
