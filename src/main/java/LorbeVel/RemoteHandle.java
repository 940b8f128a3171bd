package LorbeVel;

/**
 * Marker type; it adds nothing to ResponseListener.
 */
public interface RemoteHandle extends ResponseListener {

}
