package LorbeVel;

/**
 * Marker type with no members of its own; it only groups Session under ConfigBase.
 */
public interface Session extends ConfigBase {
}
