package LorbeVel;

/**
 * Marker interface of the listeners, with no members.
 */
public interface BaseListener {
}
