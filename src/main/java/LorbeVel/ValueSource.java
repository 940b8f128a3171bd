package LorbeVel;

/**
 * Marker interface with no members of its own.
 */
public interface ValueSource extends StatusListener2 {

}
