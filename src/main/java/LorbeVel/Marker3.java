package LorbeVel;

/**
 * Empty interface with no members.
 */
public interface Marker3 {
}
