package LorbeVel;

/**
 * Marker type with no members of its own.
 */
public interface ConnectionParameters extends EventListener {
}
