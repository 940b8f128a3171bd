package LorbeVel;

/**
 * Marker type that adds no members beyond its parent.
 */
public interface ServiceHandle extends
			CertificateEventListener 
{
}
