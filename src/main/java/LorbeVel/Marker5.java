package LorbeVel;

/**
 * Marker interface with no members.
 */
public interface Marker5 {
}
