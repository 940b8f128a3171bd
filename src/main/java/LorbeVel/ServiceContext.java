package LorbeVel;

/**
 * Marker interface with no members of its own.
 */
public interface ServiceContext extends Marker5 {
}
